// Stand-in for Funf's Schedule (edu.mit.media.funf): when a pipeline action runs, in seconds.
package edu.mit.media.funf;

import java.math.BigDecimal;

public interface Schedule {
    /** Seconds between two runs. */
    BigDecimal getInterval();

    /** Whether the runs keep exactly to the interval. */
    boolean isStrict();

    /** The time of the first run after now, both in seconds since the epoch. */
    BigDecimal getNextTime(BigDecimal now);

    class BasicSchedule implements Schedule {
        private final BigDecimal m_interval;
        private final BigDecimal m_duration;
        private final boolean m_strict;
        private final boolean m_opportunistic;

        public BasicSchedule(BigDecimal interval, BigDecimal duration, boolean strict, boolean opportunistic) {
            m_interval = interval;
            m_duration = duration;
            m_strict = strict;
            m_opportunistic = opportunistic;
        }

        @Override
        public BigDecimal getInterval() {
            return m_interval;
        }

        @Override
        public boolean isStrict() {
            return m_strict;
        }

        @Override
        public BigDecimal getNextTime(BigDecimal now) {
            return now.add(m_interval);
        }
    }
}
