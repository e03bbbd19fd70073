package crc.apikit;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The app's logging facade. Messages go to android.util.Log, or, once setLogger("Crashlytics") has
 * been called, to Crashlytics.log(priority, tag, message), which also writes them to the log.
 * Whatever follows a blacklisted part in a word of a message (for example the rest of a URL after
 * "/accounts") is masked before the message goes anywhere.
 */
public class CrcLogger
{
    private static final String MASK = "***";
    private static final String CRASHLYTICS_LOGGER = "Crashlytics";
    private static final String CRASHLYTICS_CLASS = "com.crashlytics.android.Crashlytics";

    private static volatile ArrayList<String> s_blackList = new ArrayList<>();
    private static volatile Method s_crashlyticsLog;

    public static void setBlackList(ArrayList<String> blackList)
    {
        s_blackList = blackList != null ? new ArrayList<>(blackList) : new ArrayList<String>();
    }

    /**
     * "Crashlytics" hands the logs to Crashlytics when its class is present; any other name, or a
     * missing class, logs to android.util.Log only.
     */
    public static void setLogger(String logger)
    {
        Method crashlyticsLog = null;
        if (CRASHLYTICS_LOGGER.equals(logger))
        {
            try
            {
                crashlyticsLog = Class.forName(CRASHLYTICS_CLASS).getMethod("log", int.class, String.class, String.class);
            }
            catch (ClassNotFoundException | NoSuchMethodException e)
            {
                Log.w("CrcLogger", "Logger " + logger + " is not available: " + e);
            }
        }
        s_crashlyticsLog = crashlyticsLog;
    }

    public static void LOG_DEBUG(String tag, String message)
    {
        log(Log.DEBUG, tag, message);
    }

    public static void LOG_INFO(String tag, String message)
    {
        log(Log.INFO, tag, message);
    }

    public static void LOG_WARNING(String tag, String message)
    {
        log(Log.WARN, tag, message);
    }

    public static void LOG_ERROR(String tag, String message)
    {
        log(Log.ERROR, tag, message);
    }

    private static void log(int priority, String tag, String message)
    {
        String masked = mask(message);
        Method crashlyticsLog = s_crashlyticsLog;
        if (crashlyticsLog != null)
        {
            try
            {
                crashlyticsLog.invoke(null, priority, tag, masked);
                return;
            }
            catch (ReflectiveOperationException e)
            {
                // fall through to the plain log
            }
        }
        Log.println(priority, tag, masked);
    }

    /**
     * In each whitespace-separated word, everything after the first blacklisted part is replaced
     * by the mask: "http://h/accounts/login?password=x" becomes "http://h/accounts***".
     */
    static String mask(String message)
    {
        if (message == null)
        {
            return "null";
        }
        ArrayList<String> blackList = s_blackList;
        if (blackList.isEmpty())
        {
            return message;
        }
        StringBuilder out = new StringBuilder(message.length());
        int start = 0;
        while (start < message.length())
        {
            int end = start;
            while (end < message.length() && !Character.isWhitespace(message.charAt(end)))
            {
                end++;
            }
            out.append(maskWord(message.substring(start, end), blackList));
            while (end < message.length() && Character.isWhitespace(message.charAt(end)))
            {
                out.append(message.charAt(end++));
            }
            start = end;
        }
        return out.toString();
    }

    private static String maskWord(String word, ArrayList<String> blackList)
    {
        int cut = -1;
        for (String part : blackList)
        {
            int at = word.indexOf(part);
            if (at >= 0 && (cut < 0 || at + part.length() < cut))
            {
                cut = at + part.length();
            }
        }
        return cut < 0 || cut == word.length() ? word : word.substring(0, cut) + MASK;
    }
}
