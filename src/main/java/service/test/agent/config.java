/*
 * Holds the agent's settings in one static Properties table that every caller shares, and exposes
 * them as pipeline services. Class initialization fills the table with defaults, lays
 * config/iw-test-agent.cnf over them, and pushes the logger levels, log retention, coverage flag
 * and maximum run count into logging, server Config and testrun. set checks each supplied field
 * and updates the table and any affected component only when the value differs. It then rewrites
 * the file once if anything changed. get returns the table plus a record describing the central
 * alias, the server's aliases and this host's primary listener.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import iw.test.agent.manage.testrun;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Configuration utility for the IW Test agent. Allows the user to change the
 * agent's default properties.
 */
public final class config {

	/**
	 * Shared by all threads and services. saveConfigFile removes keys from this same table, so the
	 * file always matches what is in memory at the time of the write.
	 */
	private static Properties properties;
	
	static {
		// Created before loadProperties runs, because loadProperties only adds entries to an
		// existing table.
		properties = new Properties();
		
		try {
			loadProperties();
		} catch (Exception e) {
			// A failure here is only logged, so the class still initializes with whatever defaults
			// were put before the exception. getProperties reloads only when the table is
			// completely empty.
			logging.logMessage(config.class.getName(), Level.ERROR, "Could not load configuration: " + e.getClass().getName() + ": " + e.getMessage());
		}
		
	}
	
	/**
	 * Puts every current setting into the caller's pipeline under its property name, then merges
	 * in the record from buildCentralData. central-alias and central-instance-key are optional
	 * inputs; without an alias no validation entry is produced.
	 */
	public static final void get(IData input) {
		IDataMap map = new IDataMap(input);
		String alias = map.getAsNonEmptyString("central-alias");
		String instanceKey = map.getAsNonEmptyString("central-instance-key");
		// Goes through getProperties so that an empty table is reloaded before use.
		Properties props = config.getProperties();
		
		// add all properties to output
		for (Enumeration e=props.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			map.put(key, props.getProperty(key));
		}
		
		// grab central endpoints and add to output
		IData out = buildCentralData(alias, instanceKey);
		// Merges out into input, so keys such as host and system.aliases appear next to the
		// property keys.
		IDataUtil.merge(out, input);
	}
	
