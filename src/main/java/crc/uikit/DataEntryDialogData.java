package crc.uikit;

import android.content.Intent;
import android.os.Parcel;

/**
 * What a DataEntryDialogFragment shows: the message data, plus the OK button's label, the text the
 * entry field starts with, whether the entry is a password, and caller data handed back unchanged
 * to the listener with the result.
 */
public class DataEntryDialogData extends DialogMessageData
{
    private String m_defaultValue;
    private boolean m_isSecureText = false;
    private Intent m_data;

    public DataEntryDialogData()
    {
    }

    /**
     * Reads in the order writeToParcel writes: the base message fields (through super) first, then
     * the default value, the secure flag and the data. Changing one order breaks the other.
     */
    protected DataEntryDialogData(Parcel in)
    {
        super(in);
        m_defaultValue = in.readString();
        // The boolean travels as an int, 1 or 0.
        m_isSecureText = (in.readInt() != 0);
        // Intent's class loader is passed so the Intent can be rebuilt from the parcel.
        m_data = in.readParcelable(Intent.class.getClassLoader());
    }

    /** The positive button's label; the same value as the OK title of a message dialog. */
    public String getPositiveMessage()
    {
        // No field of its own: setting either this label or the OK title sets both.
        return getOKTitle();
    }

    public void setPositiveMessage(String positiveMessage)
    {
        setOKTitle(positiveMessage);
    }

    public String getDefaultValue()
    {
        return m_defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        m_defaultValue = defaultValue;
    }

    public boolean isSecureText()
    {
        return m_isSecureText;
    }

    public void setIsSecureText(boolean isSecureText)
    {
        m_isSecureText = isSecureText;
    }

    public Intent getData()
    {
        return m_data;
    }

    public void setData(Intent data)
    {
        m_data = data;
    }

    //region Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(m_defaultValue);
        dest.writeInt(m_isSecureText ? 1 : 0);
        dest.writeParcelable(m_data, flags);
    }

    public static final Creator<DataEntryDialogData> CREATOR = new Creator<DataEntryDialogData>()
    {
        @Override
        public DataEntryDialogData createFromParcel(Parcel in)
        {
            return new DataEntryDialogData(in);
        }

        @Override
        public DataEntryDialogData[] newArray(int size)
        {
            return new DataEntryDialogData[size];
        }
    };
    //endregion Parcelable
}
