package ru.zenrenix.taxophone.core.analytics.events.counters;

/**
 * A monthly analytics total (an amount of money): its value and the time (epoch ms) it last
 * changed.
 */
public class AmountState {
    private double amount;
    private long changeTs;

    public AmountState(double amount, long changeTs) {
        this.amount = amount;
        this.changeTs = changeTs;
    }

    /**
     * A total started now at zero.
     */
    public static AmountState create() {
        return new AmountState(0.0, System.currentTimeMillis());
    }

    public double getAmount() {
        return amount;
    }

    public void add(double value) {
        amount += value;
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
     * Neither the amount nor the time is negative.
     */
    public boolean isValid() {
        return amount >= 0 && changeTs >= 0;
    }
}
