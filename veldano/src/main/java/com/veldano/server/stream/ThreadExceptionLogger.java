/*
 * Logs any throwable that escapes a thread, together with the thread's name.
 */
package com.veldano.server.stream;

/**
 * Class that serves as our thread exception logger.
 */
class ThreadExceptionLogger implements Thread.UncaughtExceptionHandler {

    final DaemonThreadFactory factory;

    ThreadExceptionLogger(DaemonThreadFactory factory) {
        this.factory = factory;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        VeldaNoConnManager.logger.warn(ConnStrings.decodeString(""), t.getName(), e);
        // ThreadDeath, raised when a thread is stopped, also gets a second, error-level entry.
        if (e instanceof ThreadDeath) {
            VeldaNoConnManager.logger.error(ConnStrings.decodeString(""));
        }
    }

}
