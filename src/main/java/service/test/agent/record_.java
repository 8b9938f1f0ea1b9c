/*
 * Keeps a recording mode in which the pipelines of chosen services, and of named stub services
 * called beneath them, are written as XML files under the directory named by the
 * record.storage.location property. startup and shutdown register or remove a RecordChainProcessor
 * with the default InvokeManager, while enable and disable only flip the enabled flag. on and off
 * add or drop a service and its stub list in the shared recordedStubs map, and also register or
 * deactivate it in testrun. findRecordingService and recordPipeline read that map, the enabled
 * flag and lastRecordTimes to decide what to write. Each status change made through enable,
 * disable, activate or deactivate is pushed to listeners through sse.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.agent.manage.testrun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public final class record_ {
	static ThreadLocal threadState = new DataMapThreadLocal();

	/**
	 * Non-null exactly while a processor is registered with the InvokeManager; getStatus reports
	 * "running" from this alone.
	 */
	private static InvokeChainProcessor processor = null;

	/**
	 * Gates recording of top-level services in recordPipeline; activate sets it true and
	 * deactivate sets it false, besides enable and disable.
	 */
	static boolean enabled = false;

	/**
	 * Service name to its deduplicated stub names, mutated only inside synchronized methods;
	 * readers such as findRecordingService and list do not lock.
	 */
	static Map recordedStubs = new Hashtable();

	/**
	 * Service name to the epoch milliseconds of its last recorded success or error event, used to
	 * enforce the sampling interval.
	 */
	static Map lastRecordTimes = new Hashtable();

	public static String metaFileName = "meta.xml";

	static final String fileSeparator = File.separator;

	/**
	 * Only clears the flag; a registered processor stays registered, so running can still report
	 * true.
	 */
	public static final void disable(IData pipeline) {
		enabled = false;
		publishStatus();
		status(pipeline);
	}

	public static final void enable(IData pipeline) {
		enabled = true;
		publishStatus();
		status(pipeline);
	}

	public static final void list(IData pipeline) {
		IDataMap idoc = new IDataMap(pipeline);
		Set entries = recordedStubs.entrySet();
		// The array is sized from the map before iteration, and entries come out in the map's own
		// unspecified order.
		IData[] configured = new IData[recordedStubs.size()];
		int i = 0;
		Iterator it = entries.iterator();

		while (it.hasNext()) {
			IDataMap micro = new IDataMap();
			Map.Entry entry = (Map.Entry) it.next();

			micro.put("service", entry.getKey());
			micro.put("stubs", entry.getValue());
			configured[i] = micro.getIData();
			++i;
		}

		idoc.put("recordingConfig", configured);
	}

	public static final void off(IData pipeline) {
		IDataMap pl = new IDataMap(pipeline);
		// No check is made that the service was being recorded; removing an absent key is
		// harmless.
		String service = pl.getAsString("service");

		stopRecording(service);
		pl.put("$message", String.format(logging.getMessage("rc20"),
										new Object[] { service }));
	}

	public static final void on(IData pipeline) throws ServiceException {
		IDataMap pl = new IDataMap(pipeline);
		String service = pl.getAsString("service");
		// A missing stubs input gives null, which startRecording turns into an empty list.
		String[] stubs = pl.getAsStringArray("stubs");

		startRecording(service, stubs);
		pl.put("$message", String.format(logging.getMessage("rc7"),
										new Object[] { service }));
	}

	public static final void removeAll(IData pipeline) {
		// Writes nothing back to the pipeline.
		clearRecordings();
	}

	public static final void shutdown(IData pipeline) {
		int rc = deactivate();
		IDataMap pl = new IDataMap(pipeline);

		// deactivate returns 0 when a processor was removed and -1 when none was running.
		if (rc == 0)
			pl.put("$message", logging.getMessage("rc22"));
		else
			pl.put("$message", logging.getMessage("rc23"));
	}

	public static final void startup(IData pipeline) {
		int rc = activate();
		IDataMap pl = new IDataMap(pipeline);

		// activate returns 0 when the storage directory check fails, 1 when a processor was newly
		// registered and 2 when one was already running.
		if (rc == 0)
			pl.put("$message", logging.getMessage("rc28"));
		else if (rc == 1)
			pl.put("$message", logging.getMessage("rc24"));
		else
			pl.put("$message", logging.getMessage("rc25"));
	}

	public static final void status(IData pipeline) {
		IData status = getStatus();

		// Copies the status keys ("running", "enabled", "$message") into the caller's pipeline.
		IDataUtil.merge(status, pipeline);
	}

	private static void publishStatus() {
		IDataMap pl = new IDataMap();

		pl.put("status", getStatus());
		sse.sendInBackground("status-event", pl.getIData());
	}

	public static IData getStatus() {
		IDataMap pl = new IDataMap();

		// Both flags are stored as the strings "true" or "false".
		pl.put("running", String.valueOf(processor != null));
		pl.put("enabled", String.valueOf(enabled));
		if (enabled)
			pl.put("$message", logging.getMessage("rc26"));
		else
			pl.put("$message", logging.getMessage("rc27"));

		return pl.getIData();
	}

	private static synchronized void startRecording(String service, String[] stubs) throws ServiceException {
		// Duplicates are removed through a HashSet, which loses the order; for example ["a:x",
		// "a:x", "b:y"] becomes two entries in arbitrary order.
		if (stubs == null) {
			stubs = new String[0];
		} else {
			Set set = new HashSet();
			for (int i = 0; i < stubs.length; ++i) {
				set.add(stubs[i]);
			}
			stubs = (String[]) set.toArray(new String[set.size()]);
		}

		BaseService bs = Namespace
				.getService(NSName.create(service));

		// The recorded service must exist in the namespace; every check below throws before
		// recordedStubs is touched, so a failed call leaves the previous configuration intact.
		if (bs == null) {
			throw new ServiceException(String.format(
					logging.getMessage("rc1"), new Object[] { service }));
		}

		// A cache-enabled service has its cache cleared here, and the same is done for each stub
		// below.
		if (bs.isCacheEnabled()) {
			bs.resetCache();
			logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
					logging.getMessage("rc21"), new Object[] { service }));
		}

		for (String sstub : stubs) {
			BaseService bsstub = Namespace.getService(NSName.create(sstub));
			if (bsstub == null) {
				throw new ServiceException(String.format(
						logging.getMessage("rc2"), new Object[] { sstub }));
			}
			if (bsstub.isCacheEnabled()) {
				bsstub.resetCache();
				logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
						logging.getMessage("rc21"), new Object[] { sstub }));
			}
		}

		// Unlike activate, this path never creates the storage location; it must already exist and
		// be writable.
		File storageLocation = new File(config.getProperties().getProperty(
				"record.storage.location"));

		if (!(storageLocation.exists())) {
			throw new ServiceException(String.format(
					logging.getMessage("rc3"), new Object[] { service,
							storageLocation.getPath() }));
		}

		if (!(storageLocation.canWrite())) {
			throw new ServiceException(String.format(
					logging.getMessage("rc4"), new Object[] { service,
							storageLocation.getPath() }));
		}

		File recordDirectory = new File(getStorageDirectory(service));
		// mkdir creates only the last level, which is enough because the parent was just checked
		// to exist.
		if (!(recordDirectory.exists())) {
			boolean dirCreated = recordDirectory.mkdir();
			if (!dirCreated) {
				throw new ServiceException(String.format(
						logging.getMessage("rc6"), new Object[] { service,
								recordDirectory }));
			}logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
					logging.getMessage("rc5"), new Object[] { recordDirectory
							.getName() }));
		}

		// meta.xml is rewritten on every call with the current stub list under "services-to-stub".
		File meta = new File(recordDirectory, metaFileName);
		IDataXMLCoder coder = new IDataXMLCoder();
		IDataMap metaData = new IDataMap();
		metaData.put("services-to-stub", stubs);
		FileOutputStream metaFile = null;
		try {
			metaFile = new FileOutputStream(meta);
			coder.encode(metaFile, metaData.getIData());
		} catch (IOException ioe) {
			throw new ServiceException(String.format(
					logging.getMessage("rc17"), new Object[] { service,
							ioe.getMessage() }));
		} finally {
			
			// Errors from flushing or closing are ignored once encoding has been attempted.
			try {
				if (metaFile != null) {
					metaFile.flush();
					metaFile.close();
				}
			} catch (IOException e) {
			}
		}

		// Calling on again for the same service replaces its stub list.
		recordedStubs.put(service, stubs);

		testrun.registerService(service, bs
				.getPackageName(), true, true, stubs);
		logging.logMessage("iw.test.agent.recorder", Level.INFO, String.format(
				logging.getMessage("rc7"), new Object[] { service }));
	}

	private static synchronized void clearRecordings() {
		recordedStubs.clear();
		testrun.deactivateAll();
	}

	private static synchronized void stopRecording(String service) {
		recordedStubs.remove(service);
		testrun.deactivate(service);
		logging.logMessage("iw.test.agent.recorder", Level.INFO, String.format(
				logging.getMessage("rc20"), new Object[] { service }));
	}

	public static String[] getRecordedStubs(String service) {
		// Returns null for a service that is not being recorded.
		return (String[]) recordedStubs.get(service);
	}

	/**
	 * Names come out in the map's unspecified key order.
	 */
	public static String[] getRecordedServices() {
		Set ks = recordedStubs.keySet();
		return (String[]) ks.toArray(new String[ks.size()]);
	}

	
	static boolean ensureStorageDirectory(String directory) {
		boolean rc = false;
		File dir = new File(directory);
		if (!(dir.exists())) {
			// An absent path starting with "/" or "\" is refused, while an existing one is
			// accepted if writable; for example, an absent "/data/rec" returns false, but an
			// absent "rec/data" is created with mkdirs.
			if ((directory.startsWith("/"))
					|| (directory.startsWith("\\"))) {
				logging.logMessage(
						"iw.test.agent.recorder",
						Level.ERROR,
						"Cannot and will not create non-relative directory '"
								+ directory
								+ "' for storing recorded data. Create it first or use a relative path.");
				return false;
			}
			boolean dirCreated = dir.mkdirs();
			if (!(dirCreated)) {
				logging.logMessage("iw.test.agent.recorder", Level.ERROR,
						"Cannot create directory '" + directory
								+ "' for storing recorded data");
				return false;
			}
			logging.logMessage("iw.test.agent.recorder", Level.INFO,
					"Successfully created directory '" + directory
							+ "' for storing recorded data, as it did not exist");
		} else if (!(dir.canWrite())) {
			logging.logMessage("iw.test.agent.recorder", Level.ERROR,
					"Cannot write to " + dir
							+ "', so cannot store recorded data.");
			return false;
		}
		rc = true;

		return rc;
	}

	private static synchronized int activate() {
		int rc = 0;
		boolean ok = ensureStorageDirectory(config.getProperties()
				.getProperty("record.storage.location"));

		if (ok) {
			// A second startup leaves the existing processor in place and returns 2 without
			// publishing status.
			if (processor == null) {
				processor = new RecordChainProcessor(300293403);

				InvokeManager.getDefault().registerProcessor(processor);
				enabled = true;
				logging.logMessage("iw.test.agent.recorder", Level.INFO, logging
						.getMessage("rc8"));
				rc = 1;
				publishStatus();
			} else {
				logging.logMessage("iw.test.agent.recorder", Level.INFO, logging
						.getMessage("rc9"));
				rc = 2;
			}

		}

		return rc;
	}

	private static synchronized int deactivate() {
		int rc = 0;
		if (processor != null) {
			// Dropping all configured services here means a later startup begins with nothing
			// being recorded.
			recordedStubs.clear();
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = null;
			enabled = false;
			publishStatus();
			logging.logMessage("iw.test.agent.recorder", Level.INFO, logging
					.getMessage("rc10"));
		} else {
			// Even with no processor, the flag is cleared so a stale true cannot remain.
			enabled = false;
			logging.logMessage("iw.test.agent.recorder", Level.INFO, logging
					.getMessage("rc11"));
			rc = -1;
		}
		return rc;
	}

	public static String getStorageDirectory(String service) {
		// Colons in the service name become dots, so service "a.b:svc" maps to
		// "<location>/a.b.svc".
		return config.getProperties().getProperty("record.storage.location")
				+ fileSeparator + service.replace(":", ".");
	}

	public static String getStoragePath(String service, String fileName) {
		return getStorageDirectory(service) + fileSeparator + fileName;
	}

	// Returns the recorded service that lists the given stub and is on the current call stack, or null.
	static String findRecordingService(String stubName) {
		// The call stack of the current thread's invoke state, whose elements are read as
		// NSService.
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		Set services = recordedStubs.keySet();

		// When several recorded services list the same stub and are all on the stack, the first in
		// key-set order wins.
		for (Object key : services) {
			String service = (String) key;
			String[] stubs = (String[]) recordedStubs.get(service);
			for (int i = 0; i < stubs.length; ++i) {
				if (stubName.equals(stubs[i])) {
					Enumeration callers = callStack.elements();
					while (callers.hasMoreElements()) {
						NSService caller = (NSService) callers.nextElement();
						if (caller.getNSName().toString().equals(service)) {
							logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
									logging.getMessage("rc19"), new Object[] { stubName }));
							return service;
						}
					}
				}
			}
		}
		return null;
	}

	// Writes the pipeline of a "start", "success" or "error" event of a recorded service or stub to an XML file.
	static void recordPipeline(BaseService service, String event, String recordingId,
			IData pipeline, Exception error, boolean isStub, String directory,
			Integer stubIndex) {
		// By operator precedence this is (enabled and max not reached) or isStub, so stub events
		// are written even while disabled or after the maximum is reached.
		if (!(enabled && !testrun.isMaxReached() || isStub))
			return;

		try {
			String serviceName = service.getNSName().toString();
			Long lastRecorded;
			// Sampling applies only to top-level services; with an interval of 1000 and a last
			// completion 400 ms ago, elapsed 400 < 1000, so the event is dropped; start events are
			// gated by the previous completion too.
			if (!isStub && (lastRecorded = (Long) lastRecordTimes.get(serviceName)) != null) {
				long elapsed = System.currentTimeMillis() - lastRecorded.longValue();
				int interval = Integer.parseInt(config.getProperties()
						.getProperty("record.sample.interval.ms"));
				if (elapsed < interval) {
					logging.logMessage("iw.test.agent.recorder", Level.TRACE, String.format(
							logging.getMessage("rc12"), new Object[] { Long.valueOf(elapsed),
									Integer.valueOf(interval) }));
					return;
				}
			}

			boolean useSignature = config.getProperties()
					.getProperty("record.services.use.service.signature", "true").equals("true");
			// Stubs use their own property, so the two kinds can be trimmed differently; both
			// default to "true".
			if (isStub) {
				useSignature = config.getProperties()
						.getProperty("record.stubs.use.service.signature", "true").equals("true");
			}

			if (useSignature) {
				// Error events skip trimming because their pipeline is replaced further down.
				if (event.equals("start") || event.equals("success")) {
					if (event.equals("start")) {
						logging.logMessage("iw.test.agent.recorder", Level.DEBUG,
								"Logging trimmed pipeline using input service signature of "
										+ service);
					}
					if (event.equals("success")) {
						logging.logMessage("iw.test.agent.recorder", Level.DEBUG,
								"Logging trimmed pipeline using output service signature of "
										+ service);
					}
					// With input fields a, b and output field c, a pipeline {a, c, x} trims to {a}
					// at start and {a, c} at success; absent fields are not added.
					IDataMap trimmed = new IDataMap();
					IDataMap full = new IDataMap(pipeline);
					if (service.getSignature() != null
							&& service.getSignature().getInput() != null) {
						NSField[] fields = service.getSignature().getInput().getFields();
						for (int i = 0; i < fields.length; ++i) {
							NSField field = fields[i];
							if (full.containsKey(field.getName())) {
								trimmed.put(field.getName(), full.get(field.getName()));
							}
						}
					}
					if (event.equals("success") && service.getSignature() != null
							&& service.getSignature().getOutput() != null) {
						NSField[] fields = service.getSignature().getOutput().getFields();
						for (int i = 0; i < fields.length; ++i) {
							NSField field = fields[i];
							if (full.containsKey(field.getName())) {
								trimmed.put(field.getName(), full.get(field.getName()));
							}
						}
					}
					pipeline = trimmed.getIData();
				}
			} else {
				logging.logMessage("iw.test.agent.recorder", Level.DEBUG,
						"Logging complete " + event + " pipeline for " + service);
			}

			String fileName;
			if (!isStub) {
				// A top-level service writes test-input.xml, test-output.xml or test-error.xml
				// directly in the given directory.
				fileName = directory + fileSeparator + "test-"
						+ (event.equals("start") ? "input" : event.equals("error") ? "error" : "output")
						+ ".xml";
			} else {
				// The stub index is zero-padded to five digits, so index 3 yields a folder "00003"
				// under a folder named after the stub with colons turned to dots.
				String index = String.format("%05d", new Object[] { stubIndex });
				fileName = directory + fileSeparator + serviceName.replace(":", ".")
						+ fileSeparator + index + fileSeparator + "stub-"
						+ (event.equals("start") ? "input" : event.equals("error") ? "error" : "output")
						+ ".xml";
			}

			if ("start".equals(event)) {
				File parent = new File(fileName).getParentFile();
				// mkdirs returns false when the directory already exists, so only a false result
				// with no directory is a failure.
				if (!parent.mkdirs()) {
					if (!parent.exists()) {
						logging.logMessage("iw.test.agent.recorder", Level.ERROR, String.format(
								logging.getMessage("rc13"), new Object[] { parent.getPath() }));
						return;
					}
				} else {
					logging.logMessage("iw.test.agent.recorder", Level.DEBUG,
							"Created directory: " + parent.getPath());
				}
			} else if (!isStub) {
				lastRecordTimes.put(serviceName, Long.valueOf(System.currentTimeMillis()));
			}

			if (event.equals("error")) {
				IDataMap errorData = new IDataMap();
				String className = error.getClass().getName();
				String message = error.getMessage();
				logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
						logging.getMessage("rc14"), new Object[] { className, message }));
				// For an InvokeException the class and message of its cause are recorded instead
				// of the wrapper's.
				if (error instanceof InvokeException) {
					className = ((InvokeException) error).getCause().getClass().getName();
					message = ((InvokeException) error).getCause().getMessage();
					logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
							logging.getMessage("rc15"), new Object[] { className, message }));
				}
				errorData.put("class-name", className);
				errorData.put("message", message);
				// The written error file holds only "class-name" and "message", not the original
				// pipeline.
				pipeline = errorData.getIData();
			}

			IDataXMLCoder coder = new IDataXMLCoder();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(fileName);
				coder.encode(out, pipeline);
				logging.logMessage("iw.test.agent.recorder", Level.DEBUG, String.format(
						logging.getMessage("rc16"), new Object[] { fileName }));
			} catch (IOException ioe) {
				logging.logMessage("iw.test.agent.recorder", Level.ERROR,
						"Failed to write " + fileName + ": " + ioe.getMessage());
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException e) {
				}
			}

			if (!isStub && (event.equals("success") || event.equals("error"))) {
				// The timestamp uses local time with milliseconds and no zone, for example
				// 2020-01-02T03:04:05.678.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				String timestamp = format.format(new Date(System.currentTimeMillis()));
				testrun.recordRun(service.getNSName().toString(), recordingId, timestamp);
			}
		} catch (Exception e) {
			logging.logMessage("iw.test.agent.recorder", Level.ERROR, String.format(
					logging.getMessage("rc18"), new Object[] { service.getNSName().toString(),
							e.getClass().getName(), e.getMessage() }));
			// Log only the first few frames of the stack trace
			StackTraceElement[] trace = e.getStackTrace();
			// The check follows the log call, so at most six frames (indexes 0 to 5) are written.
			for (int i = 0; i < trace.length; ++i) {
				logging.logMessage("iw.test.agent.recorder", Level.ERROR, trace[i].toString());
				if (i > 4) {
					return;
				}
			}
		}
	}

	static void log(Level level, String message) {
		// Writes to the same "iw.test.agent.recorder" logger as the rest of this class.
		logging.logMessage("iw.test.agent.recorder", level, message);
	}
}
