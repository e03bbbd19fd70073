package crc.publicaccountskit.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details a user enters while creating an account; handed between the login, create-account
 * and terms-of-use screens. Every string starts as "" because the screens read lengths at once.
 */
public class NewAccountData implements Parcelable
{
    private String m_email           = "";
    private String m_userId          = "";
    private String m_password        = "";
    private String m_confirmPassword = "";
    private String m_firstName       = "";
    private String m_lastName        = "";

    public NewAccountData() { }

    /**
     * Reads the six strings in the order writeToParcel writes them, so the two must change
     * together.
     */
    private NewAccountData(Parcel in)
    {
        m_email = in.readString();
        m_userId = in.readString();
        m_password = in.readString();
        m_confirmPassword = in.readString();
        m_firstName = in.readString();
        m_lastName = in.readString();
    }

    public String getEmail() { return m_email; }
    public void setEmail(String email) { m_email = nonNull(email); }

    /** The user id the server logs in with; the screens always set it to the email. */
    public String getUserId() { return m_userId; }
    public void setUserId(String userId) { m_userId = nonNull(userId); }

    public String getPassword() { return m_password; }
    public void setPassword(String password) { m_password = nonNull(password); }

    /** Client-side only: the second entry of the password, never sent. */
    public String getConfirmPassword() { return m_confirmPassword; }
    public void setConfirmPassword(String confirmPassword) { m_confirmPassword = nonNull(confirmPassword); }

    public String getFirstName() { return m_firstName; }
    public void setFirstName(String firstName) { m_firstName = nonNull(firstName); }

    public String getLastName() { return m_lastName; }
    public void setLastName(String lastName) { m_lastName = nonNull(lastName); }

    /**
     * Every setter passes its value through here, so no setter can leave a field null and the
     * screens' length reads don't throw.
     */
    private static String nonNull(String value) { return (value == null) ? "" : value; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Both password entries are written along with the rest. The order must match the parcel
        // constructor.
        dest.writeString(m_email);
        dest.writeString(m_userId);
        dest.writeString(m_password);
        dest.writeString(m_confirmPassword);
        dest.writeString(m_firstName);
        dest.writeString(m_lastName);
    }

    public static final Parcelable.Creator<NewAccountData> CREATOR = new Parcelable.Creator<NewAccountData>() {
        public NewAccountData createFromParcel(Parcel in) { return new NewAccountData(in); }
        public NewAccountData[] newArray(int size) { return new NewAccountData[size]; }
    };
}
