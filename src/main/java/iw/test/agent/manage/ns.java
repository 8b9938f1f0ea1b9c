package iw.test.agent.manage;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSDependencyManager$NSFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

import service.test.agent.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Set;

/**
 * Static namespace services.
 *
 */
public final class ns
{

  /**
   * Returns a list of flow services that reference the service specified by the <code>service-name</code> input
   * field in the given pipeline.
   *
   * <br><br><b>Input Parameters</b> <br>
   *
   * <table border="1" cellspacing="0" cellpadding="6">
   * <tr> <th>Field</th> <th>Description</th> </tr>
   * <tr valign="top">
   * <td>service-name</td>
   * <td>The namespace name of the flow service to search for referencing flow services.</td>
   * </tr>
   * <br>
   * </table>
   *
   * <br><br><b>Output Parameters</b> <br>
   *
   * <table border="1" cellspacing="0" cellpadding="6">
   * <tr> <th>Field</th> <th>Description</th> </tr>
   * <tr valign="top">
   * <td>references</td>
   * <td>An array of referencing flow services.</td>
   * </tr>
   * <tr valign="top">
   * <td>filtered-references</td>
   * <td>An array of referencing flow services, excluding specification services.</td>
   * </tr>
   * </table>
   *
   * <br>
   *
   * @param pipeline A reference to the calling pipeline or {@link IDataMap}.
   */
  public static final void getReferencedServices(IData pipeline) 
  {
    // init
    IDataMap pipe = new IDataMap(pipeline);

    // input fields
    String servicename = pipe.getAsNonEmptyString("service-name");

    // retrieve referencing services
    DependencyManager dependencyManager = NSDependencyManager.current();
    NSDependencyManager$NSFilter filter = NSDependencyManager$NSFilter.create();
    IData references = dependencyManager.getReferenced(NSName.create(servicename), filter);
    // getReferenced can return null; an empty IData keeps the lookup below working, and both
    // helpers turn a null reference array into an empty array.
    if (references == null)
    {
      references = IDataFactory.create();
    }

    // retrieve referencing services map
    IDataMap referencesMap = new IDataMap(references);
    IData[] referenceArray = referencesMap.getAsIDataArray("reference");

    // distinct references
    pipe.put("references", uniqueReferences(referenceArray));
    // Keeps the nested reference tree but drops non-service nodes and specification services at
    // every level.
    pipe.put("filtered-references", filterServices(referenceArray));
  }

  /**
   * Lists all enabled packages excluding system packages and packages whose name starts with <code>IwTest</code>.
   *
   * <br><br><b>Output Parameters</b> <br>
   *
   * <table border="1" cellspacing="0" cellpadding="6"> <tr>
   * <th>Field</th>
   * <th>Description</th>
   * </tr>
   * <tr valign="top">
   * <td>packages</td>
   * <td>Array of packages, sorted by name, in the following format
   * <ul>
   * <li><code>name: </code>Name of the package instance</li>
   * <li><code>enabled: </code>Whether the package is enabled</li>
   * <li><code>system-package: </code>Whether the package is a system package</li>
   * </ul>
   * </tr>
   * </table>
   * <br>
   *
   * @param pipeline A reference to the calling pipeline or {@link IDataMap}.
   */
  public static final void listPackages(IData pipeline) 
  {
    // init objects
    IDataMap input = new IDataMap(pipeline);

    // retrieve packages
    IData[] packageNames = getPackages();

    // output fields
    input.put("packages", packageNames);
  }

  /**
   * Lists server services containing the <code>serviceNamePart</code> on service namespace names.
   *
   * <br><br><b>Input Parameters</b> <br>
   *
   * <table border="1" cellspacing="0" cellpadding="6">
   * <tr> <th>Field</th> <th>Description</th> </tr>
   * <tr valign="top">
   * <td>serviceNamePart</td>
   * <td>Case insensitive string that must be present in the namespace name of matching services (optional).</td> </tr>
   * <tr valign="top">
   * <td>package</td>
   * <td>Package name containing any matching services (optional).</td>
   * </tr>
   * <br>
   * </table>
   *
   * <br><br><b>Output Parameters</b> <br>
   *
   * <table border="1" cellspacing="0" cellpadding="6"> <tr>
   * <th>Field</th>
   * <th>Description</th>
   * </tr>
   * <tr valign="top">
   * <td>services</td>
   * <td>Array of namespace node instances.</td>
   * </tr>
   * </table>
   * <br>
   *
   * @param pipeline A reference to the calling pipeline or {@link IDataMap}.
   */
  public static final void listServices(IData pipeline) 
  {
    // init objects
    IDataMap input = new IDataMap(pipeline);

    // input
    String namePart = input.getAsNonEmptyString("serviceNamePart");
    // Matched exactly and case-sensitively against each node's package field, unlike the name
    // part.
    String pkgName = input.getAsNonEmptyString("package");

    // retrieve services
    IData[] services = searchServices(namePart, pkgName);

    // output
    input.put("services", services);
  }

