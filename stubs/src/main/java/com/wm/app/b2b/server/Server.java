// Stand-in for the webMethods Integration Server itself. Started with the IS home as working directory:
//   java -cp "stubs/target/is-stubs.jar:packages/IwTestAgent/code/classes:packages/IwTestAgent/code/jars/*" com.wm.app.b2b.server.Server
// It reads config/server.cnf (settings, overridden by -D system properties), loads every package under
// packages/ (manifest.v3; the Java services of code/classes as <class>:<method>, code/jars being libraries; flow services
// and document types from the definition files under ns/), serves /invoke/<folder>/<service> over HTTP
// (HttpListener) and runs the packages' startup services; at stop it runs their shutdown services.
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SessionEvent;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class Server
{
	private static final List<String> WRAPPERS = Arrays.asList(null, "java.lang.Boolean", "java.lang.Byte", null, "java.lang.Double",
		"java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.Short", null, null, "java.math.BigDecimal", "java.math.BigInteger");

	static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private static HttpListener listener;

	public static String getProcessId()
	{
		return String.valueOf(ProcessHandle.current().pid());
	}

	public static void main(String[] args) throws Exception
	{
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(Server::stop));
		Thread.currentThread().join();
	}

	public static synchronized void start() throws IOException
	{
		File settings = new File("config/server.cnf");
		if (settings.exists()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(settings)) {
				properties.load(in);
			}
			properties.forEach((key, value) -> System.getProperties().putIfAbsent(key, value));
		}
		new File("logs").mkdirs();
		new File("config").mkdirs();
		File[] dirs = new File("packages").listFiles(File::isDirectory);
		Arrays.sort(dirs);
		for (File dir : dirs) {
			loadPackage(dir);
		}
		try {
			WmRoot.register();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		listener = new HttpListener(Integer.parseInt(System.getProperty("watt.server.port", "5555")));
		System.setProperty("watt.net.primaryListener", "HTTPListener@" + listener.getPort());
		runServices("startup_services");
		JournalLogger.log(4, 0, 0, "Integration Server stand-in listening on port " + listener.getPort());
	}

	public static synchronized void stop()
	{
		if (listener != null) {
			runServices("shutdown_services");
			listener.close();
			listener = null;
		}
	}

	public static int getPort()
	{
		return listener.getPort();
	}

	private static void runServices(String kind)
	{
		Session system = new Session("system", new User("Administrator"));
		for (Package pkg : PackageManager.getAllPackages()) {
			for (String service : pkg.isEnabled() ? pkg.getManifest().getServices(kind) : new String[0]) {
				InvokeState.begin(system, null, IDataFactory.create());
				try {
					Service.doInvoke(NSName.create(service), IDataFactory.create());
				} catch (Exception e) {
					JournalLogger.log(1, 0, 0, "Service " + service + " of package " + pkg.getName() + " failed: " + e);
				}
			}
		}
	}

	static Session newSession(User user)
	{
		Session session = new Session(com.wm.util.text.UUID.generate().replace("-", ""), user);
		sessions.put(session.getSessionID(), session);
		return session;
	}

	static void endSession(Session session, String eventType)
	{
		if (sessions.remove(session.getSessionID()) != null) {
			EventManager.fire(eventType, new SessionEvent(session));
		}
	}

	static Package addPackage(String name, Values manifest)
	{
		Package pkg = new Package(name, new Manifest(manifest));
		PackageManager.add(pkg);
		return pkg;
	}

	static void addService(Package pkg, BaseService service)
	{
		Namespace.current().putNode(service);
		pkg.addLoaded(service.getNSName().getFullName());
	}

	private static void loadPackage(File dir) throws IOException
	{
		File manifestFile = new File(dir, "manifest.v3");
		Values manifest = new Values();
		if (manifestFile.exists()) {
			IDataUtil.merge(new IDataXMLCoder().readFromFile(manifestFile), manifest);
		}
		Package pkg = addPackage(dir.getName(), manifest);
		if (!pkg.isEnabled()) {
			return;
		}
		List<String> classes = new ArrayList<String>();
		Path classDir = new File(dir, "code/classes").toPath();
		if (Files.isDirectory(classDir)) {
			try (Stream<Path> files = Files.walk(classDir)) {
				files.map(file -> classDir.relativize(file).toString()).forEach(classes::add);
			}
		}
		for (String file : classes) {
			if (file.endsWith(".class") && !file.contains("$")) {
				registerJavaServices(pkg, file.substring(0, file.length() - 6).replace(File.separatorChar, '.').replace('/', '.'));
			}
		}
		Path nsDir = new File(dir, "ns").toPath();
		if (Files.isDirectory(nsDir)) {
			try (Stream<Path> files = Files.walk(nsDir)) {
				for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml")).sorted()::iterator) {
					loadNode(pkg, new IDataMap(new IDataXMLCoder().readFromFile(file.toFile())));
				}
			}
		}
	}

	// A Java service is a public static void method(IData) of a public class, named <class>:<method>.
	private static void registerJavaServices(Package pkg, String className)
	{
		try {
			Class<?> c = Class.forName(className, false, Server.class.getClassLoader());
			if (!Modifier.isPublic(c.getModifiers())) {
				return;
			}
			// This stub scans each public top-level class and makes every matching method a
			// service, whereas the real server registers a Java service only where the package's
			// ns folder defines one.
			for (Method m : c.getDeclaredMethods()) {
				if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
						&& Arrays.equals(m.getParameterTypes(), new Class<?>[] { IData.class })) {
					addService(pkg, new JavaService(pkg, NSName.create(className + ":" + m.getName()), m));
				}
			}
		} catch (ClassNotFoundException | LinkageError e) {
			JournalLogger.log(1, 0, 0, "Cannot load class " + className + " of package " + pkg.getName() + ": " + e);
		}
	}

	// A definition file holds one node: name, kind (flow or record), comment, and a flow's signature and
	// flow, or a document type's fields.
	private static void loadNode(Package pkg, IDataMap def)
	{
		NSName name = NSName.create(def.getAsString("name"));
		NSNode node;
		if ("record".equals(def.getAsString("kind"))) {
			NSRecord record = new NSRecord(pkg, name, name.getNodeName(), NSField.FIELD_RECORD);
			addFields(pkg, record, def.getAsIDataArray("fields"));
			node = record;
		} else {
			IDataMap signature = new IDataMap(def.getAsIData("signature"));
			NSSignature sig = new NSSignature(record(pkg, signature.getAsIDataArray("input")), record(pkg, signature.getAsIDataArray("output")));
			FlowSvcImpl flow = new FlowSvcImpl(pkg, name, sig, FlowRoot.create(name.getFullName(), def.getAsIData("flow")));
			pkg.addLoaded(name.getFullName());
			node = flow;
		}
		node.setComment(def.getAsString("comment"));
		Namespace.current().putNode(node);
	}

	private static NSRecord record(Package pkg, IData[] fields)
	{
		NSRecord record = new NSRecord(pkg);
		addFields(pkg, record, fields);
		return record;
	}

	// A field: name, type (string, record, object, recref), dim, optional, nillable, comment, options,
	// fields (a record's), ref (a recref's document type) and wrapper (an object's Java class).
	private static void addFields(Package pkg, NSRecord record, IData[] fields)
	{
		for (IData data : fields == null ? new IData[0] : fields) {
			IDataMap def = new IDataMap(data);
			String name = def.getAsString("name");
			String type = def.getAsString("type", "string");
			NSField field;
			if ("record".equals(type)) {
				field = new NSRecord(pkg, null, name, NSField.FIELD_RECORD);
				addFields(pkg, (NSRecord) field, def.getAsIDataArray("fields"));
			} else if ("recref".equals(type)) {
				field = new NSRecordRef(pkg, name, NSName.create(def.getAsString("ref")));
			} else if ("object".equals(type)) {
				field = new NSField(pkg, null, name, NSField.FIELD_OBJECT);
				field.setJavaWrapperType(Math.max(WRAPPERS.indexOf(def.getAsString("wrapper")), 0));
			} else {
				field = new NSField(pkg, null, name, NSField.FIELD_STRING);
				field.setStringOptions(def.getAsStringArray("options"));
			}
			field.setDimensions(def.getAsInteger("dim", 0));
			field.setOptional(def.getAsBoolean("optional", false));
			field.setNillable(def.getAsBoolean("nillable", false));
			field.setComment(def.getAsString("comment"));
			record.addField(field);
		}
	}
}
