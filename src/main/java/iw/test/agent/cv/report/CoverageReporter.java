/*
 * Builds a report tree from the server's namespace: a container root, one node per requested
 * enabled package, the package's services sorted by name, and each flow service expanded into its
 * steps. It then walks every recorded root of the current session in pre-order. For each recorded
 * step it adds an execution to the matching report node, to the node of a service that an INVOKE
 * or MAPINVOKE step called, and to the package owning the executed service. The tree is finally
 * converted with the inherited toIData and stored as "coverage-info" in the pipeline.
 */
package iw.test.agent.cv.report;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import iw.test.agent.coverage.stats.Instruction;
import iw.test.agent.coverage.stats.InstructionFactory;
import iw.test.agent.coverage.stats.StatsLookup;
import iw.test.agent.coverage.stats.TraceNode;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public final class CoverageReporter extends CoverageService {

    /**
     * Builds the coverage tree of the requested packages (optionally limited to the given services),
     * counts the executions recorded for the current session and puts the result under
     * "coverage-info" in the given pipeline.
     */
    public final void reportCoverage(
            IData pipeline,
            String[] Packages,
            String[] Services) {
        putSessionInfo(session);
        IDataMap pipelineMap = new IDataMap(pipeline);
        // With no package names, the key still gets set, to an empty IData.
        if (Packages != null && Packages.length > 0) {

            List<String> requestedPackages = Arrays.asList(Packages);

            TraceNode containerRoot = new TraceNode(Instruction.createContainer());
            containerRoot.setElementClass(Instruction.class);
            Package[] allPackages = PackageManager.getAllPackages();
            for (int i = 0; i < allPackages.length; i++) {
                Instruction packageRecord = new Instruction();
                packageRecord.instructionId = -2;
                //add the package name and version and system to the record
                packageRecord.flowType = "package";
                packageRecord.packageName = allPackages[i].getName();
                packageRecord.packageVersion = allPackages[i].getVersion();
                // Stored as the text "true" or "false", so it lines up with the Boolean.toString
                // comparison in PackageMatcher.
                packageRecord.systemPackage = isSystemPackage(allPackages[i]) ? "true" : "false";
                //only enabled packages that were requested are added
                if (!allPackages[i].isEnabled() || !requestedPackages.contains(allPackages[i].getName()))
                    continue;
                //add the package under the root
                containerRoot.addChild(packageRecord);

                Vector snodes = Namespace.current().getServiceNodes(allPackages[i]);

                // keep only the requested services if any are supplied
                if (Services != null && Services.length > 0) {
                    Vector filteredNodesVector = new Vector();
                    for (Object serviceNode : snodes) {
                        // Exact match on the NSName value. Services not listed are dropped, and
                        // listed names that are absent from the package are ignored.
                        for (int j = 0; j < Services.length; j++) {
                            if (((NSService) serviceNode).getNSName().getValue().equals(Services[j])) {
                                filteredNodesVector.add(serviceNode);
                                break;
                            }
                        }
                    }
                    snodes = filteredNodesVector;
                }

                //sort the service nodes by name
                snodes.sort(new ServiceNameComparator());

                //add all service just under the package
                TraceNode packageNode = (TraceNode) containerRoot.children.get(containerRoot.children.size() - 1);

                for (Object serviceNode : snodes) {
                    NSService service = (NSService) serviceNode;

                    // Only flow services get their steps expanded. Every other service becomes a
                    // single record built from the NSService.
                    if (service instanceof FlowSvcImpl) {
                        FlowSvcImpl flow = (FlowSvcImpl) service;
                        //process flow root
                        FlowRoot root = flow.getFlowRoot();
                        //append the flow root
                        packageNode.addChild(InstructionFactory.forElement(root));
                        // The node just appended is the last child; the flow's steps are collected
                        // under it.
                        TraceNode currentRoot = (TraceNode) packageNode.children.get(packageNode.children.size() - 1);
                        //process all children
                        FlowElement[] children = root.getNodes();
                        for (int i1 = 0; i1 < children.length; i1++) {
                            collectElement(children[i1], currentRoot, 1, packageNode);
                        }
                    } else {
                        Instruction serviceRecord = InstructionFactory.forService(service);
                        packageNode.addChild(serviceRecord);
                    }
                }
            }

            //now evaluate executions
            List<TraceNode> nodes = store.getCurrentNodes();
            // The pre-order walk includes each recorded root itself as well as every step below
            // it.
            for (TraceNode node : nodes) {
                for (TraceNode child : node) {
                    Package executedPackage = null;
                    // Each recorded occurrence adds one execution to the first report node whose
                    // Instruction equals it. A step run three times in a session therefore adds
                    // three.
                    TraceNode current = containerRoot.findInAll(child);
                    if (current != null) {
                        ((Instruction) current.element).numberOfExecutions++;
                        //find the package the executed service belongs to
                        String type = ((Instruction) child.element).flowType;
                        // For flow roots and Java, adapter or xsltservice steps, the owning
                        // package is resolved from nsName so the package can be credited below.
                        if (type != null && (type.equals("ROOT") || type.startsWith("java") || type.startsWith("AdapterService") || type.startsWith("xsltservice"))) {
                            NSNode nsNode = Namespace.current().getNode(NSName.create(((Instruction) child.element).nsName));
                            if (nsNode != null && nsNode.getPackage() instanceof Package) {
                                executedPackage = (Package) nsNode.getPackage();
                            }
                        }
                    }

                    // Invoke steps also credit the invoked service: a report node whose nsName
                    // equals the step's serviceName, subject to further currentPath checks.
                    if ("INVOKE".equals(((Instruction) child.element).flowType) || "MAPINVOKE".equals(((Instruction) child.element).flowType)) {
                        TraceNode invokeCandidate = containerRoot.findByKey((Comparable<Instruction>) key -> {

                            if (key == null || child.element == null)
                                return 1;

                            if (key.nsName != null && ((Instruction) child.element).nsName != null) {

                                if (((Instruction) child.element).serviceName == null)
                                    return 1;

                                if (!key.nsName.equals(((Instruction) child.element).serviceName))
                                    return 1;

                                if (key.currentPath != null && !key.currentPath.equals(((Instruction) child.element).currentPath))
                                    return 1;

                                if (key.currentPath != null && !key.currentPath.equals(StatsLookup.keyOf(child)))
                                    return 1;

                                return 0;
                            } else
                                return 1;
                        });

                        // The invoked service's package replaces any package found above.
                        if (invokeCandidate != null) {
                            ((Instruction) invokeCandidate.element).numberOfExecutions++;
                            NSNode nsNode = Namespace.current().getNode(NSName.create(((Instruction) child.element).serviceName));
                            if (nsNode != null && nsNode.getPackage() instanceof Package)
                                executedPackage = (Package) nsNode.getPackage();
                        }
                    }


                    //count the execution on the executed package
                    TraceNode packageCandidate = containerRoot.findByKey(new PackageMatcher(executedPackage));
                    // When no package was resolved, executedPackage is null and PackageMatcher
                    // rejects every node, so no package count changes.
                    if (packageCandidate != null)
                        ((Instruction) packageCandidate.element).numberOfExecutions++;

                }
            }

            // Converted only after counting, so the stored IData carries the final
            // numberOfExecutions values.
            pipelineMap.put("coverage-info", toIData(containerRoot));
        } else {
            pipelineMap.put("coverage-info", IDataFactory.create());
        }
    }

}
