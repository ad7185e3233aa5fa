package com.veldano.plugin;

import com.veldano.cluster.IClusterService;
import com.veldano.license.IAuditable;
import com.veldano.license.LicenseManager;
import com.veldano.license.PluginActivationHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Base of the plug-ins: registers each with the LicenseManager and runs the licence check before the plug-in's own start.
 */
public abstract class VeldaNoPlugin extends Red5Plugin implements IAuditable {

    private static Logger log = LoggerFactory.getLogger(VeldaNoPlugin.class);

    private static volatile boolean ready;

    private static volatile IClusterService cluster;

    // licence state handed over by the LicenseManager: "true" or "false"
    protected String valid = String.valueOf(false);

    // submitted tasks (a stream's event handlers run until closed) each get a thread; periodic ones share the scheduler
    private ExecutorService executor;

    private ScheduledExecutorService scheduler;

    private NioSocketAcceptor acceptor;

    public abstract void setValidatedLicense(String valid);

    public abstract void doStartProPlugin(FileSystemXmlApplicationContext context) throws Exception;

    public abstract void doStopProPlugin() throws Exception;

    public abstract void activateCluster();

    @Override
    public abstract String getName();

    @Override
    public void doStart() throws Exception {
        LicenseManager licenseManager = LicenseManager.getInstance();
        licenseManager.setActivationHandler(new PluginActivationHandler());
        licenseManager.addListener(this);
        licenseManager.performLicenseCheck();
        executor = Executors.newCachedThreadPool();
        scheduler = Executors.newScheduledThreadPool(2);
        doStartProPlugin(context instanceof FileSystemXmlApplicationContext ? (FileSystemXmlApplicationContext) context : null);
        ready = true;
        if (isCluster()) {
            activateCluster();
        }
    }

    @Override
    public void doStop() throws Exception {
        doStopProPlugin();
        if (executor != null) {
            executor.shutdownNow();
            scheduler.shutdownNow();
        }
    }

    /**
     * Binds a MINA acceptor that decodes with the codec and hands the messages to the handler; port 0 binds an ephemeral port.
     */
    protected void bindAcceptor(ProtocolCodecFactory codecFactory, IoHandler handler, int port) throws IOException {
        DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
        chain.addFirst(codecFactory.getClass().getSimpleName(), new ProtocolCodecFilter(codecFactory));
        acceptor = new NioSocketAcceptor();
        acceptor.setFilterChainBuilder(chain);
        acceptor.setCloseOnDeactivation(true);
        acceptor.setReuseAddress(true);
        acceptor.setHandler(handler);
        acceptor.bind(new InetSocketAddress(port));
        log.info("{} bound to {}", getClass().getSimpleName(), acceptor.getLocalAddress());
    }

    protected void unbindAcceptor() {
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose(false);
        }
    }

    /**
     * Returns a main attribute of the manifest of the jar that holds this plug-in, or null.
     */
    protected String getManifestValue(String key) {
        try (JarFile jar = new JarFile(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            Manifest manifest = jar.getManifest();
            return manifest != null ? manifest.getMainAttributes().getValue(key) : null;
        } catch (Exception e) {
            log.debug("No manifest value for {}: {}", key, e.toString());
            return null;
        }
    }

    public Future<?> submitTask(Runnable task) {
        return executor.submit(task);
    }

    /**
     * Runs the task after the initial delay, then every period; both in seconds.
     */
    public Future<?> scheduleTask(Runnable task, long initialDelay, long period) {
        return scheduler.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.SECONDS);
    }

    /**
     * Returns the service bean of that name from this plug-in's context, or null.
     */
    public IPluginService getService(String name) {
        if (context != null && context.containsBean(name)) {
            Object service = context.getBean(name);
            if (service instanceof IPluginService) {
                return (IPluginService) service;
            }
        }
        return null;
    }

    /**
     * Returns a property of this plug-in's environment (the config's properties, system properties, environment).
     */
    public String getProperty(String key, String defaultValue) {
        return context != null ? context.getEnvironment().getProperty(key, defaultValue) : defaultValue;
    }

    /**
     * Sets the cluster this server belongs to; without one the server runs alone.
     */
    public void setCluster(IClusterService clusterService) {
        cluster = clusterService;
    }

    /**
     * True once a plug-in has started.
     */
    public static boolean isReady() {
        return ready;
    }

    public static boolean isCluster() {
        return cluster != null;
    }

    public static IClusterService getCluster() {
        return cluster;
    }

}
