/*
 * Boots a native component by reflection in three steps: passes the nativeDev flag to a static
 * boolean method of the first named class, hands arch to a static String method of the second,
 * then calls a no-argument static method on it. Any failure there is logged and does not stop the
 * last step, which runs a ProcessLoaderTask for the third class on a one-thread executor and waits
 * up to one second. nativeDev and arch are static, so they must be set before ignite to have
 * effect. notifyLibStarted forwards a started process to each registered listener.
 */
package com.veldano.override.cauldron;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CauldronFireStarter {

    static Logger logger = LoggerFactory.getLogger(CauldronFireStarter.class);


    public static String arch = CauldronStrings.decipher("");


    public static boolean nativeDev = false;

    /**
     * Returns normally in every case; reflection errors, task failures and timeouts are only
     * logged.
     */
    public static void ignite(String nativeClass, String libClass, String taskClass) {
        try {
            // Hand the native dev flag to the native class
            Class<?> clz = Class.forName(nativeClass);
            Method ignite = clz.getMethod(CauldronStrings.decipher(""), boolean.class);
            ignite.invoke(null, nativeDev);
            logger.info(CauldronStrings.decipher(""));

            // Init lib with the architecture, then call its no-argument method
            clz = Class.forName(libClass);
            ignite = clz.getMethod(CauldronStrings.decipher(""), String.class);
            ignite.invoke(null, arch);
            Method getResults = clz.getMethod(CauldronStrings.decipher(""));
            getResults.invoke(null);
        }
        catch (Throwable error) {
            logger.error(CauldronStrings.decipher(""), error);
        }
        ProcessLoaderTask task = new ProcessLoaderTask(taskClass);
        ExecutorService service = Executors.newFixedThreadPool(1);
        Future<?> future = service.submit(task);

        try {
            // On timeout the task is not cancelled and may keep running after ignite returns.
            future.get(1000L, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException error) {
        }
        catch (ExecutionException error) {
            logger.error(CauldronStrings.decipher(""), error);
        }
        catch (TimeoutException error) {
            logger.error(CauldronStrings.decipher(""));
        }

        // Stops new submissions but lets a still-running task finish.
        service.shutdown();
    }


    static void notifyLibStarted(IProcess process) {
        logger.info(CauldronStrings.decipher(""));
        try {
            // An exception from one listener ends the loop, so the remaining listeners are not
            // notified.
            for (MediaProcessorAware listener : MediaProcessor.listeners) {
                listener.cauldronLibStarted(process);
            }
        }
        catch (Exception err) {
            logger.warn(CauldronStrings.decipher(""), err);
        }
    }

    public void setNativeDev(boolean nativeDev) {
        logger.info(CauldronStrings.decipher(""), nativeDev);
        CauldronFireStarter.nativeDev = nativeDev;
    }

    public void setArch(String arch) {
        // arch is static, so this instance setter changes the value for every caller.
        this.arch = arch;
    }

}
