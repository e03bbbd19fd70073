/*
 * Holds a trip's alert schedule, which Jackson reads and writes straight from the fields under the
 * names sendEmail, sendSms, startTime, endTime and days. Getters and setters are hidden from
 * Jackson, and unknown properties are ignored. Days are kept as a list of enum values, but the
 * public day methods take Calendar day constants and convert them through forDay. The Parcel form
 * stores the days as those Calendar numbers.
 */
package crc.usertripskit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * When the alerts of a trip are sent: by email and/or text, between a start and an end time of day
 * (milliseconds since midnight), on the chosen days of the week.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class AlertSchedule implements Parcelable {

    public enum AlertDaysOfWeek {
        /**
         * Each value carries its Calendar constant. In JSON the days appear by enum name.
         */
        MONDAY(Calendar.MONDAY), TUESDAY(Calendar.TUESDAY), WEDNESDAY(Calendar.WEDNESDAY), THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY), SATURDAY(Calendar.SATURDAY), SUNDAY(Calendar.SUNDAY);

        private final int m_day;

        AlertDaysOfWeek(int day) {
            m_day = day;
        }

        public int getDay() {
            return m_day;
        }

        /**
         * Any number that is not a Calendar weekday, such as 0 or 8, throws. That exception passes
         * through isAlertActiveForDay, setAlertStatusForDay and Parcel reading.
         */
        static AlertDaysOfWeek forDay(int day) {
            for (AlertDaysOfWeek value : values()) {
                if (value.m_day == day) {
                    return value;
                }
            }
            throw new IllegalArgumentException("No day " + day);
        }
    }

    /**
     * 7 × 3600 × 1000 gives 25,200,000 milliseconds after midnight; 9:00 is 32,400,000.
     */
    private static final long DEFAULT_START_TIME = 7 * 3600 * 1000L;   // 7:00
    private static final long DEFAULT_END_TIME = 9 * 3600 * 1000L;     // 9:00

    @JsonProperty("sendEmail")
    private boolean m_sendEmail;
    @JsonProperty("sendSms")
    private boolean m_sendSms;
    @JsonProperty("startTime")
    private long m_startTimeInMilliseconds;
    @JsonProperty("endTime")
    private long m_endTimeInMilliseconds;
    @JsonProperty("days")
    private ArrayList<AlertDaysOfWeek> m_days = new ArrayList<>();

    public AlertSchedule() {
    }

    /**
     * Email alerts on weekday mornings, 7:00 to 9:00.
     */
    public static AlertSchedule defaultAlertSchedule() {
        AlertSchedule schedule = new AlertSchedule();
        schedule.m_sendEmail = true;
        schedule.m_startTimeInMilliseconds = DEFAULT_START_TIME;
        schedule.m_endTimeInMilliseconds = DEFAULT_END_TIME;
        // Adds MONDAY through FRIDAY in enum order.
        for (AlertDaysOfWeek day : AlertDaysOfWeek.values()) {
            if (day != AlertDaysOfWeek.SATURDAY && day != AlertDaysOfWeek.SUNDAY) {
                schedule.m_days.add(day);
            }
        }
        return schedule;
    }

    public AlertSchedule copy() {
        AlertSchedule copy = new AlertSchedule();
        copy.m_sendEmail = m_sendEmail;
        copy.m_sendSms = m_sendSms;
        copy.m_startTimeInMilliseconds = m_startTimeInMilliseconds;
        copy.m_endTimeInMilliseconds = m_endTimeInMilliseconds;
        // A new list, so days changed on the copy do not change the original; the enum values
        // themselves are shared.
        copy.m_days = new ArrayList<>(m_days);
        return copy;
    }

    private AlertSchedule(Parcel in) {
        // Reads in exactly the order writeToParcel writes, so changing either means changing both.
        m_sendEmail = in.readInt() == 1;
        m_sendSms = in.readInt() == 1;
        m_startTimeInMilliseconds = in.readLong();
        m_endTimeInMilliseconds = in.readLong();
        for (int day : in.createIntArray()) {
            m_days.add(AlertDaysOfWeek.forDay(day));
        }
    }

    public boolean getSendEmail() {
        return m_sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        m_sendEmail = sendEmail;
    }

    public boolean getSendSms() {
        return m_sendSms;
    }

    public void setSendSms(boolean sendSms) {
        m_sendSms = sendSms;
    }

    public long getStartTimeInMilliseconds() {
        return m_startTimeInMilliseconds;
    }

    public void setStartTimeInMilliseconds(long startTime) {
        m_startTimeInMilliseconds = startTime;
    }

    public long getEndTimeInMilliseconds() {
        return m_endTimeInMilliseconds;
    }

    public void setEndTimeInMilliseconds(long endTime) {
        m_endTimeInMilliseconds = endTime;
    }

    public boolean isAlertActiveForDay(int day) {
        return m_days.contains(AlertDaysOfWeek.forDay(day));
    }

    public void setAlertStatusForDay(boolean active, int day) {
        AlertDaysOfWeek alertDay = AlertDaysOfWeek.forDay(day);
        // Removing before adding prevents a duplicate day, and re-activating a day moves it to the
        // end of the list.
        m_days.remove(alertDay);
        if (active) {
            m_days.add(alertDay);
        }
    }

    /**
     * Alerts reach the user only with a channel and at least one day.
     */
    boolean sendsAlerts() {
        // Email enabled with no days still gives false.
        return (m_sendEmail || m_sendSms) && !m_days.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(m_sendEmail ? 1 : 0);
        out.writeInt(m_sendSms ? 1 : 0);
        out.writeLong(m_startTimeInMilliseconds);
        out.writeLong(m_endTimeInMilliseconds);
        int[] days = new int[m_days.size()];
        for (int i = 0; i < days.length; i++) {
            // The Calendar numbers are written, for example 2 for MONDAY, and forDay turns them
            // back on reading.
            days[i] = m_days.get(i).getDay();
        }
        out.writeIntArray(days);
    }

    public static final Parcelable.Creator<AlertSchedule> CREATOR = new Parcelable.Creator<AlertSchedule>() {
        public AlertSchedule createFromParcel(Parcel in) {
            return new AlertSchedule(in);
        }

        public AlertSchedule[] newArray(int size) {
            return new AlertSchedule[size];
        }
    };
}