  /**
   * Recursive over each entry's "reference" array; a null input yields an empty array, never null.
   */
  private static IData[] filterServices(IData[] services)
  {
    if (services == null)
    {
      return new IData[0];
    }

    ArrayList<IData> newList = new ArrayList<IData>();
    for (IData service : services)
    {
      // get ns type
      IDataMap map = new IDataMap(service);
      String name = map.getAsNonEmptyString("name");
      NSType type = (NSType)map.get("type");

      // only process NSServiceType instances
      if (type instanceof NSServiceType)
      {
        // separate the namespace name into folder and service names; if the
        // service name does not have a slash in it, then use "unknown" as the
        // folder name
        String[] atoms = name.split("/");
        // "a/b" gives service b in folder a; "b" with no slash gives service b in folder
        // "unknown"; segments after the second are ignored.
        String shortName = atoms.length > 1 ? atoms[1] : atoms[0];
        String folderName = atoms.length > 1 ? atoms[0] : "unknown";

        // do not include specification services
        NSServiceType serviceType = (NSServiceType)type;
        if (!serviceType.isSpecService())
        {
          IDataMap svcmap = new IDataMap();
          svcmap.put("service", shortName);
          svcmap.put("package", folderName);
          svcmap.put("type", type.toString());
          svcmap.put("disabled", map.getAsBoolean("isFlowServiceDisabled"));

          // check for any references and filter them
          IData[] references = map.getAsIDataArray("reference");
          if (references != null)
          {
            IData[] refSet = filterServices(references);
            // Only non-empty nested lists are stored, so a service without surviving references
            // has no "references" key at all.
            if (refSet != null && refSet.length > 0)
            {
              svcmap.put("references", refSet);
            }
          }

          // add the service node to the list
          newList.add(svcmap.getIData());
        }
      }
      // Runs for every entry, including skipped ones, and dereferences the type, so every entry
      // must carry a type.
      logging.logMessage("iw.test.agent.ns", Level.TRACE, "[ns-filter] " + name + "; type: " + type.getClass().getName() + "; value: " + type.toString());
    }

    return newList.toArray(new IData[newList.size()]);
  }

  /**
   * Flattens the reference tree depth-first; the output order follows the map's key order, not the
   * input order.
   */
  private static IData[] uniqueReferences(IData[] services)
  {
    IDataMap data = new IDataMap();
    if (services != null)
    {
      for (int i = 0; i < services.length; i++)
      {
        addReferences(data, services[i]);
      }
    }

    // build a new array of services
    IData[] refs = new IData[data.size()];
    int i = 0;
    Set keys = data.keySet();
    for (Object k : keys)
    {
      String key = k.toString();
      IData service = (IData)data.get(key);
      refs[i++] = service;
    }

    return refs;
  }

  @SuppressWarnings("rawtypes")
  private static void addReferences(IDataMap data, IData service)
  {
    int i;

    // get ns type
    IDataMap map = new IDataMap(service);
    Object tmp = map.get("type");

    // only process NSServiceType instances
    if (tmp instanceof NSServiceType)
    {
      // separate the namespace name into folder and service names; if the
      // service name does not have a slash in it, then use "unknown" as the
      // folder name
      String nam = map.getAsNonEmptyString("name");
      String[] atoms = nam.split("/");
      String shortName = atoms.length > 1 ? atoms[1] : atoms[0];
      String folderName = atoms.length > 1 ? atoms[0] : "unknown";

      // add service to hash
      if (!data.containsKey(shortName))
      {
        // this IData is a copy of the key elements of the namespace IData passed in
        IDataMap sv = new IDataMap();
        sv.put("name", shortName);
        sv.put("package", folderName);
        sv.put("type", map.get("type").toString());

        // add the service to the referencing services hash table
        data.put(shortName, sv.getIData());

        IData[] references = map.getAsIDataArray("reference");
        if (references != null)
        {
          for (i = 0; i < references.length; i++)
          {
            addReferences(data, references[i]);
          }
        }
      }
    }
  }