	/**
	 * Applies each supplied non-empty setting and leaves absent ones alone. Each accepted change
	 * updates the shared table and, where needed, a live component, and marks dirty so the file is
	 * written once at the end. With several failures success stays false but message holds only
	 * the last one, e.g. a bad sample interval followed by a bad retention value reports the ca16
	 * text.
	 */
	public static final void set(IData input) {
		IDataMap map = new IDataMap(input);
		String record_location = map.getAsNonEmptyString("record.storage.location");
		String record_service_use_service_signature = map.getAsNonEmptyString("record.services.use.service.signature");
		String record_stubs_use_service_signature = map.getAsNonEmptyString("record.stubs.use.service.signature");
		String record_sample_interval_ms = map.getAsNonEmptyString("record.sample.interval.ms");
		String record_recordings_max = map.getAsNonEmptyString("record.recordings.max");
		String logger_level = map.getAsNonEmptyString("logger.level");
		String agent_logger_level = map.getAsNonEmptyString("agent.logger.level");
		String agent_logger_retention_days_s = map.getAsNonEmptyString("agent.logger.retention.days");
		String execute_coverage_enabled = map.getAsNonEmptyString("execute.coverage.enabled");
		map.getAsNonEmptyString("central.alias");
		String central_alias_in = map.getAsNonEmptyString("$alias");
		
		// Kept as strings because they go straight into the pipeline as $success and $message.
		String success = "true";
		String message = null;
		boolean dirty = false;
		
		// The location changes only when record_.ensureStorageDirectory accepts it. When a new
		// value is accepted, the test-run registry is reloaded so that it follows the new
		// location.
		if (record_location != null) {
			// validate that we can save at the specified location
			if (record_.ensureStorageDirectory(record_location)) {
				// success
				// now, check to see if this is different from the current recording location
				if (!properties.getProperty("record.storage.location").equals(record_location)) {
					logging.logMessage(config.class.getName(), Level.DEBUG, "record.storage.location changed: " + properties.getProperty("record.storage.location") + " -> " + record_location);
					properties.put("record.storage.location", record_location);
					dirty = true;
					// Called after the put so the reload sees the new record.storage.location.
					testrun.loadRegistry();
				}
			} else {
				success = "false";
				message = String.format(logging.getMessage("ca14"), record_location);
			}
		}
		if (record_service_use_service_signature != null) {
			// check to see if this is different
			if (!properties.getProperty("record.services.use.service.signature").equals(record_service_use_service_signature)) {
				logging.logMessage(config.class.getName(), Level.DEBUG, "record.services.use.service.signature changed: " + properties.getProperty("record.services.use.service.signature") + " -> " + record_service_use_service_signature);
				properties.put("record.services.use.service.signature", record_service_use_service_signature);
				dirty = true;
			}
		}
		
		if (record_stubs_use_service_signature != null) {
			// check to see if this is different
			if (!properties.getProperty("record.stubs.use.service.signature").equals(record_stubs_use_service_signature)) {
				logging.logMessage(config.class.getName(), Level.DEBUG, "record.stubs.use.service.signature changed: " + properties.getProperty("record.stubs.use.service.signature") + " -> " + record_stubs_use_service_signature);
				properties.put("record.stubs.use.service.signature", record_stubs_use_service_signature);
				dirty = true;
			}
		}
		
		if (record_sample_interval_ms != null) {
			// validate param is an integer
			try {
				// Parsed only to reject non-integers such as 2s. The original string is stored
				// rather than the parsed number, so 0050 is kept exactly as written.
				Integer.parseInt(record_sample_interval_ms);
				
				// check to see if this is different
				if (!properties.getProperty("record.sample.interval.ms").equals(record_sample_interval_ms)) {
					logging.logMessage(config.class.getName(), Level.DEBUG, "record.sample.interval.ms changed: " + properties.getProperty("record.sample.interval.ms") + " -> " + record_sample_interval_ms);
					properties.put("record.sample.interval.ms", record_sample_interval_ms);
					dirty = true;
				}
			} catch (NumberFormatException e) {
				success = "false";
				message = String.format(logging.getMessage("ca15"), record_sample_interval_ms);
			}
		}
		
		if (record_recordings_max != null) {
			// validate param is an integer
			try {
				Integer recordings_max = Integer.parseInt(record_recordings_max);
				
				// check to see if this is different
				if (!properties.getProperty("record.recordings.max").equals(record_recordings_max)) {
					logging.logMessage(config.class.getName(), Level.DEBUG, "record.recordings.max changed: " + properties.getProperty("record.recordings.max") + " -> " + record_recordings_max);
					properties.put("record.recordings.max", record_recordings_max);
					dirty = true;
					// Applies the new cap to testrun at once, just as loadProperties does at
					// startup.
					testrun.setMaxRuns(recordings_max.intValue());
				}
			} catch (NumberFormatException e) {
				success = "false";
				message = String.format(logging.getMessage("ca15"), record_recordings_max);
			}
		}
		
		if (logger_level != null) {
			// changeLevel decides whether the level is accepted. When it returns false the value
			// is dropped, and neither $success nor $message changes.
			if (logging.changeLevel("iw.test", logger_level)) {
				logging.logMessage(config.class.getName(), Level.DEBUG, "logger.level changed: " + properties.getProperty("logger.level") + " -> " + logger_level);
				properties.put("logger.level", logger_level);
				dirty = true;
			}
		}
		
		if (agent_logger_level != null) {
			if (logging.changeLevel("iw.test.agent", agent_logger_level)) {
				logging.logMessage(config.class.getName(), Level.DEBUG, "agent.logger.level changed: " + properties.getProperty("agent.logger.level") + " -> " + agent_logger_level);
				properties.put("agent.logger.level", agent_logger_level);
				dirty = true;
			}
		}
		
		if (agent_logger_retention_days_s != null) {
			// validate param is an integer
			int agent_logger_retention_days;
			try {
				agent_logger_retention_days = Integer.parseInt(agent_logger_retention_days_s);
				if (!properties.getProperty("agent.logger.retention.days").equals(agent_logger_retention_days_s)) {
					logging.logMessage(config.class.getName(), Level.DEBUG, "agent.logger.retention.days changed: " + properties.getProperty("agent.logger.retention.days") + " -> " + agent_logger_retention_days_s);
					properties.put("agent.logger.retention.days", agent_logger_retention_days_s);
					// Retention is pushed to logging before the save, so a later save failure
					// still leaves the live retention changed.
					logging.setMaxHistory(agent_logger_retention_days);
					dirty = true;
				}
			} catch (NumberFormatException e) {
				success = "false";
				message = String.format(logging.getMessage("ca16"), agent_logger_retention_days_s);
			}
		}
		
		// Only the exact strings true and false are considered. Any other value, including TRUE,
		// is ignored without a message.
		if ("true".equals(execute_coverage_enabled) || "false".equals(execute_coverage_enabled)) {
			if (!properties.getProperty("execute.coverage.enabled").equals(execute_coverage_enabled)) {
				// ensure that coverage is supported on this version
				try {
					// Uses the same class-presence probe as coverage. When the class is missing,
					// the setting stays unchanged and only the message is set.
					Class.forName("com.wm.lang.flow.FlowMapForEach");
					logging.logMessage(config.class.getName(), Level.DEBUG, "execute.coverage.enabled changed: " + properties.getProperty("execute.coverage.enabled") + " -> " + execute_coverage_enabled);
					properties.put("execute.coverage.enabled", execute_coverage_enabled);
					// Mirrors the flag into server Config, which is where coverage.status reads
					// it.
					Config.setProperty("iw.test.agent.config.coverage.enabled", execute_coverage_enabled);
					dirty = true;
				} catch (ClassNotFoundException e) {
					message = "Code coverage not supported: IS version too old";
				}
			}
		}
		
		// save if we changed anything
		if (dirty && !saveConfigFile()) {
			success = "false";
			message = "Configuration could not be saved to config/iw-test-agent.cnf";
		}
		
		// map success and message for output
		map.put("$success", success);
		// A success text is chosen only if no step set a message: ca12 by default, or ca13 with
		// the alias when $alias was given and does not contain local.
		if (message == null) {
			message = String.format(logging.getMessage("ca12"));
			if ((central_alias_in != null) && (!central_alias_in.contains("local"))) {
				message = String.format(logging.getMessage("ca13"), central_alias_in);
			}
		}
		map.put("$message", message);
	}
	
