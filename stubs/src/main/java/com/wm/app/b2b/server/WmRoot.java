// Stand-in for the webMethods Integration Server's WmRoot package: the built-in services the agent calls.
// Remote server aliases are settings "watt.server.alias.<alias>=<base url>" (config/server.cnf); "local" is this server.
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class WmRoot
{
	private static final String ALIAS = "watt.server.alias.";

	static void register() throws ReflectiveOperationException
	{
		Package root = PackageManager.getPackage("WmRoot");
		if (root == null) {
			Values manifest = new Values();
			manifest.put("system_package", "yes");
			root = Server.addPackage("WmRoot", manifest);
		}
		String[][] services = { { "wm.server.remote:getServerAliases", "getServerAliases" }, { "pub.remote:invoke", "invoke" }, { "wm.server:disconnect", "disconnect" } };
		for (String[] service : services) {
			Server.addService(root, new JavaService(root, NSName.create(service[0]), WmRoot.class.getMethod(service[1], IData.class)));
		}
	}

	// wm.server.remote:getServerAliases: "servers", the aliases this server knows.
	public static void getServerAliases(IData pipeline)
	{
		List<String> aliases = new ArrayList<String>();
		aliases.add("local");
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(ALIAS)) {
				aliases.add(key.substring(ALIAS.length()));
			}
		}
		new IDataMap(pipeline).put("servers", aliases.toArray(new String[aliases.size()]));
	}

	// wm.server:disconnect: ends the caller's session.
	public static void disconnect(IData pipeline)
	{
		Server.endSession(InvokeState.getCurrentSession(), "Session End Event");
	}

	// pub.remote:invoke: runs $service on the server $alias names with the rest of the pipeline, as the current user.
	public static void invoke(IData pipeline) throws Exception
	{
		IDataMap map = new IDataMap(pipeline);
		String alias = (String) map.remove("$alias");
		String service = (String) map.remove("$service");
		// $scope is dropped without use in this stub, while the real pub.remote:invoke uses it to
		// name the remote session that calls can share.
		map.remove("$scope");
		String base = "local".equals(alias) ? "http://localhost:" + Server.getPort() : System.getProperty(ALIAS + alias);
		if (base == null) {
			throw new com.wm.app.b2b.client.ServiceException("Unknown remote server alias: " + alias, ServiceException.class.getName());
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/invoke/" + service.replace(':', '/')).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		User user = InvokeState.getCurrentUser();
		String name = user == null ? "Default" : user.getName();
		// The caller's user name goes with an empty password, whereas the real service logs in to
		// the remote server with the user and password stored for the alias.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((name + ":").getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = connection.getOutputStream()) {
			new IDataJSONCoder().encode(out, pipeline);
		}
		int code = connection.getResponseCode();
		IData result;
		try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
			result = new IDataJSONCoder().decode(in);
		}
		if (code != 200) {
			IDataMap error = new IDataMap(result);
			throw new com.wm.app.b2b.client.ServiceException(error.getAsString("$error"), error.getAsString("$errorType"));
		}
		IDataUtil.merge(result, pipeline);
	}
}