  /**
   * Keeps only enabled, non-system packages not starting with IwTest, so "enabled" is always
   * "true" and "system-package" always "false" in the output.
   */
  private static IData[] getPackages() 
  {
    // get list of packages
    com.wm.app.b2b.server.Package[] packages = PackageManager.getAllPackages();
    IDataMap map = new IDataMap();
    for (com.wm.app.b2b.server.Package pkg : packages)
    {
      IDataMap output = new IDataMap();
      if (pkg.isEnabled())
      {
        if (!pkg.getManifest().isSystemPkg())
        {
          if (!pkg.getName().startsWith("IwTest"))
          {
            output.put("name", pkg.getName());
            output.put("enabled", String.valueOf(pkg.isEnabled()));
            output.put("system-package", String.valueOf(pkg.getManifest().isSystemPkg()));

            // add to map
            map.put(pkg.getName(), output);
          }
        }
      }
    }

    // The array is sized from the map, so the cursor walk fills every slot exactly once.
    IData[] names = new IData[map.size()];
    {
      int i = 0;
      IData data = map.getIData();
      IDataCursor cursor = data.getCursor();
      if (cursor.first())
      {
        Object obj = cursor.getValue();
        names[i++] = (IData)obj;
        while (cursor.next())
        {
          obj = cursor.getValue();
          names[i++] = (IData)obj;
        }
      }
      cursor.destroy();
    }

    // sort the packages by name and return
    Arrays.sort(names, new PackageInfoComparator());

    // Sorted by name before returning; the map's own order is not relied on.
    return names;
  }

  private static IData[] searchServices(String namePart, String qualifiedName) 
  {
    // Without a package, at least two characters of name are required, e.g. "a" alone yields an
    // empty array; with a package any name part, or none, is accepted.
    if ((namePart == null || namePart.length() < 2) && qualifiedName == null)
    {
      // either a valid package name  or namespace name substring is required
      return new IData[0];
    }

    // get all the services registered with the server
    IData[] services = Namespace.current().getNodeList(NSService.TYPE);
    IDataMap serviceMap = new IDataMap();
    for (IData service : services)
    {
      IDataMap map = new IDataMap(service);
      String nsname = map.getAsNonEmptyString("nsname");
      String folder = map.getAsNonEmptyString("package");

      // if there is no filter for the package, check services in all packages for the name part.
      // if name is blank, only return services in package; otherwise return services that match partial name and package.
      if ((qualifiedName == null && nsname.toLowerCase().contains(namePart.toLowerCase())) || 
          (folder.equals(qualifiedName) && (namePart == null || nsname.toLowerCase().contains(namePart.toLowerCase()))))
      {
        // Keyed by nsname, so a later node with the same name replaces an earlier one, including
        // from the WmRoot pass below.
        serviceMap.put(nsname, service);
      }
    }

    // also add the services loaded by the WmRoot package
    String wmRoot = new String("WmRoot");
    // WmRoot's loaded services are added only with no package filter or with WmRoot itself as the
    // filter.
    if (qualifiedName == null || "".equals(qualifiedName) || wmRoot.equals(qualifiedName))
    {
      com.wm.app.b2b.server.Package root = PackageManager.getPackage(wmRoot);
      for (Enumeration e = root.getState().getLoaded(); e.hasMoreElements();)
      {
        String nsname = (String)e.nextElement();

        // with WmRoot as the package filter return all of its services; otherwise only those that match the partial name
        if (wmRoot.equals(qualifiedName) || nsname.toLowerCase().contains(namePart.toLowerCase()))
        {
          // These entries are built here rather than taken from the namespace, so svcType and
          // svcSubType are fixed values.
          IDataMap map = new IDataMap();
          map.put("nsname", nsname);
          map.put("package", wmRoot);
          map.put("nodeType", "service");
          map.put("svcType", "java");
          map.put("svcSubType", "unknown");

          serviceMap.put(nsname, map.getIData());
        }
      }
    }

    // convert services map to idata array and return to caller
    IData[] listServices = new IData[serviceMap.size()];
    {
      // The result follows the map's cursor order and is not sorted, unlike getPackages.
      int i = 0;
      IData data = serviceMap.getIData();
      IDataCursor cursor = data.getCursor();
      if (cursor.first())
      {
        Object obj = cursor.getValue();
        listServices[i++] = (IData)obj;
        while (cursor.next())
        {
          obj = cursor.getValue();
          listServices[i++] = (IData)obj;
        }
      }
      cursor.destroy();
    }

    return listServices;
  }
}
