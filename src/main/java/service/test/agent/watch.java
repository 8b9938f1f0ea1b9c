package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import iw.test.agent.coverage.stats.Bucket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class watch {
    /**
     * Gate checked by emitWithError; while false no callback runs, even if the processor is
     * registered.
     */
    private static boolean enabled = false;
    /**
     * Non-null exactly while a processor is registered with the invoke manager; status reports
     * this as running.
     */
    private static InvokeChainProcessor processor;
    static Bucket bucket;
    /**
     * Service name mapped to a HashMap of event name to ArrayList of callback names; read and
     * written only inside synchronized static methods.
     */
    private static HashMap emitters;

    /**
     * Only flips the flag; registrations and the processor stay in place.
     */
    public static final void disable(IData pipeline) {
        enabled = false;
        status(pipeline);
    }

    public static final void enable(IData pipeline) {
        enabled = true;
        status(pipeline);
    }

    /**
     * Produces one document per watched service with its name and a listeners array of {when,
     * services} pairs, one per event that has callbacks.
     */
    public static final synchronized void list(IData pipeline) {
        IDataCursor cr = pipeline.getCursor();
        Set set = emitters.entrySet();
        IData[] idata_document = new IData[set.size()];
        int k = 0;
        Iterator i = set.iterator();
        while (i.hasNext()) {
            idata_document[k] = IDataFactory.create();
            IDataCursor document = idata_document[k].getCursor();
            Map.Entry me = (Map.Entry) i.next();
            document.insertAfter("name", me.getKey());
            HashMap hm = (HashMap) me.getValue();
            IData[] idata_listener_set = new IData[hm.keySet().size()];
            int j = 0;
            Iterator it = hm.keySet().iterator();
            while (it.hasNext()) {
                String field = (String) it.next();
                idata_listener_set[j] = IDataFactory.create();
                IDataCursor cr_listeners_item = idata_listener_set[j].getCursor();
                cr_listeners_item.insertAfter("when", field);
                cr_listeners_item.insertAfter("services", ((ArrayList) hm.get(field)).toArray(new String[0]));
                cr_listeners_item.destroy();
                j++;
            }
            document.insertAfter("listeners", idata_listener_set);
            document.destroy();
            k++;
        }
        cr.insertAfter("emitters", idata_document);
        cr.destroy();
    }

    /**
     * Removal is staged: no event removes every registration of the service, no callback removes
     * the whole event, otherwise one callback is removed and empty lists and maps are pruned.
     */
    public static final synchronized void off(IData pipeline) {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String service = (String) IDataUtil.get(pipelineCursor, "service");
        String when = (String) IDataUtil.get(pipelineCursor, "event");
        String svcOff = (String) IDataUtil.get(pipelineCursor, "callback");
        if (when == null || when.isEmpty()) {
            emitters.remove(service);
            logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa20"), service));
            return;
        }
        HashMap hm = (HashMap) emitters.get(service);
        if (hm == null) {
            logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa21"), service));
            return;
        }
        if (svcOff == null || svcOff.isEmpty()) {
            hm.remove(when);
            logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa22"), service));
            return;
        }
        ArrayList tmpSvcs = (ArrayList) hm.get(when);
        if (tmpSvcs == null) {
            logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa23"), service));
            return;
        }
        if (tmpSvcs.contains(svcOff)) {
            tmpSvcs.remove(svcOff);
            logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa24"), svcOff, service));
        }
        // Pruning keeps the invariant that no empty list or empty event map stays in emitters.
        if (tmpSvcs.size() == 0) {
            hm.remove(when);
        }
        if (hm.size() == 0) {
            emitters.remove(service);
        }
    }

    public static final synchronized void on(IData pipeline) throws ServiceException {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String service = (String) IDataUtil.get(pipelineCursor, "service");
        String when = (String) IDataUtil.get(pipelineCursor, "event");
        String svcOn = (String) IDataUtil.get(pipelineCursor, "callback");
        ArrayList tmpSvcs = null;
        Namespace ns = Namespace.current();
        NSName svcNSName = NSName.create(service);
        NSName svcOnNSName = NSName.create(svcOn);
        if (svcNSName == null) {
            throw new ServiceException(logging.getMessage("wa9"));
        }
        if (!ns.nodeExists(svcNSName)) {
            throw new ServiceException(String.format(logging.getMessage("wa10"), service));
        }
        ns.getNode(svcNSName);
        if (svcOnNSName == null) {
            throw new ServiceException(String.format(logging.getMessage("wa12"), when, service));
        }
        // a wmi:// callback names its service inside the URL, on this or a remote server
        if (!svcOn.startsWith("wmi://") && !ns.nodeExists(svcOnNSName)) {
            throw new ServiceException(String.format(logging.getMessage("wa13"), svcOn, when, service));
        }
        ns.getNode(svcOnNSName);
        try {
            // Used only for validation; the event is stored as the original string, so it must
            // match a WatchPhase constant name exactly.
            WatchPhase.valueOf(when);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ServiceException(String.format(logging.getMessage("wa15"), svcOn, when, service, when));
        }
        HashMap hm = (HashMap) emitters.get(service);
        if (hm == null) {
            hm = new HashMap();
            emitters.put(service, hm);
        } else {
            tmpSvcs = (ArrayList) hm.get(when);
        }
        if (tmpSvcs == null) {
            tmpSvcs = new ArrayList();
            hm.put(when, tmpSvcs);
        }
        // Re-registering the same callback for the same service and event leaves one entry, so it
        // runs once per emit.
        if (!tmpSvcs.contains(svcOn)) {
            tmpSvcs.add(svcOn);
        }
        logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa16"), svcOn, when, service));
    }

    public static final void removeAll(IData pipeline) {
        clearEmitters();
    }

    /**
     * Reports wa3 when a running processor was stopped and wa4 when none was running.
     */
    public static final void shutdown(IData pipeline) {
        int ret = stopProcessor();
        IDataMap pmap = new IDataMap(pipeline);
        if (ret == 0) {
            pmap.put("$message", logging.getMessage("wa3"));
        } else {
            pmap.put("$message", logging.getMessage("wa4"));
        }
    }

    /**
     * The processor starts regardless; coverage collection is enabled only if the FlowMapForEach
     * class can be loaded.
     */
    public static final void startup(IData pipeline) {
        int ret = startProcessor();
        try {
            Class.forName("com.wm.lang.flow.FlowMapForEach");
            bucket = Bucket.getBucket();
        } catch (ClassNotFoundException e) {
            logging.logMessage("iw.test.agent.async", Level.INFO, "Code coverage not supported: IS version too old");
        }
        IDataMap pmap = new IDataMap(pipeline);
        // startProcessor returns 1 for a fresh start and 2 when a processor was already
        // registered.
        if (ret == 1) {
            pmap.put("$message", logging.getMessage("wa1"));
        } else {
            pmap.put("$message", logging.getMessage("wa2"));
        }
    }

    /**
     * Merges running and enabled as strings "true"/"false" plus a message into the caller's
     * pipeline.
     */
    public static final void status(IData pipeline) {
        IDataMap pmap = new IDataMap();
        pmap.put("running", String.valueOf(processor != null));
        pmap.put("enabled", String.valueOf(enabled));
        if (enabled) {
            pmap.put("$message", logging.getMessage("wa26"));
        } else {
            pmap.put("$message", logging.getMessage("wa27"));
        }
        IDataUtil.merge(pmap.getIData(), pipeline);
    }

    static {
        enabled = false;
        bucket = null;
        emitters = new HashMap();
    }

    private static synchronized void clearEmitters() {
        emitters.clear();
        logging.logMessage("iw.test.agent.async", Level.DEBUG, logging.getMessage("wa25"));
    }

    /**
     * Starting also sets enabled, so a disable before startup is overridden.
     */
    private static synchronized int startProcessor() {
        int ret = 1;
        if (processor == null) {
            processor = new WatchProcessor(229310);
            InvokeManager manager = InvokeManager.getDefault();
            manager.registerProcessor(processor);
            enabled = true;
            logging.logMessage("iw.test.agent.async", Level.INFO, logging.getMessage("wa5"));
        } else {
            logging.logMessage("iw.test.agent.async", Level.INFO, logging.getMessage("wa6"));
            ret = 2;
        }
        return ret;
    }

    /**
     * Stopping clears every registration, so callbacks must be registered again after the next
     * startup; returns 0 when stopped, -1 when nothing was running.
     */
    private static synchronized int stopProcessor() {
        int ret = 0;
        if (processor != null) {
            emitters.clear();
            InvokeManager manager = InvokeManager.getDefault();
            manager.unregisterProcessor(processor);
            processor = null;
            enabled = false;
            logging.logMessage("iw.test.agent.async", Level.INFO, logging.getMessage("wa7"));
        } else {
            enabled = false;
            logging.logMessage("iw.test.agent.async", Level.INFO, logging.getMessage("wa8"));
            ret = -1;
        }
        return ret;
    }

    public static void emit(String srcSvc, String when, IData pipeline) {
        emitWithError(srcSvc, when, pipeline, null);
    }

    /**
     * Runs under the class lock for the whole dispatch, so on, off and list wait until every
     * callback for this emit has been handed off.
     */
    public static synchronized void emitWithError(String srcSvc, String when, IData pipeline, Exception ex) {
        if (!enabled) {
            return;
        }
        HashMap hm = (HashMap) emitters.get(srcSvc);
        if (hm == null) {
            return;
        }
        ArrayList tmpSvcs = (ArrayList) hm.get(when);
        ArrayList tmpSvcs2 = null;
        // Callbacks on end fire after both success and error; for example, with listeners A on
        // success and B on end, a success emit runs A then B.
        if ("success".equals(when) || "error".equals(when)) {
            tmpSvcs2 = (ArrayList) hm.get("end");
        }
        if (tmpSvcs == null && tmpSvcs2 == null) {
            return;
        }
        ArrayList tmpSvcsFinal = new ArrayList();
        if (tmpSvcs != null) {
            tmpSvcsFinal.addAll(tmpSvcs);
        }
        if (tmpSvcs2 != null) {
            tmpSvcsFinal.addAll(tmpSvcs2);
        }
        for (int i = 0; i < tmpSvcsFinal.size(); i++) {
            String svc2exec = (String) tmpSvcsFinal.get(i);
            logging.logMessage("iw.test.agent.async", Level.DEBUG, String.format(logging.getMessage("wa17"), srcSvc, when, svc2exec));
            IData doc = null;
            try {
                // Each callback gets its own deep copy so changes made by one do not reach the
                // others or the source pipeline. If cloning fails, the remaining callbacks for
                // this emit are skipped.
                doc = IDataUtil.deepClone(pipeline);
            } catch (IOException e) {
                logging.logMessage("iw.test.agent.async", Level.ERROR, String.format(logging.getMessage("wa18"), srcSvc, when, svc2exec, e.getClass().getName(), e.getMessage()));
                return;
            }
            IData doc2exec = IDataFactory.create(new Object[][]{{"emitter", srcSvc}, {"event", when}, {"data", doc}});
            if (ex != null) {
                String exceptionType = ex.getClass().getName();
                String exceptionMessage = ex.getMessage();
                Throwable cause = ex.getCause();
                // When the exception wraps a cause, the cause's class and message are reported
                // instead of the wrapper's.
                if (cause != null) {
                    exceptionType = cause.getClass().getName();
                    exceptionMessage = cause.getMessage();
                }
                logging.logMessage("iw.test.agent.async", Level.DEBUG, "exceptionMessage: " + exceptionType + ": " + exceptionMessage);
                IDataCursor cur = doc2exec.getCursor();
                IDataUtil.put(cur, "exception", exceptionType);
                IDataUtil.put(cur, "exceptionMessage", exceptionMessage);
                cur.destroy();
            }
            try {
                invokeListener(svc2exec, doc2exec);
            } catch (Throwable t) {
                logging.logMessage("iw.test.agent.async", Level.ERROR, String.format(logging.getMessage("wa19"), srcSvc, when, svc2exec, t.getClass().getName(), t.getMessage()));
                continue;
            }
        }
    }

    private static void invokeListener(String svcOnCall, IData document) throws ServiceException {
        if (svcOnCall.startsWith("wmi://")) {
            logging.logMessage("iw.test.agent.async", Level.DEBUG, "[invokeListener]: " + svcOnCall);
            logging.logMessage("iw.test.agent.async", Level.TRACE, "[pipeline]: " + document);
            String[] parts = svcOnCall.split("/");
            if (parts.length != 5) {
                throw new ServiceException(String.format(logging.getMessage("wa28"), Integer.valueOf(parts.length - 1)));
            }
            String alias = parts[2];
            String type = parts[3];
            String rest = parts[4];
            IDataMap inputMap = new IDataMap();
            if (!type.equals("invoke")) {
                throw new ServiceException(String.format(logging.getMessage("wa29"), "invoke", type));
            }
            String[] parts2 = rest.split("\\?");
            String service = parts2[0];
            // At most one "?" is allowed; a second one makes the URL rejected.
            if (parts2.length > 2) {
                throw new ServiceException(String.format(logging.getMessage("wa30"), rest));
            }
            if (parts2.length == 2) {
                String q = parts2[1];
                // Each pair splits on "="; "k=v" stores v, a bare "k" stores null, and in "k=v=w"
                // only v is kept.
                for (String p : q.split("&")) {
                    String[] parts3 = p.split("=");
                    if (parts3.length >= 2) {
                        inputMap.put(parts3[0], parts3[1]);
                        logging.logMessage("iw.test.agent.async", Level.TRACE, "key: " + parts3[0] + ", value: " + parts3[1]);
                    } else {
                        inputMap.put(parts3[0], (Object) null);
                        logging.logMessage("iw.test.agent.async", Level.TRACE, "key: " + parts3[0] + ", value: null");
                    }
                }
            }
            // pub.sync:notify gets the whole event document under value; other services receive
            // its fields merged into the query inputs.
            if ("pub.sync:notify".equals(service)) {
                inputMap.put("value", document);
            } else {
                IDataUtil.merge(document, inputMap.getIData());
            }
            // An empty alias or "local" means the service runs on this server; any other alias
            // routes the call through pub.remote:invoke in global scope.
            if (alias != null && !alias.equals("") && !alias.equals("local")) {
                inputMap.put("$alias", alias);
                inputMap.put("$service", service);
                inputMap.put("$scope", "GLOBAL");
                Service.doThreadInvoke(NSName.create("pub.remote:invoke"), InvokeState.getCurrentState().getSession(), inputMap.getIData());
                logging.logMessage("iw.test.agent.async", Level.DEBUG, "Invoked remotely " + service);
                return;
            }
            Service.doThreadInvoke(NSName.create(service), InvokeState.getCurrentState().getSession(), inputMap.getIData());
            logging.logMessage("iw.test.agent.async", Level.DEBUG, "Invoked locally " + service);
            return;
        }
        // Plain callback names are invoked with the event document as the whole pipeline.
        Service.doThreadInvoke(NSName.create(svcOnCall), InvokeState.getCurrentState().getSession(), document);
    }
}
