package com.pelbevia.client.latency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps, per broker, the time from which it may be picked again after a fault, and separately the
 * time from which it may be asked again after a delay.
 */
public class LatencyFaultToleranceImpl implements LatencyFaultTolerance<String> {

    /**
     * One entry per name. A new fault replaces the old one even if the old one ended later.
     * Entries leave only through remove, never on expiry.
     */
    private final ConcurrentMap<String, FaultItem> faultItemTable = new ConcurrentHashMap<String, FaultItem>(16);

    /**
     * Broker name to the time, in milliseconds, at which its delay ends.
     */
    private final ConcurrentMap<String, Long> delayItemTable = new ConcurrentHashMap<String, Long>(16);

    /**
     * Only the end of the unavailable time is kept; the latency itself decides nothing here.
     */
    @Override
    public void updateFaultItem(final String name, final long currentLatency, final long notAvailableDuration) {
        // Example: now 1000 and duration 30000 give 31000. A duration of 0 makes the broker
        // available again at once.
        FaultItem faultItem = new FaultItem(name, System.currentTimeMillis() + notAvailableDuration);
        this.faultItemTable.put(name, faultItem);
    }

    @Override
    public void updateDelayItem(final String name, final long endTimeStamp, final long delayTime) {
        // Example: endTimeStamp 5000 and delayTime 2000 give 7000. A later call replaces the
        // stored time, even with an earlier one.
        this.delayItemTable.put(name, endTimeStamp + delayTime);
    }

    @Override
    public boolean delayBrokerIsAvailable(final String name) {
        Long availableFrom = this.delayItemTable.get(name);
        // The >= comparison makes the broker available again at exactly the stored time.
        return availableFrom == null || System.currentTimeMillis() >= availableFrom;
    }

    /**
     * A broker with no fault recorded is available.
     */
    @Override
    public boolean isAvailable(final String name) {
        final FaultItem faultItem = this.faultItemTable.get(name);
        return faultItem == null || faultItem.isAvailable();
    }

    @Override
    public void remove(final String name) {
        this.faultItemTable.remove(name);
        this.delayItemTable.remove(name);
    }

    /**
     * A random broker among those whose fault time is over; when none is, the one that becomes
     * available first. Null when no fault is recorded.
     */
    @Override
    public String pickOneAtLeast() {
        // Copied so the shuffle does not touch the map. Expired entries remain in the map and take
        // part.
        List<FaultItem> items = new ArrayList<FaultItem>(this.faultItemTable.values());
        if (items.isEmpty()) {
            return null;
        }
        Collections.shuffle(items);
        FaultItem first = items.get(0);
        for (FaultItem item : items) {
            if (item.isAvailable()) {
                return item.name;
            }
            // first starts as the shuffled head. It ends as the item with the smallest start time,
            // and is used only if no item is available.
            if (item.startTimestamp < first.startTimestamp) {
                first = item;
            }
        }
        return first.name;
    }

    private static class FaultItem {
        private final String name;
        /**
         * The broker may be picked again from this time on.
         */
        private final long startTimestamp;

        FaultItem(final String name, final long startTimestamp) {
            this.name = name;
            this.startTimestamp = startTimestamp;
        }

        boolean isAvailable() {
            return System.currentTimeMillis() >= this.startTimestamp;
        }
    }
}
