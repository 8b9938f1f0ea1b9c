/* CoverageAgent: the Java agent of iw-instrumentation.jar. Once loaded into the IS it rewrites the flow
   engine (javassist) so that each flow step and map operation reports to IwTestAgent's coverage Bucket. */
package iw.test.instrumentation;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.bytecode.Descriptor;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs itself as a retransform-capable transformer that rewrites a fixed set of classes in
 * com.wm.lang.flow, each named in REWRITES. When the agent loads, it retransforms any of those
 * classes that are already loaded; classes loaded later are rewritten as they load. transform
 * parses the class bytes with javassist, finds each listed method by name and parameter
 * descriptor, and inserts a guarded call to Bucket.on with the listed arguments. Once installation
 * is done, it sets the system property PROPERTY to "true", even if retransforming failed.
 */
public final class CoverageAgent implements ClassFileTransformer
{
	public static final String PROPERTY = "iw.test.agent.coverage.instrumented";
	private static final String FLOW = "com.wm.lang.flow.";
	private static final String START = "start", END = "end";

	/** The rewrites: class (in com.wm.lang.flow), method, parameter types, where (START: at its beginning, END: at
	    each normal return), arguments of Bucket.on. */
	private static final String[][] REWRITES = {
		{"FlowState", "enter", "FlowElement", END, "$0, $1, \"start\""},
		{"FlowState", "exit", "FlowElement", START, "$0, $0.getFlowPath(), \"end\""},
		{"FlowMapCopy", "copy", "MapWmPathInfo,MapWmPathInfo,Object[]", START, "$0, $1, $2, $3"},
		{"FlowMapSet", "set", "FlowState,Object,MapWmPathInfo", START, "$0, $1, $2, $3"},
		{"FlowMapDelete", "delete", "FlowState,MapWmPathInfo", START, "$0, $1, $2"},
		{"FlowMapForEach", "forEach", "FlowState,MapWmPathInfo,MapWmPathInfo", START, "$0, $1, $2, $3, \"start\""},
		{"FlowMapForEach", "forEach", "FlowState,MapWmPathInfo,MapWmPathInfo", END, "$0, $1, $2, $3, \"end\""},
		{"FlowMapInvoke", "invokeService", "FlowState,IData", START, "$0, $1, $2, \"start\""},
		{"FlowMapInvoke", "invokeService", "FlowState,IData", END, "$0, $1, $2, \"end\""},
	};

	private static boolean installed;

	public static void premain(String args, Instrumentation inst)
	{
		agentmain(args, inst);
	}

	public static void agentmain(String args, Instrumentation inst)
	{
		// The guard makes a second load return early, so the transformer is registered only once
		// and no method gets the report call twice.
		synchronized (CoverageAgent.class) {
			if (installed) {
				return;
			}
			installed = true;
		}
		// The true argument allows retransformation, which retransformClasses below needs in order
		// to send already loaded classes through transform.
		inst.addTransformer(new CoverageAgent(), true);
		List<Class<?>> loaded = new ArrayList<>();
		for (Class<?> c : inst.getAllLoadedClasses()) {
			if (isTarget(c.getName()) && inst.isModifiableClass(c)) {
				loaded.add(c);
			}
		}
		try {
			if (!loaded.isEmpty()) {
				inst.retransformClasses(loaded.toArray(new Class<?>[0]));
			}
		} catch (Throwable t) {
			System.err.println("[iw-instrumentation] could not retransform " + loaded + ": " + t);
		}
		System.setProperty(PROPERTY, "true");
	}

	/**
	 * Compares dotted binary names, so transform first turns the slashed internal name into dots.
	 */
	private static boolean isTarget(String className)
	{
		for (String[] r : REWRITES) {
			if ((FLOW + r[0]).equals(className)) {
				return true;
			}
		}
		return false;
	}

	/** @return the JVM descriptor of the parameter list, e.g. (Lcom/wm/lang/flow/FlowElement;) */
	private static String parameters(String types)
	{
		// For example, "FlowState,Object[]" gives
		// "(Lcom/wm/lang/flow/FlowState;[Ljava/lang/Object;)". For "Object[]", removing "[]"
		// shortens the text by 2, which gives one "[". Only Object and IData map outside
		// com.wm.lang.flow.
		StringBuilder sb = new StringBuilder("(");
		for (String t : types.split(",")) {
			String base = t.replace("[]", "");
			sb.append("[".repeat((t.length() - base.length()) / 2));
			sb.append(Descriptor.of(base.equals("Object") ? "java.lang.Object" : base.equals("IData") ? "com.wm.data.IData" : FLOW + base));
		}
		return sb.append(')').toString();
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes)
	{
		// A null return tells the JVM to keep the class bytes unchanged.
		if (name == null || !isTarget(name.replace('/', '.'))) {
			return null;
		}
		try {
			// The LoaderClassPath lets javassist resolve the flow and data types that the inserted
			// code and signatures refer to, through the loader defining the class.
			ClassPool pool = new ClassPool(true);
			if (loader != null) {
				pool.insertClassPath(new LoaderClassPath(loader));
			}
			CtClass cc = pool.makeClass(new ByteArrayInputStream(bytes));
			for (String[] r : REWRITES) {
				if (!(FLOW + r[0]).equals(cc.getName())) {
					continue;
				}
				CtMethod m = method(cc, r[1], parameters(r[2]));
				// In javassist source, $0 is this and $1, $2 and so on are the arguments. The
				// empty catch keeps a failing Bucket from breaking the flow step.
				String code = "{ try { iw.test.agent.coverage.stats.Bucket.getBucket().on(new Object[]{" + r[4] + "}); } catch (Throwable iwT) { } }";
				if (START.equals(r[3])) {
					m.insertBefore(code);
				} else {
					m.insertAfter(code);
				}
			}
			byte[] out = cc.toBytecode();
			cc.detach();
			System.out.println("[iw-instrumentation] rewrote " + cc.getName());
			return out;
		} catch (Throwable t) {
			// Any failure, such as a method that cannot be found, drops every rewrite made in this
			// call, so the class loads unmodified.
			System.err.println("[iw-instrumentation] could not rewrite " + name + ": " + t);
			return null;
		}
	}

	/**
	 * The parameter descriptor ends with ")", so the prefix match demands exactly these parameters
	 * and ignores only the return type. The first matching declared method wins.
	 */
	private static CtMethod method(CtClass cc, String name, String parameters) throws javassist.NotFoundException
	{
		for (CtMethod m : cc.getDeclaredMethods(name)) {
			if (m.getSignature().startsWith(parameters)) {
				return m;
			}
		}
		throw new javassist.NotFoundException(cc.getName() + "." + name + parameters);
	}
}
