package crc.uikit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a UserMessageDialogFragment shows: an optional title, the message, the OK button's label
 * (a default OK when none is set), whether a Cancel button is offered, and the id handed back to the
 * listener so one listener can tell its dialogs apart. It travels in the dialog's arguments.
 */
public class DialogMessageData implements Parcelable
{
    /** The callback id of a dialog that did not set one; no caller uses 0 for its own dialogs. */
    public static final int NO_CALLBACK_ID = 0;

    /**
     * Null means the dialog has no title.
     */
    private String m_title;
    private String m_detailMessage;
    /**
     * Null means the dialog uses the platform's OK label.
     */
    private String m_OKTitle;
    private boolean m_shouldHaveCancelOption = false;
    private int m_callbackId = NO_CALLBACK_ID;

    public DialogMessageData()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. DataEntryDialogData reads its
     * own after these, so a new field here must be appended in both places.
     */
    protected DialogMessageData(Parcel in)
    {
        m_title = in.readString();
        m_detailMessage = in.readString();
        m_OKTitle = in.readString();
        // The boolean travels as an int, 1 or 0.
        m_shouldHaveCancelOption = (in.readInt() != 0);
        m_callbackId = in.readInt();
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public String getDetailMessage()
    {
        return m_detailMessage;
    }

    public void setDetailMessage(String detailMessage)
    {
        m_detailMessage = detailMessage;
    }

    public String getOKTitle()
    {
        return m_OKTitle;
    }

    public void setOKTitle(String OKTitle)
    {
        m_OKTitle = OKTitle;
    }

    public boolean shouldHaveCancelOption()
    {
        return m_shouldHaveCancelOption;
    }

    public void setShouldHaveCancelOption(boolean shouldHaveCancelOption)
    {
        m_shouldHaveCancelOption = shouldHaveCancelOption;
    }

    public int getCallbackId()
    {
        return m_callbackId;
    }

    public void setCallbackId(int callbackId)
    {
        m_callbackId = callbackId;
    }

    //region Parcelable
    @Override
    public int describeContents()
    {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(m_title);
        dest.writeString(m_detailMessage);
        dest.writeString(m_OKTitle);
        dest.writeInt(m_shouldHaveCancelOption ? 1 : 0);
        dest.writeInt(m_callbackId);
    }

    /**
     * Builds only the base class; DataEntryDialogData has its own CREATOR, which is found through
     * the class name written with the parcel.
     */
    public static final Creator<DialogMessageData> CREATOR = new Creator<DialogMessageData>()
    {
        @Override
        public DialogMessageData createFromParcel(Parcel in)
        {
            return new DialogMessageData(in);
        }

        @Override
        public DialogMessageData[] newArray(int size)
        {
            return new DialogMessageData[size];
        }
    };
    //endregion Parcelable
}
