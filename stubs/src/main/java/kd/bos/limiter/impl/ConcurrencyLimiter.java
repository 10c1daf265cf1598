/* Stand-in for the platform: in-memory limit of concurrent holders per scene; closing gives the slot back. */
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class ConcurrencyLimiter implements AutoCloseable {

    /** Concurrent holders allowed per scene. */
    private static final int PERMITS = 10;
    private static final Map<String, Semaphore> SLOTS = new ConcurrentHashMap<>();

    private Semaphore slot;

    private ConcurrencyLimiter(Semaphore slot) {
        this.slot = slot;
    }

    /** Takes a slot, or throws when all slots of the scene are taken. */
    public static ConcurrencyLimiter acquire(String codeScene, String bizScene) {
        Semaphore slot = SLOTS.computeIfAbsent(codeScene + "/" + bizScene, k -> new Semaphore(PERMITS));
        if (!slot.tryAcquire()) {
            throw new IllegalStateException("concurrency limit reached: " + codeScene + "/" + bizScene);
        }
        return new ConcurrencyLimiter(slot);
    }

    @Override
    public void close() {
        if (slot != null) {
            slot.release();
            slot = null;
        }
    }
}