	/**
	 * Builds the outgoing record from the IwTestAgent package version, the optional alias
	 * validation result, the server's remote aliases, and a host record with server, port and
	 * protocol. A failure to list aliases is put under error instead of being thrown; the other
	 * steps have no such guard.
	 */
	private static final IData buildCentralData(String central_alias, String central_instance_key) {
		IDataMap map = new IDataMap();		
		String endpoint;
		
		// send agent version
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage("IwTestAgent");
		map.put("agent.version", pkg.getProperty("version"));
		
		// send validation message for central.alias (if we have one)
		if (central_alias != null) {
			String message;
			// validateCentralAlias returns null for a usable alias, so null maps to valid true and
			// any text becomes the message.
			if ((message = validateCentralAlias(central_alias, central_instance_key)) == null)  {
				map.put("central.alias.valid", "true");
			} else {
				map.put("central.alias.valid", "false");
				map.put("central.alias.message", message);
			}
		}

		// get the server aliases
		try {
			IDataMap pmap = new IDataMap(Service.doInvoke(NSName.create("wm.server.remote:getServerAliases"), IDataFactory.create()));
			String[] aliases = pmap.getAsStringArray("servers");
			ArrayList<String> aliasList = new ArrayList<String>();
			
			// send only those aliases that DONT have "local" in them
			for (String alias : aliases) {
				// Aliases that contain local anywhere, e.g. localhost, are left out of
				// system.aliases.
				if (alias.indexOf("local") >= 0) continue;
				aliasList.add(alias);
			}
			
			map.put("system.aliases", aliasList.toArray(new String[aliasList.size()]));
		} catch (Exception e) {
			map.put("error", e.getMessage());
		}
		
		// find out primary endpoint
		IDataMap pmap = new IDataMap();
        // The listener value is split on @, e.g. HTTPSListener@5543 gives protocol https and port
        // 5543.
        endpoint = System.getProperty("watt.net.primaryListener");
        String protocol = (endpoint.startsWith("HTTPS")) ? "https" : "http";
        String[] parts = endpoint.split("@");
        // The server name comes from the OS hostname command, not from the listener value.
        String server = getHostname();
        String port = parts[1];
        
        pmap.put("server", server);
        pmap.put("port", port);
        pmap.put("protocol", protocol);
        
        map.put("host", pmap.getIData());
        
		return map.getIData();
	}
	
