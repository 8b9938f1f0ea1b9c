/*
 * Invoke-chain step that writes pipeline snapshots around each call of a service chosen for
 * recording. A service can be recorded in two ways at once. In server recording, a fresh id and
 * storage path go into the per-thread table in record_.threadState, keyed by the service's full
 * name. In dynamic recording, a registry found through record_.findRecordingService counts how
 * often the service has run on this thread. Each mode records a start snapshot, and after the rest
 * of the chain runs, a success or error snapshot. The server entry is then removed from the thread
 * table, and any exception is rethrown.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.util.text.UUID;

import java.util.Iterator;

public final class RecordChainProcessor
implements InvokeChainProcessor 
{
	/**
	 * Equality and hash depend only on hashSeed, so two processors built with the same seed
	 * compare as equal.
	 */
	public final boolean equals(Object o)
	{
		return (o instanceof RecordChainProcessor ? this.hashSeed == ((RecordChainProcessor)o).hashSeed : false);
	}
	
	public final int hashCode()
	{
		return this.hashSeed;
	}

	public final void process(Iterator iterator, BaseService service, IData pipeline, ServiceStatus status) throws ServerException
	{
		String fullName = service.getNSName().toString();
		
		boolean isServerRecording = false;
		boolean isDynamicRecording = false; // retrieves data from the registry by how many times this service has been invoked

		String dynamicKey = null;

		String uuid = null;
		String serverPath = null;
		String dynamicPath = null;
		// Starts at 1 so the first dynamic call is numbered 1; with a stored count of 2 the next
		// call becomes 3.
		int invocationCount = 1;
		
		if (record_.recordedStubs.containsKey(fullName))
		{
			isServerRecording = true;
			IDataMap threadItemsTable = (IDataMap)record_.threadState.get();
			IDataMap threadItem = new IDataMap();			
			// Dashes are stripped from the id before it goes into the storage path.
			uuid = UUID.generate().replace("-", "");
			serverPath = record_.getStoragePath(fullName, uuid);
			threadItem.put("uuid", uuid);
			threadItem.put("path", serverPath);
			// Entry keyed by the service's full name; it is removed again when the call ends, on
			// the normal path and on both exception paths.
			threadItemsTable.put(fullName, threadItem);
		}
		
		if ((dynamicKey = record_.findRecordingService(fullName)) != null)
		{
			isDynamicRecording = true;
			IDataMap threadItemsTable = (IDataMap)record_.threadState.get();
			IDataMap invocationRegistry = threadItemsTable.getAsIDataMap(dynamicKey);
			
			// The dynamic path and the per-service counts share one registry document, with the
			// counts keyed by full service name.
			dynamicPath = invocationRegistry.getAsNonEmptyString("path");
			Integer previousInvocationCount = invocationRegistry.getAsInteger(fullName);
			if (previousInvocationCount != null)
				invocationCount = previousInvocationCount.intValue() + 1;
			// The updated count is written back so the next call of this service on the same
			// thread gets the following number.
			invocationRegistry.put(fullName, new Integer(invocationCount));
		}
		
		if (isServerRecording)
			record_.recordPipeline(service, "start", uuid, pipeline, null, false, serverPath, 0);
		
		if (isDynamicRecording)
			record_.recordPipeline(service, "start", uuid, pipeline, null, true, dynamicPath, invocationCount);

		// When this is the last processor, nothing further runs and no success or error snapshot
		// is written.
		if (iterator.hasNext())
		{
			try
			{
				((InvokeChainProcessor)iterator.next()).process(iterator, service, pipeline, status);
				
				if (isServerRecording)
					record_.recordPipeline(service, "success", uuid, pipeline, null, false, serverPath, 0);
				
				if (isDynamicRecording)
					record_.recordPipeline(service, "success", uuid, pipeline, null, true, dynamicPath, invocationCount);
			}
			catch (ServerException se)
			{
				if (isServerRecording)
					record_.recordPipeline(service, "error", uuid, pipeline, se, false, serverPath, 0);
				
				if (isDynamicRecording)
					record_.recordPipeline(service, "error", uuid, pipeline, se, true, dynamicPath, invocationCount);
				
				// The thread-table entry must be dropped here, because the rethrow skips the
				// cleanup after the try block.
				if (isServerRecording)
					((IDataMap)record_.threadState.get()).remove(fullName);
				
				throw se;
			}
			catch (RuntimeException e)
			{
				if (isServerRecording)
					record_.recordPipeline(service, "error", uuid, pipeline, e, false, serverPath, 0);
				
				if (isDynamicRecording)
					record_.recordPipeline(service, "error", uuid, pipeline, e, true, dynamicPath, invocationCount);
				
				if (isServerRecording)
					((IDataMap)record_.threadState.get()).remove(fullName);
				
				throw e;
			}
		}

		// Normal-path cleanup of the server entry; the dynamic registry and its counts stay in the
		// thread table.
		if (isServerRecording)
		{
			IDataMap threadItemsTable = (IDataMap)record_.threadState.get();
			threadItemsTable.remove(fullName);
		}
		
		if (isServerRecording || isDynamicRecording)
		{
			IDataMap threadItemsTable = (IDataMap)record_.threadState.get(); 
			// Reports how many entries are left in this thread's table after cleanup.
			record_.log(Level.DEBUG , "[record] Number of items in the local thread registry: " + threadItemsTable.size());
		}
	}
	
	public RecordChainProcessor(int hashSeed)
	{
		this.hashSeed = hashSeed;
	}
	
	private int hashSeed;
}
