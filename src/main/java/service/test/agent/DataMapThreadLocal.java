package service.test.agent;

import com.softwareag.util.IDataMap;

/**
 * 
 * ThreadLocal instance that stores an instance of IDataMap 
 * as part of the initialization.
 *
 */
final class DataMapThreadLocal extends ThreadLocal {

	@Override
	protected final Object initialValue() {
		// Each thread gets its own new IDataMap on its first get().
		return new IDataMap();
	}

}
