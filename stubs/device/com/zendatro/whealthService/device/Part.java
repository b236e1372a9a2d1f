/*
 * Part of the health device stand-in: what its measuring parts (Finger, Cuff, Strip, Leads) share,
 * the commands of their type and one stream that runs until stopped.
 */
package com.zendatro.whealthService.device;

import java.util.concurrent.ScheduledFuture;

abstract class Part {
    final HealthDevice device;
    private ScheduledFuture<?> running;

    Part(HealthDevice device) {
        this.device = device;
    }

    abstract void command(byte[] payload);

    /** Runs step every period of signal time, in place of the stream that runs. */
    void start(Runnable step, double periodSeconds) {
        stop();
        running = device.stream(step, periodSeconds);
    }

    void stop() {
        if (running != null) {
            running.cancel(false);
            running = null;
        }
    }
}
