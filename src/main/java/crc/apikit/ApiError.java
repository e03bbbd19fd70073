package crc.apikit;

/**
 * An error from a request: the HTTP status of a failed request, -1 when no answer came, or a code
 * of the app's own, such as 1001 for an answer that is not of the expected type.
 */
public class ApiError
{
    /**
     * The answer could not be read as the class that was asked for.
     */
    public static final int UNEXPECTED_RESPONSE_CODE = 1001;
    /**
     * No answer: the connection failed.
     */
    public static final int NO_RESPONSE_CODE = -1;

    private int m_errorCode;
    private String m_message;

    public ApiError() { }

    ApiError(int errorCode, String message)
    {
        m_errorCode = errorCode;
        m_message = message;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }

    public String getMessage()
    {
        return m_message;
    }

    public void setMessage(String message)
    {
        m_message = message;
    }
}
