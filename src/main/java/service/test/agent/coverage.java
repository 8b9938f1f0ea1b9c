/*
 * Provides pipeline services that turn code coverage on and off per session and produce coverage
 * reports. Two flags gate this: the global execute.coverage.enabled setting from config, which is
 * mirrored into server Config, and a per-session flag kept on the caller's Session. sessionStart
 * attaches the coverage agent once if it is not already instrumented, then sets the session flag.
 * sessionStop clears that flag, while stop and shutdown clear only the global Config flag.
 * Reporting and clearing are delegated to CoverageReporter and CoverageService.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.util.Config;

import iw.test.agent.coverage.AgentAttacher;
import iw.test.agent.cv.report.CoverageReporter;
import iw.test.agent.cv.report.CoverageService;

/**
 * Coverage services and management 
 */
public final class coverage {
	static {
		// load messages
		logging.getMessage("cv13");
	}
	
	/**
	 * Clears coverage for the current session only. Unlike the report and session services, it
	 * runs no enabled check.
	 */
	public static final void clear (IData pipeline) {
		new CoverageService().clearSession(pipeline);
	}

	public static final void clearAll (IData pipeline) {
		new CoverageService().clearGlobal(pipeline);
	}
	
	/**
	 * Checks that coverage is enabled and supported, then reports on target-packages and
	 * executed-services. When target-packages is absent, both lists come from the session and are
	 * copied into the pipeline. When it is given, both lists are saved to the session so a later
	 * call without input reuses them.
	 */
	public static final void getReport (IData pipeline) throws ServiceException {
		IDataMap map = new IDataMap(pipeline);
		
		// only at top level function do we check for agent instrumentation and fail
		if (!isCoverageAvailable()) {
			throw new ServiceException(logging.getMessage("cv10"));
		}
		
		if (isCoverageUnsupported()) {
			throw new ServiceException("Code coverage not supported: the IS is too old");
		}
		
		String[] targetPackages;
		String[] executedServices;
		Session session = InvokeState.getCurrentSession();
		targetPackages = map.getAsStringArray("target-packages");
		executedServices = map.getAsStringArray("executed-services");
		
		if (targetPackages == null) {
			// wasn't passed in, so grab it from session
			targetPackages = session.getStringArray("iw.test.agent.coverage.target-packages");
			executedServices = session.getStringArray("iw.test.agent.coverage.executed-services");
			map.put("target-packages", targetPackages);
			map.put("executed-services", executedServices);
		} else {
			session.put("iw.test.agent.coverage.target-packages", targetPackages);
			session.put("iw.test.agent.coverage.executed-services", executedServices);
		}
		
		// Still null means neither the pipeline nor the session had packages. The placeholder none
		// keeps the reporter from receiving a null list.
		if (targetPackages == null) {
			// if still null, set to an impossible content
			targetPackages = new String[]{"none"};
		}
		
		// report coverage
		new CoverageReporter().reportCoverage(pipeline, targetPackages, executedServices);
	}
	
	/**
	 * Fails with the cv10 message when coverage is disabled globally or unsupported. Otherwise it
	 * attaches the agent unless the system property iw.test.agent.coverage.instrumented is true,
	 * then sets the session flag. Every failure inside is rethrown as a ServiceException.
	 */
	public static final void sessionStart (IData pipeline) throws ServiceException
	{
		IDataMap map = new IDataMap(pipeline);
		
		// only at top level function do we check for agent instrumentation and fail
		if (!isCoverageAvailable()) {
			String msg = logging.getMessage("cv10");
			logging.logMessage(coverage.class.getName(), Level.INFO, msg);
			throw new ServiceException(msg);
		}
		
		Session session = InvokeState.getCurrentSession();
		map.put("sessionId", session.getSessionID());
		map.put("user", session.getUser().getName());
		try {
			
			if (isCoverageUnsupported()) {
				throw new ServiceException("Code coverage not supported: IS version is too old");
			} 
			
			// only check and attach if not already instrumented
			if (!"true".equals(System.getProperty("iw.test.agent.coverage.instrumented"))) {
				try {
					AgentAttacher.getInstance().attach();
					logging.logMessage(coverage.class.getName(), Level.INFO, logging.getMessage("cv12"));
				} catch (Exception e) {
					// rethrow from try/catch block
					if (e instanceof ServiceException) {
						throw (ServiceException)e;
					} else {
						throw new ServiceException(e);
					}
				}
			}
			// status reads this flag back and treats its absence as false.
			session.putClean("iw.test.agent.config.coverage.session.enabled", "true");
			map.put("$message", String.format(logging.getMessage("cv11"), session.getSessionID()));
			logging.logMessage(coverage.class.getName(), Level.INFO, String.format(logging.getMessage("cv11"), session.getSessionID()));
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Only clears the session flag. The agent stays attached and the global setting is untouched.
	 */
	public static final void sessionStop (IData pipeline) throws ServiceException
	{
		IDataMap map = new IDataMap(pipeline);
		
		// only at top level function do we check for agent instrumentation and fail
		if (!isCoverageAvailable()) {
			throw new ServiceException(logging.getMessage("cv10"));
		}
		
		Session session = InvokeState.getCurrentSession();
		map.put("sessionId", session.getSessionID());
		map.put("user", session.getUser().getName());
		try {
			session.putClean("iw.test.agent.config.coverage.session.enabled", "false");
			map.put("$message", String.format(logging.getMessage("cv14"), session.getSessionID()));
			logging.logMessage(coverage.class.getName(), Level.INFO, String.format(logging.getMessage("cv14"), session.getSessionID()));
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Reports the session flag, which defaults to false when it was never set, and the global flag
	 * as held in server Config.
	 */
	public static final void status (IData result) {
		IDataMap out = new IDataMap(result);
		Session session = InvokeState.getCurrentSession();
		
		// output the current config for the server:
		//  * global==true/false
		//  * session==true/false
		out.put("enabled-session", session.get("iw.test.agent.config.coverage.session.enabled") == null ? "false" : session.get("iw.test.agent.config.coverage.session.enabled"));
		out.put("enabled-global", Config.getProperty("iw.test.agent.config.coverage.enabled"));
	}
	
	public static final void startup (IData pipeline) {
	}
	
	/**
	 * Turns off only the server Config flag. The saved execute.coverage.enabled setting is
	 * unchanged, so the next loadProperties restores it.
	 */
	public static final void stop (IData pipeline)
	{
		Config.setProperty("iw.test.agent.config.coverage.enabled", "false");
		IDataMap out = new IDataMap(pipeline);
		out.put("$message", "Code Coverage Agent stopped");
	}

	public static final void shutdown (IData pipeline)
	{
		Config.setProperty("iw.test.agent.config.coverage.enabled", "false");
		IDataMap out = new IDataMap(pipeline);
		out.put("$message", "Code Coverage Agent stopped");
	}
	
	/**
	 * Probes for a class that exists only on servers that support coverage; if it is absent,
	 * coverage is unsupported.
	 */
	private final static boolean isCoverageUnsupported() {
		boolean unsupported = false;
		
		try {
			Class.forName("com.wm.lang.flow.FlowMapForEach");
		} catch (ClassNotFoundException e) {
			// no flowmap foreach; this is an older version of the IS
			unsupported = true;
		}
		
		return unsupported;
	}
	
	/**
	 * True only when the configured flag is exactly true and the server passes the capability
	 * probe.
	 */
	private final static boolean isCoverageAvailable() {
		if ("true".equals(config.getProperties().getProperty("execute.coverage.enabled"))) {
			if (!isCoverageUnsupported()) {
				return true;
			}
		}
		
		return false;
	}
}
