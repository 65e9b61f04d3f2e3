package com.cyvitec.Sazan.funf_extension;

import java.math.BigDecimal;

import edu.mit.media.funf.Schedule;

/**
 * A schedule whose runs fall on startSeconds (seconds since the epoch) and every interval from it: the
 * first run is startSeconds itself when it is still to come, else the next one of the series.
 */
public class DelayedSheduler extends Schedule.BasicSchedule
{
        private final BigDecimal m_start;

        public DelayedSheduler(BigDecimal interval, BigDecimal duration, boolean strict, boolean opportunistic, BigDecimal startSeconds)
        {
                super(interval, duration, strict, opportunistic);
                m_start = startSeconds;
        }

        @Override
        public BigDecimal getNextTime(BigDecimal now)
        {
                if( m_start.compareTo(now) > 0 ) return m_start;
                BigDecimal runs = now.subtract(m_start).divide(getInterval(), 0, BigDecimal.ROUND_FLOOR).add(BigDecimal.ONE);
                return m_start.add(getInterval().multiply(runs));
        }
}
