/*
 * Each run walks the manager's connection map, tallies counts into the manager's shared counter
 * fields and passes each connection to the manager's check method for its type. It then cleans
 * port allocations when fewer connections than allocated ports remain. Once the closed-connection
 * count reaches the manager's threshold, it lowers that count and requests garbage collection.
 */
package com.veldano.server.stream;

import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.stream.restreamer.IConnectorShell;
import com.veldano.server.stream.rtsp.IRTSPConnection;
import com.veldano.server.stream.util.PortManager;
import com.veldano.server.stream.webrtc.IWebRTCConnection;

import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.net.rtmpt.RTMPTConnection;

/**
 * Part of periodic cleanup process.
 */
class ConnectionCleanupTask implements Runnable {

    final VeldaNoConnManager manager;

    ConnectionCleanupTask(VeldaNoConnManager manager) {
        //bind manager
        this.manager = manager;
    }

    public void run() {
        // Zero
        manager.totalCount = manager.staleCount = manager.idleCount = manager.errorCount = 0;
        // The attribute checks run in order, so a connection with more than one of these
        // attributes is counted only once, under the first match. Any attribute match also skips
        // the type-specific check.
        manager.getConnMap().values().stream().forEach(conn -> {
            try {
                if(VeldaNoConnManager.logger.isTraceEnabled()) VeldaNoConnManager.logger.trace(ConnStrings.decodeString(""), conn.getClass().getName());
                // connector shells are skipped
                if(!(conn instanceof IConnectorShell)) {
                    if (conn.hasAttribute(ConnStrings.decodeString("")))
                        manager.staleCount++;
                    else if (conn.hasAttribute(ConnStrings.decodeString("")))
                        manager.errorCount++;
                    else if (conn.hasAttribute(ConnStrings.decodeString("")))
                        manager.idleCount++;
                    else if (conn instanceof RTMPMinaConnection)
                        manager.checkMinaConnection((RTMPMinaConnection) conn);
                    else if (conn instanceof RTMPTConnection)
                        manager.checkRtmptConnection((RTMPTConnection) conn);
                    else if (conn instanceof IRTSPConnection)
                        manager.checkRtspConnection((IRTSPConnection) conn);
                    else if (conn instanceof IWebRTCConnection) 
                        manager.checkWebRtcConnection((IWebRTCConnection) conn);
                    else if (conn instanceof ISecondScreenCapableConnection)
                        manager.checkSecondScreenConnection((ISecondScreenCapableConnection) conn);
                    else
                        VeldaNoConnManager.logger.warn(ConnStrings.decodeString(""), conn.getClass().getName());
                }
            }
            catch (Exception e) {
                // A failure on one connection is logged, and the loop moves on to the next
                // connection.
                VeldaNoConnManager.logger.warn(ConnStrings.decodeString(""), e);
            }
            // This sits outside the try, so every entry is counted, including connector shells and
            // connections whose check threw.
            manager.totalCount++;
        });
        int count = PortManager.getCount();
        // When there are fewer connections than allocated ports, the allocations are cleaned and
        // the count is read again, so the log shows the value after cleanup. For example, with 3
        // connections and 5 ports, cleanup runs.
        if(manager.totalCount < count) {
            PortManager.cleanAllocations();
            count = PortManager.getCount();
        }
        VeldaNoConnManager.logger.info(ConnStrings.decodeString(""),
                new Object[] { manager.totalCount, count, manager.idleCount, manager.staleCount, manager.errorCount });
        // Let's check the closedCount and update as necessary
        int cc = VeldaNoConnManager.closedCount.get();
        if (cc >= VeldaNoConnManager.gcTriggerCount) {
            // Only the snapshot cc is subtracted, not the whole counter, so closures added after
            // the get are kept. For example, with cc=10 and a counter now at 12, the result is 2.
            int pg = VeldaNoConnManager.closedCount.getAndUpdate(new DecrementOperator(this, cc));
            VeldaNoConnManager.logger.debug(ConnStrings.decodeString(""), pg, VeldaNoConnManager.closedCount.get());
            // Run garbage collection
            System.gc();            
        }
    }

}
