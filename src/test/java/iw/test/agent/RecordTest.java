/*
 * Records demo.flows:a with demo.flows:b as its stub, then checks the files written under
 * pipeline/ and the testrun management services. Before each test the sample interval is set to 0,
 * earlier runs of a are removed and recording is switched on; after each test all recordings are
 * removed. runs lists a's run folders on disk, and read loads a file as a string for use inside
 * stream lambdas. The second test also checks that files are read only inside the recording
 * storage, that a run of a vanished service is still described from its input, and that removing a
 * run deletes its folder.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Record service runs and manage recorded runs: a flow A recorded with its stub B. */
class RecordTest
{
	private final IsClient client;

	RecordTest() throws Exception
	{
		client = new IsClient("Administrator");
	}

	@BeforeEach
	void recordA() throws Exception
	{
		// Each test starts with the interval at 0 and no runs of a left on disk, so the folder and
		// run counts start from zero.
		client.call("service.test.agent.config:set", "{\"record.sample.interval.ms\":\"0\"}");
		client.call("iw.test.agent.manage.testrun:remove", "{\"service-name\":\"demo.flows:a\"}");
		// Runs of b inside a are stored as stub data within a's run folder, not as separate
		// recordings.
		client.call("service.test.agent.record_:on", "{\"service\":\"demo.flows:a\",\"stubs\":[\"demo.flows:b\"]}");
	}

	@AfterEach
	void stopRecording() throws Exception
	{
		client.call("service.test.agent.record_:removeAll", null);
	}

	/**
	 * Run folders of demo.flows:a, where the colon of the service name becomes a dot; listFiles
	 * returns null if the folder does not exist.
	 */
	private static File[] runs()
	{
		return new File("pipeline/demo.flows.a").listFiles(File::isDirectory);
	}

	/**
	 * Turns IOException into UncheckedIOException so the method can be called from the filter
	 * lambda in the second test.
	 */
	private static String read(File file)
	{
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	void runsOfARecordedServiceAndItsStubLandOnDisk() throws Exception
	{
		client.call("demo.flows:a", "{\"name\":\"World\",\"mode\":\"upper\"}");
		client.call("demo.flows:a", "{\"name\":\"IS\"}");
		client.call("demo.flows:a", "{\"name\":\"IS\",\"fail\":\"true\"}");

		// Three calls give three run folders, each named with 32 lowercase hex digits.
		File[] runs = runs();
		assertEquals(3, runs.length);
		int failed = 0;
		for (File run : runs) {
			assertTrue(run.getName().matches("[0-9a-f]{32}"), run.getName());
			assertTrue(new File(run, "test-input.xml").exists());
			// The run with fail=true has an error file instead of an output file, so its stub
			// files are not checked.
			if (new File(run, "test-error.xml").exists()) {
				failed++;
				continue;
			}
			assertTrue(new File(run, "test-output.xml").exists());
			// Stub calls are numbered from 00001 inside a folder named after the stubbed service.
			assertTrue(new File(run, "demo.flows.b/00001/stub-input.xml").exists());
			assertTrue(new File(run, "demo.flows.b/00001/stub-output.xml").exists());
		}
		assertEquals(1, failed);
		assertTrue(new File("pipeline/demo.flows.a/meta.xml").exists());

		// Recording a service that does not exist fails with a ServiceException.
		assertEquals("com.wm.app.b2b.server.ServiceException", client.call("service.test.agent.record_:on", "{\"service\":\"no.such:svc\"}").get("$errorType"));
	}

	@Test
	void recordedRunsAreListedReadZippedAndRemoved() throws Exception
	{
		client.call("demo.flows:a", "{\"name\":\"World\",\"mode\":\"upper\"}");
		client.call("demo.flows:a", "{\"name\":\"IS\"}");
		// The run is picked by the content of its input, because folder names say nothing about
		// order.
		File world = Arrays.stream(runs()).filter(run -> read(new File(run, "test-input.xml")).contains("World")).findFirst().get();
		String id = world.getName();
		String run = "{\"service-name\":\"demo.flows:a\",\"service-run-id\":\"" + id + "\"}";

		IData[] services = client.call("iw.test.agent.manage.testrun:list", "{\"service-name\":\"demo.flows:a\"}").getAsIDataArray("services");
		// services[0] is the entry for demo.flows:a, and its count is the two runs of this test.
		assertEquals(2, new IDataMap(services[0]).getAsInteger("count"));
		// reloading the registry counts the runs on disk anew
		int current = client.call("iw.test.agent.manage.testrun:list", null).getAsInteger("test-runs-current");
		// initialize reloads the registry from disk, so the total afterwards must match the one
		// read before.
		client.call("iw.test.agent.manage.testrun:initialize", null);
		assertEquals(current, client.call("iw.test.agent.manage.testrun:list", null).getAsInteger("test-runs-current"));

		IDataMap described = client.call("iw.test.agent.manage.testrun:get", run).getAsIDataMap("service-run");
		assertEquals("World", described.getAsIDataMap("input").getAsString("name"));
		assertEquals("UPPER", described.getAsIDataMap("output").getAsString("result"));
		IDataMap stub = new IDataMap(described.getAsIDataArray("stubs")[0]);
		assertEquals("demo.flows:b", stub.getAsString("service"));
		assertEquals("UPPER", new IDataMap(stub.getAsIDataArray("instances")[0]).getAsIDataMap("output").getAsString("result"));

		// The zip comes back as Base64 bytes, and its entry names are relative to the run folder.
		byte[] zip = Base64.getDecoder().decode(client.call("iw.test.agent.manage.testrun:zip", run).getAsString("zip-bytes"));
		List<String> entries = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.containsAll(List.of("test-input.xml", "test-output.xml", "demo.flows.b/00001/stub-output.xml")), entries.toString());

		// getFile takes a path relative to the server home, here a file inside the run folder.
		String file = "{\"file-name\":\"pipeline/demo.flows.a/" + id + "/test-input.xml\"}";
		assertTrue(new String(Base64.getDecoder().decode(client.call("iw.test.agent.manage.testrun:getFile", file).getAsString("bytes"))).contains("World"));
		// only files inside the recording storage location are read
		assertEquals("'packages/Demo/manifest.v3' does not lie inside 'pipeline'",
			client.call("iw.test.agent.manage.testrun:getFile", "{\"file-name\":\"packages/Demo/manifest.v3\"}").getAsString("$error"));

		// a run of a service that no longer exists is still described
		File gone = new File("pipeline/gone.svc/" + id);
		// A folder for gone.svc with the same run id is built by hand and holds only the copied
		// input file.
		gone.mkdirs();
		Files.copy(new File(world, "test-input.xml").toPath(), new File(gone, "test-input.xml").toPath());
		described = client.call("iw.test.agent.manage.testrun:get", "{\"service-name\":\"gone:svc\",\"service-run-id\":\"" + id + "\"}").getAsIDataMap("service-run");
		assertEquals("World", described.getAsIDataMap("input").getAsString("name"));
		client.call("iw.test.agent.manage.testrun:remove", "{\"service-name\":\"gone:svc\"}");

		// Removing one run leaves a count of 1 and a single run folder on disk.
		client.call("iw.test.agent.manage.testrun:remove", run);
		services = client.call("iw.test.agent.manage.testrun:list", "{\"service-name\":\"demo.flows:a\"}").getAsIDataArray("services");
		assertEquals(1, new IDataMap(services[0]).getAsInteger("count"));
		assertEquals(1, runs().length);
	}
}
