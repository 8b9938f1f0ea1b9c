/* Attach: the attacher main class of iw-instrumentation.jar, started by bin/attach-agent.sh; loads the agent jar into a running JVM. */
package iw.test.instrumentation;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;

public final class Attach
{
	/**
	 * Attaches to a JVM, loads an agent jar into it and detaches.
	 * @param args pid, agent jar path, optional agent arguments
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: Attach <pid> <agent jar> [agent args]");
			System.exit(2);
		}
		VirtualMachine vm = VirtualMachine.attach(args[0]);
		try {
			vm.loadAgent(new File(args[1]).getAbsolutePath(), args.length > 2 ? args[2] : null);
		} finally {
			vm.detach();
		}
	}
}
