/*
 * Holds one stub: an id, a StubType, and, depending on the type, a replacement service name with
 * data to merge, a pipeline to return, an exception to throw, or a dynamic definition. Each
 * constructor fixes the type and logs the creation at trace level. toSummaryIData builds a
 * document with the type, the id, and the service name and exception details when present;
 * getIData appends the full data after these.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;

public final class Stub implements IDataCodable, Serializable
{
	public Stub(String id, String serviceName, IData stubData) 
	{
		this.type = StubType.SERVICE;
		this.serviceName = serviceName;
		this.data = stubData;
		this.stubId = id;
		
		stub.log(Level.TRACE, "Created Stub object: type: " + type + "; id: " + id);
	}
	
	public Stub(String id, IData pipeline)
	{
		this.type = StubType.PIPELINE;
		this.data = pipeline;
		this.stubId = id;
		
		stub.log(Level.TRACE, "Created Stub object: type: " + type + "; id: " + id);
	}
	
	public Stub(String id, Exception e)
	{
		this.type = StubType.EXCEPTION;
		this.exception = e;
		this.stubId = id;
		
		stub.log(Level.TRACE, "Created Stub object: type: " + type + "; id: " + id);
	}
	
	/**
	 * The type comes from the caller; for DYNAMIC, StubRegistry expects this data to contain a
	 * '$dynamic-stub-data' document.
	 */
	public Stub(String id, IData stubdef, StubType type)
	{
		this.type = type;
		this.data = stubdef;
		this.stubId = id;
		
		stub.log(Level.TRACE, "Created Stub object: type: " + type + "; id: " + id);
	}
	
	public final String getId()
	{
		return this.stubId;
	}
	
	public final Exception getException()
	{
		return this.exception;
	}
	
	public final IData getData()
	{
		return this.data;
	}
		
	public final String getServiceName()
	{
		return this.serviceName;
	}
	
	public final IData getIData()
	{
		IData doc = this.toSummaryIData();
		IDataCursor cursor = doc.getCursor();
		// The cursor is moved past the summary keys so 'data' comes last.
		cursor.last();		
		if (this.data != null)
			cursor.insertAfter("data", this.data);
	    
		return doc;
	}
	
	public final IData toSummaryIData() 
	{
		IData doc = IDataFactory.create();
		IDataCursor cursor = doc.getCursor();
		
		// On a fresh cursor each insertAfter appends, giving the order type, id, service,
		// exception.
		cursor.insertAfter("type", this.type.getValue());
		cursor.insertAfter("id", this.stubId);
		
		if (this.serviceName != null)
			cursor.insertAfter("service", this.serviceName);
		
		if (this.exception != null)
		{
			IDataMap exEntry = new IDataMap();
			exEntry.put("class-name", this.exception.getClass().getName());
			exEntry.put("message", this.exception.getMessage());
			
			// Only the exception's class name and message are kept; the stack trace is not part of
			// the summary.
			cursor.insertAfter("exception", exEntry.getIData());
		}
	    
		return doc;
	}
	
	public final void setIData(IData d) {}
	
	public final String toString()
	{
		String asText = ""; 
		switch (this.type)
		{
			case SERVICE: asText = "[service]: " + this.serviceName; break;					
			case PIPELINE: asText = "[pipeline]"; break;
			case EXCEPTION: asText = "[exception]: " + this.exception.getClass().getName() + ": " + this.exception.getMessage(); break;					
			case DYNAMIC: asText = "[dynamic]"; break;					
		}
		
		return asText;
	}

	
	/**
	 * Package-private so StubRegistry can switch on it directly.
	 */
	StubType type;
	private String stubId;
	private String serviceName;
	private Exception exception;
	private IData data;
}
