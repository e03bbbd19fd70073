package crc.publicaccountskit;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.MobileCarrier;
import crc.publicaccountskit.models.NewAccountData;
import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;

/**
 * Talks to the public accounts service (the tgpublicaccounts_api_base resource): log in, create
 * and activate accounts, read and edit the profile, the password and the text alert settings.
 * Every request runs on a worker thread and ends in exactly one listener callback for its own
 * action, made on that worker thread; the error message is null on success.
 *
 * The account calls carry the log-in token as the "authToken" query parameter; the service
 * answers 401 without a valid one.
 */
public class PublicAccountsController
{
    //region Public Types
    /** The operations the controller reports on. */
    public enum PublicAccountsAction
    {
        LOGIN,
        FORGOT_PASSWORD,
        CREATE_ACCOUNT,
        ACTIVATE_ACCOUNT,
        RETRIEVE_ACCOUNT_INFO,
        CHANGE_NAME,
        CHANGE_EMAIL,
        CHANGE_PASSWORD,
        DELETE_ACCOUNT,
        CHANGE_ALERT_SETTINGS,
        REQUEST_VERIFICATION_CODE,
        VERIFY_PHONE
    }

    /** Told when an operation is complete. */
    public interface OnPublicAccountActionListener
    {
        /**
         * Called on the worker thread, once per operation. successful is true exactly when
         * errorMessage is null.
         */
        void onPublicAccountActionComplete(PublicAccountsAction action, boolean successful, String errorMessage);
    }
    //endregion Public Types

    //region Member Variables
    private static final String LOG_TAG = "PublicAccountsController";

    /** The app's preferences file for the user name and account id the screens read. */
    private static final String ACCOUNT_PREFS_FILE = "PublicAcctsPrefsKey";
    private static final String USERNAME_KEY       = "PublicAcctsUsername";
    private static final String ACCOUNT_ID_KEY     = "PublicAcctsAccountID";

