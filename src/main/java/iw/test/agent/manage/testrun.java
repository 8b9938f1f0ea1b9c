package iw.test.agent.manage;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import service.test.agent.config;
import service.test.agent.logging;
import service.test.agent.record_;
import service.test.agent.sse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// --- <<IS-END-IMPORTS>> ---

public final class testrun

{
	// ---( internal utility methods )---

	// ---( server methods )---




	public static final void get (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(get)>> ---
		// @sigtype java 3.5
		// [i] field:0:required service-name
		// [i] field:0:required service-run-id
		// [i] field:0:optional only-tree
		// [o] object:0:required service-run
		IDataMap pm = new IDataMap(pipeline);
		String serviceName = pm.getAsString("service-name");
		String serviceRunId = pm.getAsString("service-run-id");
		// 'only-tree' defaults to false, so full pipelines are parsed unless a summary is asked
		// for.
		Boolean onlyTree = pm.getAsBoolean("only-tree", false);
		
		// null or empty check
		if (serviceName == null || "".equals(serviceName)) {
		    throw new ServiceException("'service-name' is a required parameter");
		}
		
		if (serviceRunId == null || "".equals(serviceRunId)) {
		    throw new ServiceException("'service-run-id' is a required parameter");
		}
		
		// delegate to private method
		IData status = describeRun(serviceName, serviceRunId, onlyTree);
		
		// compose output
		pm.put("service-run", status);
		// --- <<IS-END>> ---

                
	}



