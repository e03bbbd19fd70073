package crc.publicaccountskit.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The token the accounts service hands out at log in (or create/activate). It is kept in the
 * "CARSAPPPrefs" preferences under "PublicAcctsAuthToken" (listened to by the settings screen);
 * invalidating it logs the user out.
 */
public class PublicAccountsAuthToken
{
    /** The preferences file and key the token is stored under. */
    public static final String PREFS_FILE = "CARSAPPPrefs";
    public static final String PREFS_KEY  = "PublicAcctsAuthToken";

    private static final String SEPARATOR = ":";

    private String m_id;
    private String m_token;

    public PublicAccountsAuthToken(String id, String token)
    {
        m_id = id;
        m_token = token;
    }

    /** The account id the token belongs to, as a string ("" when logged out). */
    public String getId() { return (m_id == null) ? "" : m_id; }

    /** The token value that every account call carries ("" when logged out). */
    public String getToken() { return (m_token == null) ? "" : m_token; }

    /** True while the token holds an account id and a value. */
    public boolean isValid() { return (getId().length() > 0) && (getToken().length() > 0); }

    /** Logs out: clears this token and the stored one. */
    public void invalidate(Context context)
    {
        m_id = null;
        m_token = null;
        // apply updates the in-memory preferences at once, so a preferences listener sees the
        // removal before the disk write finishes.
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().remove(PREFS_KEY).apply();
    }

    /** Stores this token as the current login. */
    public void save(Context context)
    {
        // A logged-out token saves as ":", which loads back as an empty, invalid token.
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(PREFS_KEY, encode()).apply();
    }

    /** The stored form: "id:token". */
    public String encode() { return getId() + SEPARATOR + getToken(); }

    /** Reads the stored token; an empty token when none is stored. */
    public static PublicAccountsAuthToken load(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return decode(prefs.getString(PREFS_KEY, null));
    }

    public static PublicAccountsAuthToken decode(String stored)
    {
        // A missing value, or one without a separator, yields an empty token whose isValid is
        // false.
        if ((stored == null) || !stored.contains(SEPARATOR)) {
            return new PublicAccountsAuthToken(null, null);
        }
        // Splits at the first ":", so the id cannot contain one but the token can: "42:ab:cd"
        // gives id "42" and token "ab:cd".
        int split = stored.indexOf(SEPARATOR);
        return new PublicAccountsAuthToken(stored.substring(0, split), stored.substring(split + 1));
    }
}
