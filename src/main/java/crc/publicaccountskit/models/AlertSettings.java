/*
 * Holds one account's text alert settings as a mutable value. Its defaults are an empty number, no
 * carrier, verification pending, alerts off and the critical level. copy() makes a detached
 * duplicate, and equals and hashCode compare all six fields, so any difference between two
 * settings objects shows up. The object passes between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor, which CREATOR calls, must write and read the
 * same six values in the same order.
 */
package crc.publicaccountskit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An account's text alert settings: the mobile number and carrier the alerts go to, whether that
 * phone is verified, and which messages are sent.
 */
public class AlertSettings implements Parcelable
{
    /** The carrier id that means "no carrier chosen". */
    public static final int NO_MOBILE_CARRIER = -999;

    /** Whether the mobile number has been verified with a code sent to it. */
    public enum PhoneVerificationStatus
    {
        VERIFICATION_CODE_NEEDED,
        VERIFIED
    }

    /** Which reports are sent by text, from the fewest messages to the most. */
    public enum SMSReportLevel
    {
        /**
         * Constants are declared from fewest to most messages, so comparing ordinals follows that
         * order. writeToParcel stores the constant name, not the label, so renaming a constant
         * changes what valueOf must find, while changing a label has no effect on parcels.
         */
        CRITICAL("Critical"),
        URGENT("Urgent"),
        ROUTINE("Routine"),
        ALL("All");

        private final String m_label;

        SMSReportLevel(String label) { m_label = label; }

        public String getLabel() { return m_label; }
    }

    private String                  m_phoneNumber           = "";
    private int                     m_mobileCarrierId       = NO_MOBILE_CARRIER;
    private PhoneVerificationStatus m_verificationStatus    = PhoneVerificationStatus.VERIFICATION_CODE_NEEDED;
    private boolean                 m_sendSMSTextAlerts     = false;
    private boolean                 m_sendStatewideMessages = false;
    private SMSReportLevel          m_smsReportLevel        = SMSReportLevel.CRITICAL;

    public AlertSettings() { }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Each boolean comes back
     * from an int, where any nonzero value means true, and both enums are rebuilt by valueOf from
     * their stored names.
     */
    private AlertSettings(Parcel in)
    {
        m_phoneNumber = in.readString();
        m_mobileCarrierId = in.readInt();
        m_verificationStatus = PhoneVerificationStatus.valueOf(in.readString());
        m_sendSMSTextAlerts = in.readInt() != 0;
        m_sendStatewideMessages = in.readInt() != 0;
        m_smsReportLevel = SMSReportLevel.valueOf(in.readString());
    }

    public AlertSettings copy()
    {
        // Every field is a primitive, an enum or an immutable String, so this field-by-field copy
        // shares nothing that either object can change afterwards.
        AlertSettings copy = new AlertSettings();
        copy.m_phoneNumber = m_phoneNumber;
        copy.m_mobileCarrierId = m_mobileCarrierId;
        copy.m_verificationStatus = m_verificationStatus;
        copy.m_sendSMSTextAlerts = m_sendSMSTextAlerts;
        copy.m_sendStatewideMessages = m_sendStatewideMessages;
        copy.m_smsReportLevel = m_smsReportLevel;
        return copy;
    }

    /** The mobile number, "" when none. */
    public String getPhoneNumber() { return m_phoneNumber; }
    /**
     * A null number is stored as "", so formattedPhoneNumber and equals can call String methods on
     * any number set here.
     */
    public void setPhoneNumber(String phoneNumber) { m_phoneNumber = (phoneNumber == null) ? "" : phoneNumber; }

    /** A ten-digit number as (303) 555-0100; anything else as it is. */
    public String formattedPhoneNumber()
    {
        // Only exactly ten digits are reformatted. "303-555-0100" fails the pattern because of its
        // dashes and is returned as it is, and so is "".
        if (!m_phoneNumber.matches("[0-9]{10}")) {
            return m_phoneNumber;
        }
        // Splits at positions 3 and 6: "3035550100" becomes "(303) " + "555" + "-" + "0100".
        return "(" + m_phoneNumber.substring(0, 3) + ") " + m_phoneNumber.substring(3, 6) + "-" + m_phoneNumber.substring(6);
    }

    public int getMobileCarrierId() { return m_mobileCarrierId; }
    public void setMobileCarrierId(int mobileCarrierId) { m_mobileCarrierId = mobileCarrierId; }

    public PhoneVerificationStatus getVerificationStatus() { return m_verificationStatus; }
    public void setPhoneVerificationStatus(PhoneVerificationStatus status) { m_verificationStatus = status; }

    public boolean getSendSMSTextAlerts() { return m_sendSMSTextAlerts; }
    public void setSendSMSTextAlerts(boolean send) { m_sendSMSTextAlerts = send; }

    public boolean getSendStatewideMessages() { return m_sendStatewideMessages; }
    public void setSendStatewideMessages(boolean send) { m_sendStatewideMessages = send; }

    public SMSReportLevel getSMSReportLevel() { return m_smsReportLevel; }
    public void setSMSReportLevel(SMSReportLevel level) { m_smsReportLevel = level; }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlertSettings)) {
            return false;
        }
        AlertSettings that = (AlertSettings)other;
        // Each enum constant is a single instance, so the enums can be compared with ==. The phone
        // number needs equals because its content is what matters.
        return m_phoneNumber.equals(that.m_phoneNumber)
                && (m_mobileCarrierId == that.m_mobileCarrierId)
                && (m_verificationStatus == that.m_verificationStatus)
                && (m_sendSMSTextAlerts == that.m_sendSMSTextAlerts)
                && (m_sendStatewideMessages == that.m_sendStatewideMessages)
                && (m_smsReportLevel == that.m_smsReportLevel);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields that equals compares, so equal settings always give equal
        // hashes, as hash-based collections require.
        return Objects.hash(m_phoneNumber, m_mobileCarrierId, m_verificationStatus, m_sendSMSTextAlerts, m_sendStatewideMessages, m_smsReportLevel);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(m_phoneNumber);
        dest.writeInt(m_mobileCarrierId);
        // Enum names go into the parcel, and the Parcel constructor turns them back into constants
        // with valueOf.
        dest.writeString(m_verificationStatus.name());
        dest.writeInt(m_sendSMSTextAlerts ? 1 : 0);
        dest.writeInt(m_sendStatewideMessages ? 1 : 0);
        dest.writeString(m_smsReportLevel.name());
    }

    /**
     * Android calls createFromParcel to rebuild an object from values written in the order above.
     */
    public static final Parcelable.Creator<AlertSettings> CREATOR = new Parcelable.Creator<AlertSettings>() {
        public AlertSettings createFromParcel(Parcel in) { return new AlertSettings(in); }
        public AlertSettings[] newArray(int size) { return new AlertSettings[size]; }
    };
}