	public static final void getFile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getFile)>> ---
		// @sigtype java 3.5
		IDataMap pm = new IDataMap(pipeline);
		// The file name is taken as given, so the recording location check below decides what may
		// be read.
		String fileName = pm.getAsNonEmptyString("file-name");
		
		// only files inside the recording storage location may be read
		checkInside(new File(fileName), new File(config.getProperties().getProperty("record.storage.location")));
		
		// read file into memory and return it to the client
		byte[] bytes = readFileBytes(fileName);
		
		// output
		pm.put("bytes", bytes);
		// --- <<IS-END>> ---

                
	}



	public static final void initialize (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(initialize)>> ---
		// @sigtype java 3.5
		// populate service registry
		loadRegistry();
		// --- <<IS-END>> ---

                
	}



	public static final void list (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(list)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional service-name
		// pipeline
		IDataMap pm = new IDataMap(pipeline);
		// Null or empty returns every registered service.
		String serviceName = pm.getAsNonEmptyString("service-name");
		
		// return entire list of services or specified list
		IData status = buildStatus(serviceName);
		
		// add to pipeline
		IDataUtil.merge(status, pipeline);
		// --- <<IS-END>> ---

                
	}



	public static final void remove (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(remove)>> ---
		// @sigtype java 3.5
		// [i] object:0:optional service-name
		// [i] field:0:optional service-run-id
		// [i] field:0:optional is-running
		IDataMap input = new IDataMap(pipeline);
		String serviceName = input.getAsString("service-name");
		String serviceRunId = input.getAsString("service-run-id");
		Boolean isRunning = input.getAsBoolean("is-running", false);
		
		// Without a service name nothing is deleted and no event is sent.
		if (serviceName != null) {
		    File serviceRecordDir = new File(record_.getStorageDirectory(serviceName));
		    checkInside(serviceRecordDir, new File(config.getProperties().getProperty("record.storage.location")));
		
		    try {
		        if (serviceRunId == null) {
		            File[] recordDirs = serviceRecordDir.listFiles(new DirectoryFilter());
		            if (recordDirs == null || recordDirs.length <= 0) {
		                // With no run folders left, the service folder itself (and its config) is
		                // deleted only if it exists and the service is not currently being
		                // recorded.
		                if (!serviceRecordDir.exists() || isRunning) {
		                    input.put("$message", "There are no recorded runs for service '" + serviceName + "'; nothing to delete");
		                } else {
		                    deleteRecursively(serviceRecordDir, false);
		                    input.put("$message", "Service run config for '" + serviceName + "' was removed");
		                }
		            } else {
		                for(int runIdx=0; runIdx < recordDirs.length; ++runIdx) {
		                    deleteRecursively(recordDirs[runIdx], false);
		                }
		                input.put("$message", "Successfully deleted all runs for service '" + serviceName + "'");
		            }
		        } else {
		            File recordDir = new File(serviceRecordDir, serviceRunId);
		            // The run folder must lie strictly inside the service folder, so the run id
		            // cannot point at a sibling service or higher up.
		            checkInside(recordDir, serviceRecordDir);
		            // A run that is already gone still reports success, and its registry entry is
		            // still cleaned up below.
		            if (recordDir.exists()) {
		                deleteRecursively(recordDir, false);
		            }
		            input.put("$message", "Successfully deleted run '" + serviceRunId + "' for service '" + serviceName + "'");
		        }
		    } catch (IOException ex) {
		        if (serviceRunId != null) throw new ServiceException("Could not delete run '" + serviceRunId + "' for service '" + serviceName + "': " + ex.getClass().getName() + ": " + ex.getMessage());
		        else throw new ServiceException("Could not delete runs for service '" + serviceName + "': " + ex.getClass().getName() + ": " + ex.getMessage());
		    }
		}
		
		// if required, update the internal data store
		String deletedServiceName = serviceName;
		String deletedServiceRunId = serviceRunId;
		if (serviceName != null) {
		    synchronized(registry) {
		        // Captured before any count is lowered, so the comparison further down can log
		        // once, at the moment the total crosses back under the limit.
		        boolean wasMaxReached = runCount >= maxRuns;
		        // abort on null
		        IDataMap service = registry.getAsIDataMap(deletedServiceName);
		        if (service != null) {
		            // assumes both 'count' and 'active' are given in this document
		            int count = service.getAsInteger("count");
		            boolean active = service.getAsBoolean("active");
		            // existence of service record document is determined by run count and activity thereof
		            if(count == 0 && !active) {
		                registry.remove(deletedServiceName);
		            } else {
		                IDataMap runs = service.getAsIDataMap("runs");
		                if (runs == null) {
		                    // no runs registered; reset
		                    service.put("run", IDataFactory.create());
		                    service.put("count", 0);
		                } else {
		                    // a single run
		                    if (deletedServiceRunId != null) {
		                        IDataMap run = runs.getAsIDataMap(deletedServiceRunId);
		                        // The service count and the global total drop only when the run
		                        // was registered. This keeps runCount equal to the sum of all
		                        // service counts even for unknown run ids.
		                        if(run != null) {
		                            runs.remove(deletedServiceRunId);
		                            // update count
		                            service.put("count", --count);
		                            runCount--;
		                        }
		                    } else {
		                        // remove any trace of all runs
		                        runs.clear();
		                        service.put("count", 0);
		                        // Uses the count read before it was reset, so the global total
		                        // loses exactly the runs this service held.
		                        runCount -= count;
		                    }
		                    // was at max before but not anymore
		                    boolean isMaxReached = runCount >= maxRuns;
		                    // Counts only go down in this block, so a change of state always means
		                    // the total fell below the limit. Example: with maxRuns 1000 and
		                    // runCount 1000, deleting one run gives 999, which flips the state and
		                    // logs. Deleting from 1200 down to 1100 logs nothing.
		                    if (isMaxReached != wasMaxReached) {
		                        String message = "The number of recorded test runs has dropped below the configured maximimum of " + maxRuns;
		                        logging.logMessage("iw.test.agent.testrun", Level.INFO, message);
		                    }
		                }
		            }
		        }
		
		        // notify subscribers of deletions
		        IData event = buildStatus(null);
		        // The full status is sent even when the service was not in the registry, so
		        // subscribers always receive the state after a remove call.
		        sse.sendInBackground("record-event", event);
		    }
		} 
		
		// --- <<IS-END>> ---

                
	}



	public static final void zip (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(zip)>> ---
		// @sigtype java 3.5
		// [i] field:0:required service-name
		// [i] field:0:optional service-run-id
		// [o] byte[] zip-bytes
		IDataMap pm = new IDataMap(pipeline);
		String serviceName = pm.getAsNonEmptyString("service-name");
		// The run id is optional. Without it the whole service is zipped.
		String serviceRunId = pm.getAsNonEmptyString("service-run-id");
		
		// null check
		if (serviceName == null) {
		    throw new ServiceException("'service-name' is a required parameter");
		}
		
		// pack information into zip for download
		byte[] bytes = zipRecord(serviceName, serviceRunId);
		
		// augment pipeline
		pm.put("zip-bytes", bytes);
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	private static IDataMap registry = new IDataMap();
	/**
	 * Default limit until setMaxRuns is called.
	 */
	private static int maxRuns = 1000;
	/**
	 * Total runs across all services. It is changed only while holding the registry lock.
	 */
	private static int runCount = 0;
	
	/**
	 * Calls without a service or package name are ignored. An existing entry keeps its runs and
	 * count, and only its metadata is refreshed.
	 */
	private static void putService(String serviceName, String packageName, boolean exists, boolean active, String[] stubbedServices) {
	    if (serviceName == null || packageName == null) {
	        return;
	    }
	
	    synchronized (registry) {
	        IDataMap service = registry.getAsIDataMap(serviceName);
	        if (service != null) {
	            service.put("exists", exists);
	            service.put("package", packageName);
	            service.put("active", active);
	            service.put("stubs", stubbedServices);
	        } else {
	            // add info for totally new service
	            service = new IDataMap();
	            service.put("name", serviceName);
	            service.put("exists", exists);
	            service.put("package", packageName);
	            service.put("active", active);
	            service.put("stubs", stubbedServices);
	            service.put("count", 0);
	            service.put("runs", new IDataMap());
	            registry.put(serviceName, service);
	        }
	    }
	}
	
	/**
	 * Adds or updates a service in the registry, always marking it as existing and active,
	 * and sends the updated status as a 'record-event'.
	 * 
	 * @param serviceName Fully-qualified service name.
	 * @param packageName Name of the package containing the service.
	 * @param exists Ignored; the service is always registered as existing.
	 * @param active Ignored; the service is always registered as active.
	 * @param stubbedServices An array of services subject of stubbing for the specified service.
	 */
	public static void registerService(String serviceName, String packageName, boolean exists, boolean active, String[] stubbedServices) {
	    // update registry
	    putService(serviceName, packageName, true, true, stubbedServices);
	    // send update to the client
	    IData event = buildStatus(null);
	    sse.sendInBackground("record-event", event);
	}
	
	/**
	 * Marks all services in the registry as inactive and sends the updated status.
	 */
	public static void deactivateAll() {
	    // A null name means every service.
	    deactivate(null);
	}
	
	/**
	 * Marks the specified service in the registry as inactive and sends the updated status.
	 * 
	 * @param serviceName Name of the service. If not specified, all services will be marked as inactive.
	 */
	public static void deactivate(String serviceName) {
	    // cycle though all services (or a specified one), mark as inactive
	    synchronized(registry) {
	        IDataCursor cursor = registry.getIData().getCursor();
	        while(cursor.next()) {
	            String key = cursor.getKey();
	            IData data = (IData)cursor.getValue();
	
	            // Other services and null entries are skipped. A name with no match changes
	            // nothing, but the event is still sent.
	            if((serviceName != null && !key.equals(serviceName)) ||
	                (data == null)) {
	                continue;
	            }
	
	            IDataMap service = new IDataMap(data);
	            service.put("active", false);
	        }
	
	        // notify subscribers
	        IData event = buildStatus(null);
	        sse.sendInBackground("record-event", event);
	    }
	}
	
	/**
	 * Adds a run to the registry entry of the specified service and increments the run counts.
	 * Logs a warning when the total number of runs reaches the configured maximum.
	 * Nothing is added if the service is not in the registry.
	 * 
	 * @param serviceName Name of service that was invoked.
	 * @param runId Unique run identifier.
	 * @param dateRecorded Date and time the recording was stored to disk.
	 * @return Always 'true'.
	 */
	private static boolean addRun(String serviceName, String runId, String dateRecorded) {
	    // Null names add nothing, yet true is still returned, as always.
	    if (serviceName == null || runId == null) {
	        return true;
	    }
	
	    synchronized(registry) {
	        IDataMap service = registry.getAsIDataMap(serviceName);
	        if (service != null) {
	            IDataMap run = new IDataMap();
	            run.put("date-recorded", dateRecorded);
	            // add nesting level
	            IDataMap runs = service.getAsIDataMap("runs");
	            // Recreates the 'runs' document if an entry lacks one.
	            if (runs == null) {
	                runs = new IDataMap();
	                service.put("runs", runs);
	                runs.put(runId, run);
	            }
	            // add new run
	            runs.put(runId, run);
	
	            // update count
	            int count = service.getAsInteger("count");
	            service.put("count", ++count);
	
	            // update total count across all services
	            runCount++;
	            // was under max before, reached max after insertion
	            if (runCount == maxRuns) {
	                String message = "The number of recorded test runs has reached the configured maximimum of " + maxRuns;
	                logging.logMessage("iw.test.agent.testrun", Level.WARN, message);
	            }
	        }
	    }
	
	    return true;

	}
	
	/**
	 * Adds a run to the registry and sends the updated status as a 'record-event'.
	 * 
	 * @param serviceName Name of service that was invoked.
	 * @param runId Unique run identifier.
	 * @param dateRecorded Date and time the recording was stored to disk.
	 * @return Always 'true'.
	 */
	public static boolean recordRun(String serviceName, String runId, String dateRecorded) {
	    // update registry
	    addRun(serviceName, runId, dateRecorded);
	
	    // notify subscribers
	    IData event = buildStatus(null);
	    sse.sendInBackground("record-event", event);
	    
	    return true;
	}
	
	/**
	 * Builds the application status: the current and maximum number of runs, whether the
	 * maximum has been reached, the registered services and the recorder status.
	 * 
	 * @param serviceName Name of single service for which to extract status. 
	 *                    Optional; if null, all services will be enumerated.
	 * @return The application status.
	 */
	private static IData buildStatus(String serviceName) {
	    // add generic metrics
	    IDataMap applicationStatus = new IDataMap();
	    applicationStatus.put("test-runs-current", runCount);
	    applicationStatus.put("test-runs-max", maxRuns);
	    applicationStatus.put("max-reached", isMaxReached());
	
	    // produce service record information
	    IData[] services = listServices(serviceName);
	    applicationStatus.put("services", services);
	
	    // import additional applicable status information
	    applicationStatus.put("status", record_.getStatus());
	
	    return applicationStatus.getIData();
	}

	/**
	 * Produces a list of recorded services together with a list of instance-ids/time-stamps.
	 * If serviceName is given, only information for that service will be generated.
	 * 
	 * @param serviceName Name of the service whose recording data to look up. Optional; if
	 *                    null, information for all recorded services will be returned.
	 * @return An IData array with service names and associated run details.
	 * @throws ServiceException
	 */
	private static IData[] listServices(String serviceName)
	   throws ServiceException {
	    // default return value
	    IData[] services = new IData[0];
	    // The whole listing runs under the registry lock, so the entry count and the iteration see
	    // the same set.
	    synchronized(registry) {
	        Set registryEntries = registry.entrySet();

	        // bail out quickly if registry is empty
	        if (registryEntries.size() == 0) return services;

	        // one or all?
	        if (serviceName != null && !serviceName.equals("")) {
	            services = new IData[1];
	        } else {
	            services = new IData[registryEntries.size()];
	        }

	        // iterate 
	        Iterator it = registryEntries.iterator();
	        int index = 0;
	        while(it.hasNext()) {
	            Map.Entry entry = (Map.Entry)it.next();
	            String currentService = (String)entry.getKey();

	            // Null or empty selects every service. Otherwise only the matching entry fills the
	            // one slot.
	            if(serviceName != null && !serviceName.equals("") && !serviceName.equals(currentService))
	                continue;

	            IDataMap currentEntry = new IDataMap((IData)entry.getValue());
	            IDataMap service = new IDataMap();
	            service.put("name", currentEntry.get("name"));
	            service.put("exists", currentEntry.get("exists"));
	            service.put("package", currentEntry.get("package"));
	            service.put("active", currentEntry.get("active"));
	            service.put("stubs", currentEntry.get("stubs"));

	            // enumerate runs...
	            IDataMap serviceRuns = currentEntry.getAsIDataMap("runs");
	            // Assumes every registry entry carries a 'runs' document. putService always
	            // creates one for a new entry.
	            Set ents = serviceRuns.entrySet();
	            IData[] runs = new IData[ents.size()];
	            Iterator ct = ents.iterator();
	            int svcIndex = 0;
	            while (ct.hasNext()) {
	                Map.Entry ent = (Map.Entry)ct.next();
	                String runId = (String)ent.getKey();
	                IDataMap idm = new IDataMap((IData)ent.getValue());
	                String dateRecorded = idm.getAsNonEmptyString("date-recorded");
	                IDataMap run = new IDataMap();
	                run.put("id", runId);
	                run.put("date-recorded", dateRecorded);
	                runs[svcIndex++] = run.getIData(); 
	            }

	            // sort by date recorded
	            Arrays.sort(runs, new DateRecordedComparator());
	            service.put("runs", runs);
	            // The count is taken from the runs listed, not from the stored 'count' value.
	            service.put("count", runs.length);
	            services[index++] = service.getIData();
	        }

	        // make sure entirely empty element is removed
	        if(services.length == 1 && services[0] == null) {
	            services = new IData[0];
	        }

	        // sort...
	        if (services.length > 1) {
	            Arrays.sort(services, new NamedDataComparator());
	        }

	        return services;
	    }
	}
	
	/**
	 * Rebuilds the internal registry from the recordings found in the storage location
	 * and the services currently marked for recording.
	 */
	public static void loadRegistry() {
	    // lock the registry to prevent insertions while loading is in progress
	    synchronized(registry) {
	        try {
	            // current number of recorded runs
	            int runs = 0;
	            // empty the registry
	            registry.clear();
	            runCount = 0;
	            String existingServicesToStub = null;
	            // recover last state
	            String storageRoot = config.getProperties().getProperty("record.storage.location");
	            File dir = new File(storageRoot);
	            File[] dirs = dir.listFiles(new NamedPackageFilter(existingServicesToStub));
	            // used internally for convenience
	            IDataMap serviceRecords = new IDataMap();
	            if (dirs != null && dirs.length > 0) {
	                for(int idx=0; idx < dirs.length; ++idx) {
	                    int lastIndex = dirs[idx].getName().lastIndexOf(".");
	                    // The folder name with its last '.' replaced by ':' is the service name,
	                    // e.g. "a.b.svc" becomes "a.b:svc". Every folder accepted by the filter is
	                    // expected to contain a '.'.
	                    String folderName = dirs[idx].getName().substring(0, lastIndex) + ":" + dirs[idx].getName().substring(lastIndex + 1);
	                    IData service = describeService(folderName);
	                    serviceRecords.put(folderName, service);
	                }
	            }
	
	            // now enumerate all services currently marked for recording
	            String[] trackedServices = record_.getRecordedServices();
	            for (String recordedService : trackedServices) {
	                // A recording folder on disk takes precedence. Only services that are tracked
	                // but have no folder get a fresh entry with no runs.
	                if (!serviceRecords.containsKey(recordedService)) {
	                    IDataMap serviceRecord = new IDataMap();
	                    serviceRecord.put("name", recordedService);
	                    // check existence
	                    BaseService svc = Namespace.getService(NSName.create(recordedService));
	                    if (svc != null) {
	                        serviceRecord.put("package", svc.getPackageName());
	                    } else {
	                        serviceRecord.put("package", "?");
	                    }
	                    serviceRecord.put("active", true);
	                    serviceRecord.put("exists", true);
	                    serviceRecord.put("runs", new IData[0]);
	                    serviceRecord.put("count", 0);
	                    // obtain stubbed services
	                    String[] stubbedServices = record_.getRecordedStubs(recordedService);
	                    if (stubbedServices == null) {
	                        // no stubbed services known
	                        serviceRecord.put("stubs", new String[0]);
	                    } else {
	                        // set currently stubbed services, whether that is empty or not
	                        serviceRecord.put("stubs", stubbedServices);
	                    }
	                    // add to collection
	                    serviceRecords.put(recordedService, serviceRecord.getIData());
	                }
	            }
	
	            // produce "final" output
	            IData[] output = new IData[serviceRecords.size()];
	            Iterator it = serviceRecords.keySet().iterator();
	            int idx = 0;
	            while (it.hasNext()) {
	                output[idx] = serviceRecords.getAsIData((String)it.next());
	                idx++;
	            }
	            
	            // insert into registry
	            for (IData entry : output) {
	                // unpack each element
	                IDataMap serviceEntry = new IDataMap(entry);
	                // grab first layer values
	                String serviceName = serviceEntry.getAsNonEmptyString("name");
	                boolean packageExists = serviceEntry.getAsBoolean("exists");
	                String packageName = serviceEntry.getAsNonEmptyString("package");
	                boolean active = serviceEntry.getAsBoolean("active");
	                String[] stubs = serviceEntry.getAsStringArray("stubs");
	                IData[] serviceRuns = serviceEntry.getAsIDataArray("runs");
	                // add at the first layer
	                putService(serviceName, packageName, packageExists, active, stubs);
	                // add runs...
	                for (int idx2=0; idx2 < serviceRuns.length; ++idx2) {
	                    IDataMap serviceRun = new IDataMap(serviceRuns[idx2]);
	                    String runName = serviceRun.getAsNonEmptyString("id");
	                    String dateRecorded = serviceRun.getAsNonEmptyString("date-recorded");
	                    addRun(serviceName, runName, dateRecorded);
	                }
	                // add to total number of runs
	                runs += serviceRuns.length;
	            }
	
	            String message = "[init] The number of recorded test runs:  " + runs;
	            logging.logMessage("iw.test.agent.testrun", Level.DEBUG, message);
	        } catch (ServiceException ex) {
	            String message = "Something went wrong initializing the run instances registry: " + ex.getClass().getName() + ": " + ex.getMessage();
	            logging.logMessage("iw.test.agent.testrun", Level.ERROR, message);
	        }
	    }
	}
	
	/**
	 * Sets the maximum number of recorded test runs.
	 * 
	 * @param max Maximum number of recorded runs.
	 */
	public static void setMaxRuns(int max) {
	    // Lowering the limit below the current runCount makes isMaxReached() true at once, but no
	    // warning is logged, because addRun only warns when the count equals the limit.
	    maxRuns = max;
	}
	
	/**
	 * Convenience method for determining if the maximum number of run instances have been reached.
	 * 
	 * @return Returns 'true' if the number of recorded runs has reached the maximum.
	 *         Returns 'false' otherwise.
	 */
	public static boolean isMaxReached() {
	    // ">=" so a total above the limit, e.g. after the limit was lowered, also counts as
	    // reached.
	    if (runCount >= maxRuns) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Describes a recorded service: name, existence, package, active state, stubbed services
	 * and the runs found in its storage directory.
	 * 
	 * @param serviceName Name of the recorded service for which to produce a description.
	 * @return Returns the description of the service.
	 * @throws ServiceException
	 */
	private static IData describeService(String serviceName)
	   throws ServiceException {
	    IDataMap description = new IDataMap();
	    BaseService service = Namespace.getService(NSName.create(serviceName));
	    description.put("name", serviceName);
	    if (service == null) {
	        description.put("exists", false);
	        description.put("package", "?");
	    } else {
	        description.put("exists", true);
	        description.put("package", service.getPackageName());
	    }
	
	    File storageDir = new File(record_.getStorageDirectory(serviceName));
	    boolean active = true;
	    String[] stubbedServices = new String[0];
	    IData[] instances = new IData[0];
	    // If the storage folder is missing, or listing it fails, the description has no 'active'
	    // or 'stubs' values and reports zero runs.
	    if (storageDir.exists()) {
	        File[] instanceDirs = storageDir.listFiles(new HashDirFilter());
	        // paranoid
	        if (instanceDirs != null) {
	            // Run folders are ordered by last modification before being listed.
	            Arrays.sort(instanceDirs, new LastModifiedComparator());
	            // stubbed services of the service if it is currently recorded
	            stubbedServices = record_.getRecordedStubs(serviceName);
	            // none known: the service is marked as inactive
	            if(stubbedServices == null) {
	                active = false;
	                // fall back to reading from hard disk
	                File storageMetaFile = new File(storageDir, record_.metaFileName);
	                if (storageMetaFile.exists()) {
	                    IDataXMLCoder coder = new IDataXMLCoder();
	                    try {
	                        IDataMap persistedEntry = new IDataMap(coder.readFromFile(storageMetaFile));
	                        stubbedServices = persistedEntry.getAsStringArray("services-to-stub");
	                        if(stubbedServices == null) {
	                            stubbedServices = new String[0];
	                        }
	                    } catch (IOException ex) {
	                        throw new ServiceException("Could not parse 'meta.xml' for recorded service '" + serviceName + "'");
	                    }
	                } else {
	                    stubbedServices = new String[0];
	                }
	            }
	
	            description.put("active", active);
	            description.put("stubs", stubbedServices);
	
	            // enumerate all instances and add them to the return collection
	            instances = new IData[instanceDirs.length];
	            // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses
	            // the local time zone with no offset in the text.
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	            for (int idx=0; idx < instanceDirs.length; ++idx) {
	                IDataMap instance = new IDataMap();
	                instance.put("id", instanceDirs[idx].getName());
	                instance.put("date-recorded", sdf.format(new Date(instanceDirs[idx].lastModified())));
	                instances[idx] = instance.getIData();
	            }
	        }
	    }
	    // Always set, so callers find 'runs' and 'count' even when no storage folder exists.
	    description.put("runs", instances);
	    description.put("count", instances.length);
	
	    return description.getIData();
	}
	
	/**
	 * Produces a tree of all the input/output/error pipelines and their associated services.
	 * Also lists calls to stubbed services if recorded.
	 * 
	 * @param serviceName Fully-qualified service name.
	 * @param runId Unique run identifier.
	 * @param onlyTree If set to 'true', pipelines are not parsed and retrieved and only
	 *                 summary statistics for them are returned (path, size).
	 * @return Returns an IData document describing the requested run.
	 * @throws ServiceException
	 */
	private static IData describeRun(String serviceName, String runId, boolean onlyTree)
	    throws ServiceException {
	    IDataMap run = new IDataMap();
	    String path = record_.getStoragePath(serviceName, runId);
	    // Two checks: the service folder must lie inside the storage root, and the run path inside
	    // that service folder.
	    checkInside(new File(record_.getStorageDirectory(serviceName)), new File(config.getProperties().getProperty("record.storage.location")));
	    checkInside(new File(path), new File(record_.getStorageDirectory(serviceName)));
	    run.put("id", runId);
	    run.put("service", serviceName);
	    // Empty until the live service is found below. A run whose service no longer exists keeps
	    // "".
	    run.put("package", "");
	
	    // abort on !exists
	    if(!(new File(path)).exists()) {
	         throw new ServiceException("No recorded test case found. Service: " + serviceName + "; case: " + runId);
	    }
	
	    // set run 'last-modified'
	    File lastModifiedFile = new File(path);
	    run.put("date-recorded", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(lastModifiedFile.lastModified())));
	
	    // package of the live service, if it still exists
	    BaseService service = Namespace.getService(NSName.create(serviceName));
	    if (service != null) {
	        run.put("package", service.getPackageName());
	    }
	
	    // input/output
	    File testRunDir = new File(path);
	    File[] inputOutputFiles = testRunDir.listFiles(new TestResultFileFilter());
	    for (File file : inputOutputFiles) {
	        // If several files share a suffix, the one listed last wins, because each match
	        // overwrites the same key.
	        if(isInputFile(file)) {
	            if(onlyTree) {
	                IDataMap input = new IDataMap();
	                input.put("path", file.getPath());
	                input.put("size", String.valueOf(file.length()));
	                run.put("input", input);
	            } else {
	                run.put("input", readPipeline(file));
	            }
	        }
	        if(isOutputFile(file)) {
	            if(onlyTree) {
	                IDataMap output = new IDataMap();
	                output.put("path", file.getPath());
	                output.put("size", String.valueOf(file.length()));
	                run.put("output", output);
	            } else {
	                run.put("output", readPipeline(file));
	            }
	
	        }
	        if(isErrorFile(file)) {
	            if(onlyTree) {
	                IDataMap error = new IDataMap();
	                error.put("path", file.getPath());
	                error.put("size", String.valueOf(file.length()));
	                run.put("error", error);
	            } else {
	                run.put("error", readPipeline(file));
	            }
	        }
	    }
	
	    // add stubs or nothing if no stubs were called
	    File[] stubs = testRunDir.listFiles(new QualifiedDirFilter());
	    // 'stubs' is added only if the run path can be listed as a folder.
	    if (stubs != null) {
	        IData[] subscriptions = new IData[stubs.length];
	        for (int idx=0; idx < subscriptions.length; ++idx) {
	            IDataMap subscription = new IDataMap();
	            // the folder name with its last '.' replaced by ':' is the service name
	            String stubStorage = stubs[idx].getName();
	            int stubLastIndex = stubStorage.lastIndexOf(".");
	
	            subscription.put("service", stubStorage.substring(0, stubLastIndex) + ":" + stubStorage.substring(stubLastIndex + 1));
	            subscriptions[idx] = subscription.getIData();
	
	            File[] instances = stubs[idx].listFiles(new SimpleDirFilter());
	            Arrays.sort(instances, new FileNameComparator());
	            if (instances != null && instances.length > 0) {
	                IData[] stubInstances = new IData[instances.length];
	                for (int stubIdx=0; stubIdx < instances.length; ++stubIdx) {
	                    IDataMap stubInstance = new IDataMap();
	                    stubInstance.put("id", instances[stubIdx].getName());
	
	                    File[] stubPipelines = instances[stubIdx].listFiles();
	                    for(File stubPipeline : stubPipelines) {
	                        if(isInputFile(stubPipeline)) {
	                            if(onlyTree) {
	                                IDataMap stubInput = new IDataMap();
	                                stubInput.put("path", stubPipeline.getPath());
	                                stubInput.put("size", String.valueOf(stubPipeline.length()));
	                                stubInstance.put("input", stubInput);
	                            } else {
	                                stubInstance.put("input", readPipeline(stubPipeline));
	                            }
	                        } else if (isOutputFile(stubPipeline)) {
	                            if(onlyTree) {
	                                IDataMap stubOutput = new IDataMap();
	                                stubOutput.put("path", stubPipeline.getPath());
	                                stubOutput.put("size", String.valueOf(stubPipeline.length()));
	                                stubInstance.put("output", stubOutput);
	                            } else {
	                                stubInstance.put("output", readPipeline(stubPipeline));
	                            }
	                        }
	                        if(isErrorFile(stubPipeline)) {
	                            if(onlyTree) {
	                                IDataMap stubError = new IDataMap();
	                                stubError.put("path", stubPipeline.getPath());
	                                stubError.put("size", String.valueOf(stubPipeline.length()));
	                                stubInstance.put("error", stubError);
	                            } else {
	                                stubInstance.put("error", readPipeline(stubPipeline));
	                            }
	                        }
	                    }
	                    stubInstances[stubIdx] = stubInstance.getIData();
	                }
	                subscription.put("instances", stubInstances);
	            }
	        }
	        run.put("stubs", subscriptions);
	    }
	
	    return run.getIData();
	}
	
	/**
	 * Returns 'true' if the specified file contains the input pipeline of a test run
	 * 
	 * @param file File object to check against.
	 * @return Returns 'true' if so, 'false' otherwise.
	 */
	private static boolean isInputFile(File file) {
	    if (file.getName().endsWith("-input.xml")) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns 'true' if the specified file contains the output pipeline of a test run
	 * 
	 * @param file File object to check against.
	 * @return Returns 'true' if so, 'false' otherwise.
	 */
	private static boolean isOutputFile(File file) {
	    if (file.getName().endsWith("-output.xml")) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns 'true' if the specified file contains the error pipeline of a test run
	 * 
	 * @param file File object to check against.
	 * @return Returns 'true' if so, 'false' otherwise.
	 */
	private static boolean isErrorFile(File file) {
	    if (file.getName().endsWith("-error.xml")) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns the contents of a specified run file as an IData.
	 * Internally uses the <code>decode()</code> method of the 
	 * {@link com.wm.util.coder.IDataXMLCoder} class; if the result is empty,
	 * the file is checked for valid XML.
	 * 
	 * @param file The pointer to a File object
	 * @return Returns the contents of the specified file in IData document form
	 * @throws ServiceException
	 */
	private static IData readPipeline(File file)
	    throws ServiceException {
	    FileInputStream input = null;
	    IData restored = null;
	    try {
	        input = new FileInputStream(file);
	        IDataXMLCoder coder = new IDataXMLCoder();
	        restored = coder.decode(input);
	        // An empty document can also come from a file that is not XML at all. Validating it
	        // turns that case into an error, while a valid but empty pipeline is still returned.
	        if(!restored.getCursor().hasMoreData()) {
	            validateXml(file);
	        }
	    } catch(Exception e) {
	        // Every failure, including one from validateXml, is reported as a ServiceException
	        // naming the file.
	        throw new ServiceException("Cannot restore pipeline: '" + file.getPath() + "': " + e.getClass().getName() + ": " + e.getMessage());
	    } finally {
	        if (input != null) {
	            try { input.close(); } catch (IOException ex) { }
	        }
	    }
	
	    return restored;
	}
	
	/**
	 * Makes sure that the specified path contains an XML file with valid syntax.
	 * Uses a SAX parser to read and attempt to parse the contents.
	 * 
	 * @param file The pointer to a File object
	 * @return Returns 'true' if the specified file was parsed without errors
	 * @throws ServiceException
	 */
	private static boolean validateXml(File file)
	    throws ServiceException {
	    // parse the XML in the file
	    FileInputStream input = null;
	    try {
	        input = new FileInputStream(file);
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // do not resolve external entities or load external DTDs
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        SAXParser parser = spf.newSAXParser();
	        XMLReader xmlReader = parser.getXMLReader();
	        xmlReader.parse(new InputSource(input));
	    } catch(final Exception e) {
	        throw new ServiceException(file.getPath() + " does not contain valid XML: " + e.getClass().getName() + ": " + e.getMessage());
	    } finally {
	        if (input != null) {
	            try { input.close(); } catch (IOException ex) { }
	        }
	    }
	
	    return true;
	}
	
	/**
	 * Returns an array of bytes from a given file.
	 * 
	 * @param path Absolute path to the file.
	 * @return Returns a byte array constructed from the file contents, or null if reading failed.
	 */
	private static byte[] readFileBytes(String path) {
	    File file = new File(path);
	    if (!file.exists()) {
	        throw new ServiceException("Cannot read file as it does not exist: " + " " + path);
	    } else if (file.isDirectory()) {
	        throw new ServiceException("Cannot read file as it appears to be a directory: " + " " + path);
	    }
	
	    try {
	        long size = file.length();
	        // A Java array holds at most Integer.MAX_VALUE elements, so larger files cannot be
	        // returned as a single byte[].
	        if (size > Integer.MAX_VALUE) {
	            throw new ServiceException("File " + file + " too large: " + size + " bytes");
	        }
	
	        byte[] buf = new byte[(int)size];
	        FileInputStream in = new FileInputStream(file);
	        try {
	            in.read(buf);
	        } finally {
	            in.close();
	        }
	        return buf;
	    } catch (IOException ex) {
	        // An I/O failure while reading yields null instead of an exception, so getFile then
	        // returns null bytes.
	        return null;
	    }
	}
	
	/**
	 * Makes sure that a file or folder named by the caller lies inside the specified folder.
	 * 
	 * @param file The file or folder to check.
	 * @param folder The folder it must lie in.
	 * @throws ServiceException if the file is the folder itself or lies outside it.
	 */
	private static void checkInside(File file, File folder)
	    throws ServiceException {
	    // Both sides are made absolute and normalized first, so "." and ".." segments are resolved
	    // before the comparison. A run id like "../other" therefore ends up outside and is
	    // rejected. Normalization works on the path text only.
	    Path path = file.toPath().toAbsolutePath().normalize();
	    Path base = folder.toPath().toAbsolutePath().normalize();
	    // A path equal to the folder is rejected as well as one outside it, so a caller can never
	    // address the storage root itself. Path.startsWith compares whole name elements, so
	    // "/rec2/x" does not count as inside "/rec".
	    if (path.equals(base) || !path.startsWith(base)) {
	        throw new ServiceException("'" + file.getPath() + "' does not lie inside '" + folder.getPath() + "'");
	    }
	}
	
	/**
	 * Deletes a file, or a folder together with all its contents.
	 * 
	 * @param file The file or folder to delete
	 * @param recursive Not used; folders are always deleted recursively
	 * @throws IOException
	 */
	private static void deleteRecursively(File file, boolean recursive)
	   throws IOException {
	    // Children are deleted first, because File.delete() fails on a folder that is not empty.
	    if (file.isDirectory()) {
	        for(File f : file.listFiles()) {
	            deleteRecursively(f, false);
	        }
	    }
	
	    // delete files
	    if (!file.delete()) {
	        // A failed delete stops the walk at once. Siblings not yet visited are left in place.
	        throw new IOException("Could not delete file: " + file.getName() + " Is it in use perhaps?");
	    }
	}
	
	/**
	 * Compresses the recordings of a service, or of a single run of it, into a zip.
	 * 
	 * @param serviceName Fully-qualified service name
	 * @param runId Run identifier; if null, all recordings of the service are zipped
	 * @return Returns a byte array constructed from the compressed contents.
	 */
	private static byte[] zipRecord(String serviceName, String runId)
	    throws ServiceException {
	    String testPath = record_.getStorageDirectory(serviceName);
	    checkInside(new File(testPath), new File(config.getProperties().getProperty("record.storage.location")));
	    // Without a run id the whole service folder is zipped. With one, only that run, which must
	    // lie inside the service folder.
	    if(runId != null) {
	        testPath = record_.getStoragePath(serviceName, runId);
	        checkInside(new File(testPath), new File(record_.getStorageDirectory(serviceName)));
	    }
	    File testFile = new File(testPath);
	
	    // abort on !exists
	    if(!testFile.exists()) {
	        throw new ServiceException("Cannot zip: " + testPath + " does not exist");
	    }
	
	    ByteArrayOutputStream baos = null;
	    BufferedOutputStream bos = null;
	    ZipOutputStream zos = null;
	    try {
	        // create in-memory streams for the zip
	        baos = new ByteArrayOutputStream(1024);
	        bos = new BufferedOutputStream(baos);
	        zos = new ZipOutputStream(bos);
	
	        // a directory is added recursively, a single file as is
	        if (testFile.isDirectory()) {
	            // An empty relative name marks the top level, so entries carry no leading folder.
	            addDirectoryToZip(testPath, "", zos);
	        } else {
	            String relativeName = testFile.getName();
	            System.out.println("[zip] ehhh: " + relativeName);
	            addFileToZip(testPath, relativeName, zos);
	        }
	
	        // lastly, end the zip process
	        zos.close();
	        byte[] buffer = baos.toByteArray();
	        return buffer;
	    } catch (IOException ex) {
	        throw new ServiceException(ex);
	    }
	}
	
	/**
	 * Recursively packages the specified path into a zipped directory structure,
	 * preserving the relative paths of the files.
	 * 
	 * @param storagePath Absolute base to the the storage directory to zip.
	 * @param relativeName File or path, optional.
	 * @param streamer A ZipOutputStream to persist newly created files to.
	 * @return Returns the number of compressed files
	 */
	private static int addDirectoryToZip(String storagePath, String relativeName, ZipOutputStream streamer) {
	    int zipped = 0;
	    File target = new File(storagePath + "/" + relativeName);
	
	    // abort on !target.exists() or !target.isDirectory()
	    if (!target.exists()) {
	        throw new ServiceException("Cannot add directory: " + target.getPath() + " does not exist!");
	    }
	    if (!target.isDirectory()) {
	        throw new ServiceException("Cannot add directory: " + target.getPath() + ": not a directory");
	    }
	    // start cycle
	    String[] relativeChildren = target.list();
	    int childCount = relativeChildren.length;
	    // An empty folder adds no entries, so it does not appear in the archive.
	    if (childCount <= 0) {
	        return 0;
	    }
	    for (int idx = 0; idx < childCount; ++idx) {
	        String basePath = "";
	        String currentPath = "";
	        // A top-level name is given as "", so children are joined without a prefix.
	        if (relativeName == "") {
	            basePath = relativeChildren[idx];
	            currentPath = storagePath + "/" + relativeChildren[idx];
	        } else {
	            // Entry names use '/' as separator, as zip entries require, whatever the platform.
	            basePath = relativeName + "/" + relativeChildren[idx];
	            currentPath = storagePath + "/" + relativeName + "/" + relativeChildren[idx];
	        }
	        File child = new File(currentPath);
	
	        // skip zip files and the top-level 'meta.xml'
	        if (child.isDirectory()) {
	            zipped += addDirectoryToZip(storagePath, basePath, streamer);
	        } else if (!(currentPath.endsWith(".zip") || "meta.xml".equals(basePath))) {
	            ++zipped;
	            addFileToZip(currentPath, basePath, streamer);
	        }
	    }
	
	    return zipped;
	}
	
	/**
	 * Adds a single file to a specified zip document.
	 * 
	 * @param path Absolute path to the file.
	 * @param basePath Optional path to zip the file into.
	 * @param streamer A ZipOutputStream to persist newly created files to.
	 */
	private static void addFileToZip(String path, String basePath, ZipOutputStream streamer) {
	    FileInputStream fis = null;
	    BufferedInputStream bis = null;
	    try {
	        // compose for the source file
	        fis = new FileInputStream(path);
	        bis = new BufferedInputStream(fis);
	        // create a zip entry whose base is the source file
	        ZipEntry entry = new ZipEntry(basePath);
	        streamer.putNextEntry(entry);
	        // write the physical file to the zip in chunks of 4096 bytes
	        byte data[] = new byte[4096];
	        int length;
	        // Copies in 4096-byte chunks, so the file is never held in memory whole.
	        while ((length = bis.read(data)) != -1) {
	            streamer.write(data, 0, length);
	        }
	        // ALL DONE
	        streamer.closeEntry();
	    } catch (FileNotFoundException ex) {
	        throw new ServiceException("Could not find file: " + ex.getClass().getName() + ": " + ex.getMessage());
	    } catch (IOException ex) {
	        throw new ServiceException("Could create new zip entry: " + ex.getClass().getName() + ": " + ex.getMessage());
	    } finally {
	        // The buffered stream is closed before the file stream it wraps. Close errors are
	        // ignored, because the entry is already written or has already failed.
	        if (bis != null) {
	            try { bis.close(); } catch (IOException ex) { }
	        }
	        if (fis != null) {
	            try { fis.close(); } catch (IOException ex) { }
	        }
	    }
	}
	// --- <<IS-END-SHARED>> ---
}
