package com.veldano.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldano.license.LicenseManager;
import com.veldano.server.html5.websockets.Websockets;

import org.junit.Test;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.ScopeType;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class LauncherTest {

    @Test
    public void startsThePluginsOfTheConfigBehindTheLicenceCheck() throws Exception {
        System.setProperty("rtsp.port", "0");
        System.setProperty("websockets.port", "0");
        System.setProperty("secondscreen.port", "0");
        FileSystemXmlApplicationContext context = Launcher.start("classpath:veldano.xml");
        try {
            IGlobalScope global = context.getBean("global.scope", IGlobalScope.class);
            assertNotNull(global.getBasicScope(ScopeType.APPLICATION, "live"));
            LicenseManager licenseManager = LicenseManager.getInstance();
            // every plug-in registered (under its name) and was told the licence state: none without a key
            for (VeldaNoPlugin plugin : context.getBeansOfType(VeldaNoPlugin.class).values()) {
                assertTrue(licenseManager.checkPlugin(licenseManager.getPlugin(plugin.getName())));
                assertEquals(String.valueOf(false), plugin.valid);
            }
            assertFalse(licenseManager.isValid());
            assertEquals(0, licenseManager.getConnections());
            assertTrue(VeldaNoPlugin.isReady());
            assertTrue(context.getBean(Websockets.class).getBoundPort() > 0);
        } finally {
            Launcher.stop(context);
        }
    }

}