    /** At least 8 characters with a letter and a digit. */
    private static final Pattern PASSWORD_RULE = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9]).{8,}$");
    private static final Pattern EMAIL_RULE    = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final String          m_baseUrl;
    private final Context         m_context;
    /**
     * A single thread, so requests run one at a time in the order they are made.
     */
    private final ExecutorService m_worker = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this; read and replaced only in synchronized methods.
     */
    private PublicAccount         m_publicAccount;
    /**
     * Replaced as a whole, never changed in place. getMobileCarriers() hands out a copy.
     */
    private List<MobileCarrier>   m_mobileCarriers = new ArrayList<>();
    //endregion Member Variables

    public PublicAccountsController(String baseUrl, Context context)
    {
        m_baseUrl = baseUrl;
        // The application context is kept, so the controller holds no activity.
        m_context = context.getApplicationContext();
    }

    //region Rules
    /** A password holds at least 8 characters, among them a letter and a digit. */
    public static boolean isPasswordValid(String password)
    {
        // Null is invalid rather than throwing.
        return (password != null) && PASSWORD_RULE.matcher(password).matches();
    }

    /** Both entries are valid and equal. */
    public static boolean isPasswordValid(String password, String confirmPassword)
    {
        // The first check rules out a null password before equals is called. A null confirmation
        // is simply unequal.
        return isPasswordValid(password) && password.equals(confirmPassword);
    }

    public static boolean isValidEmail(String email)
    {
        // Surrounding spaces are ignored by the check.
        return (email != null) && EMAIL_RULE.matcher(email.trim()).matches();
    }
    //endregion Rules

    //region Account state
    /**
     * The current account; never null. It follows the stored token, so logging out (the token
     * invalidated anywhere) leaves an empty account.
     */
    public synchronized PublicAccount getPublicAccount()
    {
        // The stored token is loaded on every call, so a log out or log in made elsewhere shows up
        // here.
        PublicAccountsAuthToken stored = PublicAccountsAuthToken.load(m_context);
        // The account is rebuilt when there is none, when its token differs from the stored one,
        // or when the stored token is invalid while profile data is still held.
        if ((m_publicAccount == null) || !stored.encode().equals(m_publicAccount.getAuthToken().encode())
                || (!stored.isValid() && m_publicAccount.isInformationRetrieved())) {
            // Replaces the object, so changes made to the old account are not seen through this
            // getter.
            m_publicAccount = new PublicAccount(stored);
        }
        return m_publicAccount;
    }

    public boolean isLoggedIn(PublicAccount account)
    {
        // Logged in depends on the token alone. A new account is logged in yet still inactive.
        return (account != null) && account.getAuthToken().isValid();
    }

    public boolean isAccountActive(PublicAccount account)
    {
        return (account != null) && account.isActive();
    }

    public boolean informationRetrieved(PublicAccount account)
    {
        return (account != null) && account.isInformationRetrieved();
    }

    /** The name of the carrier with this id from the fetched list, or null. */
    public synchronized String getMobileCarrierWithId(int id)
    {
        for (MobileCarrier carrier : m_mobileCarriers) {
            if (carrier.getId() == id) {
                return carrier.getName();
            }
        }
        return null;
    }

    /** The carriers fetched with the account information (empty before). */
    public synchronized List<MobileCarrier> getMobileCarriers()
    {
        return new ArrayList<>(m_mobileCarriers);
    }
    //endregion Account state

    //region Operations
    public void login(final String email, final String password, final OnPublicAccountActionListener listener, Context context)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        // The email is sent as the user id and is stored as the user name on success.
        body.put("userId", email);
        body.put("password", password);
        post(PublicAccountsAction.LOGIN, m_baseUrl + "/accounts/login", body, listener, new ResultHandler() {
            public void handle(JsonNode result) { storeLogin(result, email); }
        });
    }

    public void forgotPassword(String email, OnPublicAccountActionListener listener)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("email", email);
        post(PublicAccountsAction.FORGOT_PASSWORD, m_baseUrl + "/accounts/forgotPassword", body, listener, null);
    }

    /** Creates the account; it is logged in but inactive until its emailed link is opened. */
    public void createPublicAccount(final NewAccountData data, OnPublicAccountActionListener listener, Context context)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("userId", data.getUserId());
        body.put("email", data.getEmail());
        body.put("password", data.getPassword());
        body.put("firstName", data.getFirstName());
        body.put("lastName", data.getLastName());
        // The email, not the user id, is stored as the user name.
        post(PublicAccountsAction.CREATE_ACCOUNT, m_baseUrl + "/accounts", body, listener, new ResultHandler() {
            public void handle(JsonNode result) { storeLogin(result, data.getEmail()); }
        });
    }

    /** Activates the account with the token of its activation link, and logs it in. */
    public void activatePublicAccount(int accountId, String activationToken, OnPublicAccountActionListener listener, Context context)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("activationToken", activationToken);
        post(PublicAccountsAction.ACTIVATE_ACCOUNT, m_baseUrl + "/accounts/" + accountId + "/activate", body, listener, new ResultHandler() {
            // The email comes from the answer. If it is absent, storeLogin gets "" and the stored
            // user name is kept.
            public void handle(JsonNode result) { storeLogin(result, result.path("email").asText("")); }
        });
    }

    /** Downloads the profile and alert settings into the given account, and the carrier list. */
    public void retrievePublicAccount(final PublicAccount account, final OnPublicAccountActionListener listener, Context context)
    {
        final PublicAccountsAction action = PublicAccountsAction.RETRIEVE_ACCOUNT_INFO;
        m_worker.execute(new Runnable() {
            public void run() {
                // Carriers are fetched first, so a carrier id in the settings can be named. If
                // that fetch fails, the account is not requested and the carrier error is
                // reported.
                String error = fetchMobileCarriers();
                if (error == null) {
                    ApiResponseWrapper<ObjectNode> response = NetworkingHelper.jsonGETRequest(accountUrl(account, ""), ObjectNode.class);
                    if (response.wasRequestSuccessful()) {
                        readAccount(account, response.getFirstInstance());
                    }
                    else {
                        error = errorMessage(response);
                    }
                }
                complete(listener, action, error);
            }
        });
    }

    public void updatePublicAccountName(String firstName, String lastName, PublicAccount account, OnPublicAccountActionListener listener)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("firstName", firstName);
        body.put("lastName", lastName);
        // The URL, with the account's token, is built now on the caller's thread, not when the
        // worker runs.
        post(PublicAccountsAction.CHANGE_NAME, accountUrl(account, "/name"), body, listener, null);
    }

    public void updatePublicAccountEmail(String email, PublicAccount account, OnPublicAccountActionListener listener)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("email", email);
        post(PublicAccountsAction.CHANGE_EMAIL, accountUrl(account, "/email"), body, listener, null);
    }

    public void changePublicAccountPassword(String currentPassword, String newPassword, PublicAccount account, OnPublicAccountActionListener listener)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("currentPassword", currentPassword);
        body.put("newPassword", newPassword);
        post(PublicAccountsAction.CHANGE_PASSWORD, accountUrl(account, "/password"), body, listener, null);
    }

    /** Deletes the account (the service checks the password) and logs out. */
    public void deletePublicAccount(PublicAccount account, String password, OnPublicAccountActionListener listener, final Context context)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("password", password);
        post(PublicAccountsAction.DELETE_ACCOUNT, accountUrl(account, "/delete"), body, listener, new ResultHandler() {
            // Invalidates the current account's token, not the passed account's;
            // getPublicAccount() then gives an empty account.
            public void handle(JsonNode result) { getPublicAccount().getAuthToken().invalidate(m_context); }
        });
    }

    /** Saves the alert settings; the account takes the settings as the service stored them. */
    public void updateAlertSettings(AlertSettings settings, final PublicAccount account, OnPublicAccountActionListener listener)
    {
        post(PublicAccountsAction.CHANGE_ALERT_SETTINGS, accountUrl(account, "/alertSettings"), alertSettingsJson(settings), listener, new ResultHandler() {
            // The account takes the settings from the answer, not the ones sent.
            public void handle(JsonNode result) { account.setAlertSettings(readAlertSettings(result)); }
        });
    }

    /** Asks the service to text a verification code to the settings' number through its carrier. */
    public void requestVerificationCode(PublicAccount account, AlertSettings settings, OnPublicAccountActionListener listener)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("phoneNumber", settings.getPhoneNumber());
        body.put("mobileCarrierId", settings.getMobileCarrierId());
        post(PublicAccountsAction.REQUEST_VERIFICATION_CODE, accountUrl(account, "/phone/verificationCode"), body, listener, null);
    }

    /** Sends the texted code; on success the account's settings hold the verified phone. */
    public void verifyPhone(final PublicAccount account, String code, OnPublicAccountActionListener listener)
    {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.put("code", code);
        post(PublicAccountsAction.VERIFY_PHONE, accountUrl(account, "/phone/verify"), body, listener, new ResultHandler() {
            public void handle(JsonNode result) { account.setAlertSettings(readAlertSettings(result)); }
        });
    }
    //endregion Operations

    //region Private methods
    /** What a successful answer does to the local state. */
    private interface ResultHandler
    {
        void handle(JsonNode result);
    }

    /**
     * Every request ends in complete(), whether the answer succeeds or fails.
     */
    private void post(final PublicAccountsAction action, final String url, final ObjectNode body,
                      final OnPublicAccountActionListener listener, final ResultHandler handler)
    {
        m_worker.execute(new Runnable() {
            public void run() {
                String error = null;
                ApiResponseWrapper<ObjectNode> response = NetworkingHelper.jsonPOSTRequest(url, body, ObjectNode.class);
                if (response.wasRequestSuccessful()) {
                    if (handler != null) {
                        JsonNode result = response.getFirstInstance();
                        // A success without a body gives the handler an empty object, so every
                        // path() read takes its default. For example, storeLogin then saves empty
                        // id and token strings.
                        handler.handle((result == null) ? JsonNodeFactory.instance.objectNode() : result);
                    }
                }
                else {
                    error = errorMessage(response);
                }
                complete(listener, action, error);
            }
        });
    }

    private void complete(OnPublicAccountActionListener listener, PublicAccountsAction action, String error)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Public accounts action " + action + ((error == null) ? " succeeded" : " failed: " + error));
        if (listener != null) {
            listener.onPublicAccountActionComplete(action, error == null, error);
        }
    }

    private static String errorMessage(ApiResponseWrapper<?> response)
    {
        String message = response.getErrorMessage();
        // A failure always carries non-null text, which keeps successful false in the callback.
        return ((message == null) || message.isEmpty()) ? "Unknown error" : message;
    }

    private String accountUrl(PublicAccount account, String path)
    {
        PublicAccountsAuthToken token = account.getAuthToken();
        try {
            // The id and token are URL-encoded so their characters cannot break the path or the
            // query. For example, "a+b/c" becomes "a%2Bb%2Fc".
            return m_baseUrl + "/accounts/" + URLEncoder.encode(token.getId(), "UTF-8") + path
                    + "?authToken=" + URLEncoder.encode(token.getToken(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Stores the token of a log in / create / activate answer and starts a fresh account. */
    private synchronized void storeLogin(JsonNode result, String email)
    {
        // Absent fields become "" and active becomes false.
        String accountId = result.path("accountId").asText("");
        PublicAccountsAuthToken token = new PublicAccountsAuthToken(accountId, result.path("authToken").asText(""));
        // The token is saved before the account is built with the same token. getPublicAccount()
        // compares against the stored token, so it then keeps this account with its email and
        // active flag.
        token.save(m_context);
        m_publicAccount = new PublicAccount(token);
        m_publicAccount.setEmail(email);
        m_publicAccount.setActive(result.path("active").asBoolean(false));

        SharedPreferences.Editor editor = m_context.getSharedPreferences(ACCOUNT_PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(ACCOUNT_ID_KEY, accountId);
        // An empty email keeps the previously stored user name.
        if (email.length() > 0) {
            editor.putString(USERNAME_KEY, email);
        }
        // apply() writes in the background; the in-memory preferences change at once.
        editor.apply();
    }

    private void readAccount(PublicAccount account, JsonNode node)
    {
        // An answer without a body leaves the account as it was, including its retrieved flag.
        if (node == null) {
            return;
        }
        account.setEmail(node.path("email").asText(""));
        account.setFirstName(node.path("firstName").asText(""));
        account.setLastName(node.path("lastName").asText(""));
        account.setActive(node.path("active").asBoolean(false));
        account.setAlertSettings(readAlertSettings(node.path("alertSettings")));
        account.setInformationRetrieved(true);
    }

    /** Fetches the carrier list once; returns an error message or null. */
    private String fetchMobileCarriers()
    {
        // The check and the store hold the lock, but the request runs outside it, so the getters
        // are not blocked during the network call.
        synchronized (this) {
            // An empty list, including an empty answer, means the fetch repeats on the next
            // retrieve.
            if (!m_mobileCarriers.isEmpty()) {
                return null;
            }
        }
        ApiResponseWrapper<ObjectNode> response = NetworkingHelper.jsonGETRequest(m_baseUrl + "/mobileCarriers", ObjectNode.class);
        if (!response.wasRequestSuccessful()) {
            return errorMessage(response);
        }
        List<MobileCarrier> carriers = new ArrayList<>();
        List<ObjectNode> nodes = response.getObjectArray();
        if (nodes != null) {
            for (ObjectNode node : nodes) {
                // A missing id becomes 0.
                carriers.add(new MobileCarrier(node.path("id").asInt(), node.path("name").asText("")));
            }
        }
        synchronized (this) {
            m_mobileCarriers = carriers;
        }
        return null;
    }

    private static ObjectNode alertSettingsJson(AlertSettings settings)
    {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("phoneNumber", settings.getPhoneNumber());
        node.put("mobileCarrierId", settings.getMobileCarrierId());
        node.put("sendSMSTextAlerts", settings.getSendSMSTextAlerts());
        node.put("sendStatewideMessages", settings.getSendStatewideMessages());
        // The level is sent by enum constant name. readAlertSettings reads it back with valueOf,
        // so the names must match on both sides.
        node.put("smsReportLevel", settings.getSMSReportLevel().name());
        return node;
    }

    private static AlertSettings readAlertSettings(JsonNode node)
    {
        AlertSettings settings = new AlertSettings();
        settings.setPhoneNumber(node.path("phoneNumber").asText(""));
        // A missing carrier becomes NO_MOBILE_CARRIER.
        settings.setMobileCarrierId(node.path("mobileCarrierId").asInt(AlertSettings.NO_MOBILE_CARRIER));
        settings.setSendSMSTextAlerts(node.path("sendSMSTextAlerts").asBoolean(false));
        settings.setSendStatewideMessages(node.path("sendStatewideMessages").asBoolean(false));
        // A missing level reads as CRITICAL. valueOf throws IllegalArgumentException for a name
        // that is not in the enum.
        settings.setSMSReportLevel(AlertSettings.SMSReportLevel.valueOf(node.path("smsReportLevel").asText("CRITICAL")));
        // A missing status reads as VERIFICATION_CODE_NEEDED.
        settings.setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.valueOf(
                node.path("verificationStatus").asText("VERIFICATION_CODE_NEEDED")));
        return settings;
    }
    //endregion Private methods
}