	/**
	 * Runs the hostname command and returns its first output line. Returns unknown if the command
	 * cannot be run or read; a command with no output gives null.
	 */
	private static String getHostname() {
		String hostname = "unknown";
		try {
	        Runtime runtime = Runtime.getRuntime();
	        Process process = runtime.exec("hostname");
	        BufferedReader in = null;
	        
	        // Waits for the process to exit before reading its output.
	        process.waitFor();
	        in = new BufferedReader(new InputStreamReader( process.getInputStream()));
	        String s = in.readLine();
	        hostname = s;
	        in.close();
		} catch (Exception e) {
			logging.logMessage(config.class.getName(), Level.ERROR, "Could not establish hostname: " + e.getClass().getName() + ": " + e.getMessage());
		}
		
		return hostname;
	}
	
	/**
	 * Returns null when the alias is usable and message text otherwise. A null or empty alias
	 * means the local server, which is usable only if the IwTest package is installed and enabled.
	 * Any other alias is checked by remotely invoking iw.test.admin:info on it.
	 */
	public static String validateCentralAlias(String central_alias, String central_instance_key) {
		String message = null;
		
		// validate them by contacting iw.test.admin:info on remote server
		if (central_alias == null || "".equals(central_alias)) {
			// local - always valid. still need to make sure it's enabled
			com.wm.app.b2b.server.Package pkg = PackageManager.getPackage("IwTest");
			if (pkg == null) {
				// not installed
				message = logging.getMessage("ca6");
			} else if (!pkg.isEnabled()) {
				message = logging.getMessage("ca7");
			}
		} else {
			// remote invocation - validate by calling iw.test.admin:info on the central node
			IDataMap imap = new IDataMap();
			imap.put("$alias", central_alias);
			imap.put("$service", "iw.test.admin:info");
			imap.put("$scope", "GLOBAL");
		try {
				IData out = Service.doInvoke(NSName.create("pub.remote:invoke"), imap.getIData());
				IDataMap omap = new IDataMap(out);
				out = omap.getAsIData("product");
				if (out != null) {
					IDataMap pmap = new IDataMap(out);
					String product_instance_key = pmap.getAsNonEmptyString("instance-key");
					
					logging.logMessage(config.class.getName(), Level.DEBUG, "Comparing instance keys: requested key: " + central_instance_key + "; key of central.alias '" + central_alias + "': " + product_instance_key);
					
					// A mismatch is reported only when both keys are present. A missing product
					// record or missing key counts as valid.
					if ((central_instance_key != null) && (product_instance_key != null) && (!central_instance_key.equals(product_instance_key))) {
						// the requested instance key does not match the key reported by the central alias
						message = String.format(logging.getMessage("ca11"), central_alias);
					}
				}
			} catch (Exception e) {
				// The UnknownServiceException error type means the remote side answered but lacks
				// the service, which gives ca9. Every other failure, including connection errors,
				// gives ca8 with the exception text and class.
				if ((e instanceof ServiceException) && "com.wm.app.b2b.server.UnknownServiceException".equals(((ServiceException)e).getErrorType())) {
					// we connected but could not find the requested service on the central instance
					message = String.format(logging.getMessage("ca9"), central_alias);
				} else {
					message = String.format(logging.getMessage("ca8"), central_alias, e.getMessage() + ": " + e.getClass().getName());
				}
				logging.logMessage(config.class.getName(), Level.ERROR, "Error when calling iw.test.admin:info: " + e.getMessage() + ": " + e.getClass().getName());
			}
		}
		
		return message;
	}
	
