/*
 * Wraps run() in one thread made at construction; the stopped flag is null before start, false
 * while running and true after stop, so start() works only once.
 */
package org.lorvetra.andy.sdk.session.services;

public abstract class BaseService implements Runnable {

    protected Thread serviceThread;
    protected Boolean stopped;

    public BaseService() {
        serviceThread = new Thread(this);
        stopped = null;
    }

    public synchronized void start() {
        if (stopped == null) {
            serviceThread.start();
            stopped = false;
        }
    }

    public synchronized void stop() {
        // A never-started service is also marked stopped, so a later start() does nothing.
        if (stopped == null || !stopped.equals(true)) {
            serviceThread.interrupt();
            stopped = true;
        }
    }

    public synchronized Boolean isRun() {
        return (stopped != null) && stopped.equals(false) && serviceThread.isAlive();
    }
}
