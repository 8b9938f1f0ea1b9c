// Stand-in for the webMethods Integration Server's InvokeChainProcessor: one link of the invoke chain.
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

public interface InvokeChainProcessor
{
	void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException;
}
