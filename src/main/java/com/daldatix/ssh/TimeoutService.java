package com.daldatix.ssh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs handlers at an absolute time on one shared background thread. A handler that throws is logged and does not
 * stop later handlers.
 */
public final class TimeoutService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeoutService.class);

    private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "ssh-timeout-service");
        thread.setDaemon(true);
        return thread;
    });

    static {
        SCHEDULER.setRemoveOnCancelPolicy(true);
    }

    /**
     * A scheduled handler, used to cancel it.
     */
    public static final class TimeoutToken {
        private final ScheduledFuture<?> future;

        private TimeoutToken(ScheduledFuture<?> future) {
            this.future = future;
        }
    }

    private TimeoutService() {
    }

    /**
     * @param absoluteEpochMillis when to run the handler; a time already past runs it at once
     * @param key                 names the handler in logs (the pool passes the host address)
     */
    public static TimeoutToken addTimeoutHandler(long absoluteEpochMillis, Runnable handler, String key) {
        long delay = Math.max(0, absoluteEpochMillis - System.currentTimeMillis());
        return new TimeoutToken(SCHEDULER.schedule(() -> {
            try {
                handler.run();
            } catch (RuntimeException e) {
                LOGGER.error("Timeout handler of " + key + " failed", e);
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Accepts null and tokens whose handler already ran or was already cancelled.
     */
    public static void cancelTimeoutHandler(TimeoutToken token) {
        if (token != null) {
            token.future.cancel(false);
        }
    }
}
