/*
 * Sends QUERY handshakes to the host once per second until the handshake advances, the controller
 * is disconnected, or 100 attempts have been made. Starting sets connected to true, so a previous
 * setFlag(RUN_QUERY, 0) does not stop a new poller.
 */
package de.rennotro.dawc;

final class QueryPoller implements Runnable {

    private DAWController qhDad;

    QueryPoller(DAWController qhDad) {
        this.qhDad = qhDad;

    }

    public final void run() {
        qhDad.connected = true;
        // The post-increment lets counts 0..99 pass, and the counter is shared with any other
        // poller on the same controller.
        while (qhDad.connected && qhDad.hostState <= 0 && qhDad.queryCount++ < 100) {
            try {
                qhDad.sendBytes(qhDad.control.handshake(DAWController.QUERY));
            } catch (Exception e) {
                // A failed send still waits one second before the next attempt and counts against
                // the limit.
                e.printStackTrace();
                try {
                    Thread.currentThread().sleep(1000);
                } catch (Exception e2) {
                }
                continue;
            }

            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
            }
        }
    }
}
