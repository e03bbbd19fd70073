package crc.apikit;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one request made through NetworkingHelper. A JSON array answer is read into an
 * ArrayList (getObjectArray) whose first element is also the first instance; any other answer is
 * read into the first instance alone. An empty answer leaves both null. A failed request carries
 * an ApiError.
 */
public class ApiResponseWrapper<T>
{
    private final boolean m_requestSuccessful;
    private final T m_firstInstance;
    private final ArrayList<T> m_objectArray;
    private final ApiError m_error;

    private ApiResponseWrapper(boolean requestSuccessful, T firstInstance, ArrayList<T> objectArray, ApiError error)
    {
        m_requestSuccessful = requestSuccessful;
        m_firstInstance = firstInstance;
        m_objectArray = objectArray;
        m_error = error;
    }

    static <T> ApiResponseWrapper<T> success(T firstInstance, ArrayList<T> objectArray)
    {
        return new ApiResponseWrapper<>(true, firstInstance, objectArray, null);
    }

    static <T> ApiResponseWrapper<T> failure(int errorCode, String message)
    {
        return new ApiResponseWrapper<>(false, null, null, new ApiError(errorCode, message));
    }

    public boolean wasRequestSuccessful()
    {
        return m_requestSuccessful;
    }

    public T getFirstInstance()
    {
        return m_firstInstance;
    }

    /**
     * Null unless the answer was a JSON array.
     */
    public List<T> getObjectArray()
    {
        return m_objectArray;
    }

    /**
     * Null for a successful request.
     */
    public ApiError getError()
    {
        return m_error;
    }

    public String getErrorMessage()
    {
        return m_error != null ? m_error.getMessage() : null;
    }
}
