package com.veldano.server.stream;

import java.util.concurrent.ThreadFactory;

class DaemonThreadFactory implements ThreadFactory {

    final VeldaNoConnManager manager;

    DaemonThreadFactory(VeldaNoConnManager manager) {
        this.manager = manager;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.setName(ConnStrings.decodeString(""));
        //these threads run at low priority
        t.setPriority(2);
        //set an exception handler on the Thread
        t.setUncaughtExceptionHandler(new ThreadExceptionLogger(this));
        return t;
    }
}