	/**
	 * Writes the shared table to config/iw-test-agent.cnf, relative to the working directory.
	 * Returns false on an I/O error so that set can report the failure.
	 */
	private static boolean saveConfigFile() {
		FileOutputStream os = null;
		
		try {
			// make these properties not-persisted in config file
			properties.remove("central.alias");
			properties.remove("logger.retention.days");
			
			os = new FileOutputStream("config/iw-test-agent.cnf");
			// Properties.store writes its second argument as a header comment line in the file.
			properties.store(os, "utf-8");
			os.close();
			
			// log all properties written to file to server log
			Set<String> s = properties.stringPropertyNames();
			for (String prop : s) {
				logging.logMessage(config.class.getName(), Level.DEBUG, String.format(logging.getMessage("ca2"), prop, properties.getProperty(prop)));
			}
			logging.logMessage(config.class.getName(), Level.INFO, String.format(logging.getMessage("ca3")));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the stream here in case an exception was thrown before the close above.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Reloads defaults and the file only when the table is empty, as after a class initialization
	 * that failed before putting anything.
	 */
	public static Properties getProperties() {
		if (properties.size() == 0) {
			loadProperties();
		}
		return properties;
	}
	
	/**
	 * Loads in a fixed order: defaults first, then each key from the config file overrides them.
	 * Logger levels and retention are applied to logging only when the file value differs from the
	 * current one, so unchanged values cause no reconfiguration.
	 */
	private static void loadProperties() {
		// first, set the defaults
		properties.put("record.sample.interval.ms", "2000");
		properties.put("record.recordings.max", "1000");
		properties.put("record.storage.location", "pipeline");
		properties.put("record.services.use.service.signature", "true");
		properties.put("record.stubs.use.service.signature", "true");
		properties.put("execute.coverage.enabled", "false");
		// These defaults are read from the live logging setup, so they reflect what is currently
		// in effect.
		properties.put("agent.logger.retention.days", logging.getMaxHistory());
		properties.put("logger.level", logging.getLoggerLevel("iw.test"));
		properties.put("agent.logger.level", logging.getLoggerLevel("iw.test.agent"));
		
		// second, try to load the config file from file system
		File f = new File("config/iw-test-agent.cnf");
		if (f.exists()) {
			Properties cprops = new Properties();
			FileInputStream fis;
			String tmp;
			try {
				fis = new FileInputStream(f);
				try {
					cprops.load(fis);
				} finally {
					fis.close();
				}
				
				// now copy all properties from the config file to our properties, overriding what we already have
				// this way we have defaults loaded first, then overriding properties are loaded
				Set s = cprops.stringPropertyNames();
				for (Object o : s) {
					String key = (String)o;
					// skip over logger.retention.days: apply it and store it under agent.logger.retention.days instead
					if (key.equals("logger.retention.days")) {
						logging.setMaxHistory(Integer.parseInt(cprops.getProperty("logger.retention.days")));
						properties.put("agent.logger.retention.days", cprops.getProperty("logger.retention.days"));
						continue;
					}
					if (key.equals("logger.level")) {
						if (!cprops.getProperty("logger.level").equals(properties.getProperty("logger.level"))) {
							logging.setLoggerLevel("iw.test", cprops.getProperty("logger.level"));
						}
					}
					if (key.equals("agent.logger.level")) {
						if (!cprops.getProperty("agent.logger.level").equals(properties.getProperty("agent.logger.level"))) {
							logging.setLoggerLevel("iw.test.agent", cprops.getProperty("agent.logger.level"));
						}
					}
					if (key.equals("agent.logger.retention.days")) {
						if (!(tmp = cprops.getProperty("agent.logger.retention.days")).equals(properties.getProperty("agent.logger.retention.days"))) {
							logging.setMaxHistory(Integer.parseInt(tmp));
						}
					}
					properties.put(key, cprops.getProperty(key));
				}
				logging.logMessage(config.class.getName(), Level.DEBUG, String.format(logging.getMessage("ca4")));
			} catch (Exception e) {
				logging.logMessage(config.class.getName(), Level.ERROR, String.format(logging.getMessage("ca5"), e.getMessage()));
			}
		} else {
			logging.logMessage(config.class.getName(), Level.INFO, String.format(logging.getMessage("ca1")));
		}
		
		// Runs whether or not the file existed, so server Config always carries the resulting
		// coverage flag.
		Config.setProperty("iw.test.agent.config.coverage.enabled", properties.getProperty("execute.coverage.enabled"));
		
		// update the max runs from the loaded configuration
		testrun.setMaxRuns(Integer.parseInt(properties.getProperty("record.recordings.max")));
	}
}
