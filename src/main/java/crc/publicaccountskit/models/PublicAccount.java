/*
 * Holds the signed-in account: its auth token, profile strings, activation and download flags, and
 * alert settings. Setters map a null string to "" and null settings to a fresh default
 * AlertSettings. When parcelled, the token goes as two strings and is rebuilt as a new
 * PublicAccountsAuthToken. The nested AlertSettings is written with writeParcelable and read back
 * with readParcelable.
 */
package crc.publicaccountskit.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user's account: its token, profile and alert settings. A logged-out account has
 * an empty token; its strings are "" and its alert settings the defaults.
 */
public class PublicAccount implements Parcelable
{
    private PublicAccountsAuthToken m_authToken;
    private String                  m_email                = "";
    private String                  m_firstName            = "";
    private String                  m_lastName             = "";
    private boolean                 m_active               = false;
    private boolean                 m_informationRetrieved = false;
    private AlertSettings           m_alertSettings        = new AlertSettings();

    /**
     * Only the token is taken, and every other field keeps its default until it is set. The token
     * must not be null, because writeToParcel calls its getters.
     */
    public PublicAccount(PublicAccountsAuthToken authToken)
    {
        m_authToken = authToken;
    }

    private PublicAccount(Parcel in)
    {
        // Java evaluates arguments left to right, so the id is read before the token, matching the
        // first two writes in writeToParcel.
        m_authToken = new PublicAccountsAuthToken(in.readString(), in.readString());
        m_email = in.readString();
        m_firstName = in.readString();
        m_lastName = in.readString();
        m_active = in.readInt() != 0;
        m_informationRetrieved = in.readInt() != 0;
        // Passes the AlertSettings class loader so the nested object can be rebuilt. This must be
        // the last read, mirroring the last write.
        m_alertSettings = in.readParcelable(AlertSettings.class.getClassLoader());
    }

    public PublicAccountsAuthToken getAuthToken() { return m_authToken; }

    public String getEmail() { return m_email; }
    public void setEmail(String email) { m_email = (email == null) ? "" : email; }

    public String getFirstName() { return m_firstName; }
    public void setFirstName(String firstName) { m_firstName = (firstName == null) ? "" : firstName; }

    public String getLastName() { return m_lastName; }
    public void setLastName(String lastName) { m_lastName = (lastName == null) ? "" : lastName; }

    /**
     * Joins the names with a space, then trims. A first name of "Sam" with an empty last name
     * gives "Sam", and two empty names give "".
     */
    public String getFullName() { return (m_firstName + " " + m_lastName).trim(); }

    /**
     * Returns the stored object itself, so changes made through it alter this account;
     * AlertSettings.copy gives a detached one.
     */
    public AlertSettings getAlertSettings() { return m_alertSettings; }
    public void setAlertSettings(AlertSettings alertSettings) { m_alertSettings = (alertSettings == null) ? new AlertSettings() : alertSettings; }

    /** Whether the account's email address has been confirmed through its activation link. */
    public boolean isActive() { return m_active; }
    public void setActive(boolean active) { m_active = active; }

    /** Whether the profile and alert settings have been downloaded since log in. */
    public boolean isInformationRetrieved() { return m_informationRetrieved; }
    public void setInformationRetrieved(boolean retrieved) { m_informationRetrieved = retrieved; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The token getters turn null into "", so a logged-out token is written as two empty
        // strings and comes back still invalid.
        dest.writeString(m_authToken.getId());
        dest.writeString(m_authToken.getToken());
        dest.writeString(m_email);
        dest.writeString(m_firstName);
        dest.writeString(m_lastName);
        dest.writeInt(m_active ? 1 : 0);
        dest.writeInt(m_informationRetrieved ? 1 : 0);
        // Passes flags on, so the nested settings are written with the same options.
        dest.writeParcelable(m_alertSettings, flags);
    }

    public static final Parcelable.Creator<PublicAccount> CREATOR = new Parcelable.Creator<PublicAccount>() {
        public PublicAccount createFromParcel(Parcel in) { return new PublicAccount(in); }
        public PublicAccount[] newArray(int size) { return new PublicAccount[size]; }
    };
}
