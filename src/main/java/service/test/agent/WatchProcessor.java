/*
 * Wraps each service invocation in the server's invoke chain and reports it to watch. It emits a
 * start event and hands the call to watch.bucket when that is set, then passes the call to the
 * next processor. It emits success when that returns and error when it throws. Two processors are
 * equal exactly when their seeds match, and the seed is also the hash code.
 */
package service.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * @exclude
 */
public final class WatchProcessor implements InvokeChainProcessor {
	private int hashSeed = 229310;

	public WatchProcessor(int seed) {
		this.hashSeed = seed;
	}

	@Override
	public final boolean equals(Object object) {
		boolean rc = false;
		if (object instanceof WatchProcessor) {
			WatchProcessor that = (WatchProcessor) object;
			// Equality rests on the seed alone, consistent with hashCode returning the seed.
			rc = this.hashSeed == that.hashSeed;
		}
		return rc;
	}

	@Override
	public final int hashCode() {
		return hashSeed;
	}

	@Override
	public final void process(Iterator chain, BaseService svc, IData input, ServiceStatus status) throws ServerException {
		try {
			watch.emit(svc.toString(), "start", input);
			if(watch.bucket != null) {
				watch.bucket.on(chain, svc, input, status);
			}
		} catch (Exception ex) {
			// A failure while emitting start or in bucket.on stops the call before the rest of the
			// chain runs.
			ex.printStackTrace();
		    throw new ServiceException(ex);
		}

		// With no next processor nothing is invoked and no success event is emitted.
		if (chain.hasNext()) {
			try {
				((InvokeChainProcessor)chain.next()).process(chain, svc, input, status);
				watch.emit(svc.toString(), "success", input);
			} catch (ServerException ex) {
				// Only ServerException is reported as error and rethrown unchanged; other
				// exceptions pass through with no event.
				watch.emitWithError(svc.toString(), "error", input, ex);
				throw ex;
			}
		}
	}
}
