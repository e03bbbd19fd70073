/*
 * Watches location updates and, once the speed has stayed at or above a threshold for a set number
 * of seconds, tells its listener a single time. The threshold and the other settings come from XML
 * attributes read in the constructor. updateWithLocation schedules a delayed task on the shared
 * executor when the speed reaches the threshold, and cancels it when the speed drops below the
 * threshold while staying above zero. The task posts back through a Handler to set the fired flag
 * and call the listener. After that, every later update is ignored.
 */
package crc.carsapp.modules.tellme.conditions;

import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;

import crc.apikit.CrcLogger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KnowledgeConeConditionObserver {
    private static final String LOG_TAG = "KnowledgeConeConditionObserver";

    private final ScheduledThreadPoolExecutor m_executor;
    private KnowledgeConeConditionObserverListener m_listener;
    private int m_angle;
    private int m_radius;
    private float m_speedThreshold;
    private int m_timerDuration;
    private ScheduledFuture m_timerFuture;
    private int m_priority;
    /**
     * Set when the timer completes. Once true, updateWithLocation returns at once, and nothing in
     * this class resets it.
     */
    private boolean m_fired;

    KnowledgeConeConditionObserver(AttributeSet attrs, ScheduledThreadPoolExecutor executor, KnowledgeConeConditionObserverListener listener) {

        m_executor = executor;
        m_listener = listener;

        // Get attributes
        int attributeCount = attrs.getAttributeCount();
        // Unknown attribute names are skipped. A missing attribute leaves its field at zero, so a
        // missing speedThreshold is met by any speed of zero or more.
        for(int i = 0; i < attributeCount; i++) {
            String name = attrs.getAttributeName(i);
            if ("angle".equals(name)) {
                m_angle = attrs.getAttributeIntValue(i, 0);
            } else if ("radius".equals(name)) {
                m_radius = attrs.getAttributeIntValue(i, 0);
            } else if ("speedThreshold".equals(name)) {
                m_speedThreshold = attrs.getAttributeFloatValue(i, 0.0f);
            } else if ("timerDuration".equals(name)) {
                m_timerDuration = attrs.getAttributeIntValue(i, 0);
            } else if ("priority".equals(name)) {
                m_priority = attrs.getAttributeIntValue(i, 0);
            }
        }
    }

    public void setListener(KnowledgeConeConditionObserverListener listener) {
        m_listener = listener;
    }

    public int getAngle() {
        return m_angle;
    }

    public int getRadius() {
        return m_radius;
    }

    public int getPriority() {
        return m_priority;
    }

    public void updateWithLocation(Location location) {

        if (m_fired) {
            return;
        }

        float speed = location.getSpeed();
        // A timer is pending if it has been scheduled and has neither been cancelled nor completed
        boolean isWaitingForTimerCompletion = m_timerFuture != null && !m_timerFuture.isCancelled() && !m_timerFuture.isDone();

        // Example with a threshold of 10: a speed of 12 with no pending timer starts one. While it
        // is pending, a speed of 5 cancels it. A speed of 0 leaves it running, because the second
        // branch needs a speed above zero.
        if (!isWaitingForTimerCompletion && speed >= m_speedThreshold) {

            CrcLogger
                .LOG_INFO(LOG_TAG, "Our current speed (" + speed + ") meets or exceeds (" + m_speedThreshold + "). Starting observer with priority " + m_priority);
            startTimer();
        } else if (isWaitingForTimerCompletion && speed < m_speedThreshold && speed > 0) {

            CrcLogger.LOG_INFO(LOG_TAG, "Our current speed (" + speed + ") dropped below (" + m_speedThreshold + "). Stopping observer with priority " + m_priority);
            stopTimer();
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + " angle:" + m_angle + " radius:" + m_radius + " speedThreshold:" + m_speedThreshold + " timerDuration:" + m_timerDuration + " priority:" +
            m_priority + " fired:" + m_fired;
    }

    private void startTimer() {

        // The Handler binds to the calling thread's Looper, so the listener runs on that thread
        // and not on an executor thread. The calling thread must have a Looper.
        final Handler handler = new Handler();
        try {
            m_timerFuture = m_executor.schedule(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            m_fired = true;
                            if (m_listener != null) {
                                m_listener.onKnowledgeConeObserverConditionsTriggered(KnowledgeConeConditionObserver.this);
                            }
                        }
                    });
                }
            }, m_timerDuration * 1000, TimeUnit.MILLISECONDS); // seconds to milliseconds
        } catch (RejectedExecutionException e) {
            // When the task is refused, no timer is pending, so the next update at or above the
            // threshold tries to start one again.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start time for Knowledge Cone Observer. Reason is " + e.toString());
        }
    }

    private void stopTimer() {
        if (m_timerFuture != null) {
            // A cancelled future counts as not pending, so a later rise in speed starts a new
            // full-length timer instead of resuming the old one.
            m_timerFuture.cancel(true);
        }
    }

}
