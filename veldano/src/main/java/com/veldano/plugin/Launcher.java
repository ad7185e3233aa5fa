package com.veldano.plugin;

import java.util.concurrent.CountDownLatch;

import org.red5.server.Server;
import org.red5.server.Context;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Plays the Red5 host's part: reads the settings (veldano.xml, or the file given as first argument), which hold the
 * server, the global scope and its beans and the application scope, then starts each plug-in as Red5's PluginLauncher
 * does. Runs until stopped.
 */
public class Launcher {

    private static Logger log = LoggerFactory.getLogger(Launcher.class);

    public static FileSystemXmlApplicationContext start(String config) throws Exception {
        // the host's core beans stand in this one context, not in a red5.xml of Red5's own layout
        System.setProperty("red5.deployment.type", "embedded");
        FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(config);
        Context core = context.getBean("global.context", Context.class);
        core.setCoreBeanFactory(context);
        Server server = context.getBean("red5.server", Server.class);
        for (VeldaNoPlugin plugin : context.getBeansOfType(VeldaNoPlugin.class).values()) {
            plugin.setApplicationContext(context);
            plugin.setServer(server);
            PluginRegistry.register(plugin);
            try {
                plugin.doStart();
                log.info("Started {}", plugin.getClass().getSimpleName());
            } catch (Exception e) {
                log.error("Start of {} stopped: {}", plugin.getClass().getSimpleName(), e.toString());
            }
        }
        return context;
    }

    public static void stop(FileSystemXmlApplicationContext context) {
        for (VeldaNoPlugin plugin : context.getBeansOfType(VeldaNoPlugin.class).values()) {
            try {
                plugin.doStop();
            } catch (Exception e) {
                log.warn("Stop of {} failed: {}", plugin.getClass().getSimpleName(), e.toString());
            }
        }
        context.close();
    }

    public static void main(String[] args) throws Exception {
        final FileSystemXmlApplicationContext context = start(args.length > 0 ? args[0] : "classpath:veldano.xml");
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop(context);
            stopped.countDown();
        }));
        stopped.await();
    }

}
