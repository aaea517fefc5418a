package org.talend.trr.runtime.config;

import java.util.concurrent.TimeUnit;

/**
 * Size and idle expiration of the rule cache.
 */
public class CacheConfig {

    /**
     * Keeps nothing: every lookup downloads the rules again.
     */
    public static final CacheConfig NO_CACHE = new CacheConfig(0, 0, TimeUnit.SECONDS);

    private final long maximumSize;

    private final long duration;

    private final TimeUnit durationUnit;

    /**
     * @param maximumSize the number of rules kept
     * @param duration how long a rule is kept after its last use
     * @param durationUnit the unit of duration
     */
    public CacheConfig(long maximumSize, long duration, TimeUnit durationUnit) {
        this.maximumSize = maximumSize;
        this.duration = duration;
        this.durationUnit = durationUnit;
    }

    public long getMaximumSize() {
        return maximumSize;
    }

    public long getDuration() {
        return duration;
    }

    public TimeUnit getDurationUnit() {
        return durationUnit;
    }
}
