package ru.zenrenix.taxophone.core.analytics.events.counters;

/**
 * A monthly analytics counter: its value and the time (epoch ms) it last changed.
 */
public class CounterState {
    private int count;
    private long changeTs;

    public CounterState(int count, long changeTs) {
        this.count = count;
        this.changeTs = changeTs;
    }

    /**
     * A counter started now at zero.
     */
    public static CounterState create() {
        return new CounterState(0, System.currentTimeMillis());
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }

    public long getChangeTs() {
        return changeTs;
    }

    public long getTimestamp() {
        return changeTs;
    }

    public void setChangeTs(long changeTs) {
        this.changeTs = changeTs;
    }

    /**
     * Neither the count nor the time is negative.
     */
    public boolean isValid() {
        return count >= 0 && changeTs >= 0;
    }
}
