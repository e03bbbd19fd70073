package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * tgpublicaccounts: the accounts service (stands in for the public accounts backend). Accounts live
 * in memory (seeded from the section's "accounts", each {accountId, email, password, firstName,
 * lastName, active}); the mobile carriers are the section's "mobileCarriers" [{id, name}].
 *
 * POST accounts {userId, email, password, firstName, lastName}: a new, inactive account; its
 *      activation link (accountId + activationToken) is written to the log. Answers a log-in.
 * POST accounts/login {userId, password}, POST accounts/{id}/activate {activationToken}: a log-in
 *      {accountId, authToken, email, active}.
 * POST accounts/forgotPassword {email}: a reset token is written to the log.
 * With ?authToken= of the account (else 401):
 *      GET accounts/{id}: {accountId, email, firstName, lastName, active, alertSettings};
 *      POST accounts/{id}/name {firstName, lastName}, /email {email},
 *      /password {currentPassword, newPassword}, /delete {password},
 *      /alertSettings {phoneNumber, mobileCarrierId, sendSMSTextAlerts, sendStatewideMessages,
 *      smsReportLevel}, /phone/verificationCode {phoneNumber, mobileCarrierId} (the code is
 *      written to the log), /phone/verify {code}; the alert-settings calls answer the settings
 *      with their verificationStatus. accounts/{id}/{resource}/... goes to an added resource.
 * GET mobileCarriers; GET termsOfUse and privacyPolicy: the section's "pages" of those names (HTML).
 * Errors answer a plain-text message the app shows as it is (a wrong log-in: 403).
 */
public class AccountsService extends Service {
    /** The host of the app's activation links (its account_activation_scheme string). */
    public static final String ACTIVATION_HOST = "activate.localhost";
    private static final String NO_CARRIER = "-999";
    private static final String[] REPORT_LEVELS = {"CRITICAL", "URGENT", "ROUTINE", "ALL"};

    /** A part of an account served under accounts/{id}/{name}, after the token is checked. */
    public interface AccountResource {
        Response handle(Request request, int accountId) throws Exception;
    }

    private static class Account {
        int id;
        String email, password, firstName, lastName, activationToken;
        boolean active;
        String phoneNumber = "", carrierId = NO_CARRIER, reportLevel = "CRITICAL";
        boolean sendSms, sendStatewide;
        String verifiedPhone, verifiedCarrier, pendingPhone, pendingCarrier, pendingCode;
    }

    private final Map<Integer, Account> m_accounts = new LinkedHashMap<>();
    private final Map<String, Integer> m_tokens = new HashMap<>();
    private final Map<String, AccountResource> m_resources = new HashMap<>();
    private final SecureRandom m_random = new SecureRandom();
    private int m_nextId = 1;

    public AccountsService(DataStore store) {
        super(store);
        for (JsonNode item : list("accounts")) {
            Account account = new Account();
            account.id = item.path("accountId").asInt();
            account.email = item.path("email").asText();
            account.password = item.path("password").asText();
            account.firstName = item.path("firstName").asText("");
            account.lastName = item.path("lastName").asText("");
            account.active = item.path("active").asBoolean(true);
            m_accounts.put(account.id, account);
            m_nextId = Math.max(m_nextId, account.id + 1);
        }
    }

    @Override
    public String getName() {
        return "tgpublicaccounts";
    }

    /** Serves accounts/{id}/{name}/... through the resource (e.g. the saved trips). */
    public void addResource(String name, AccountResource resource) {
        m_resources.put(name, resource);
    }

    /** The id of the account the request's authToken belongs to; a 401 answer without one. */
    public synchronized int authenticate(Request request, int accountId) {
        Integer owner = m_tokens.get(String.valueOf(request.query("authToken")));
        if (owner == null || owner != accountId || !m_accounts.containsKey(owner)) {
            throw new Response.Failure(Response.text(401, "Your session has expired. Please log in again."));
        }
        return owner;
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "mobileCarriers")) {
            return Response.json(list("mobileCarriers"));
        }
        if (request.is("GET", "termsOfUse") || request.is("GET", "privacyPolicy")) {
            String page = section().path("pages").path(request.segment(0)).asText(null);
            return (page == null) ? null
                    : new Response(200, "text/html; charset=utf-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (!"accounts".equals(request.segment(0))) {
            return super.handle(request);
        }
        if (request.is("POST", "accounts")) {
            return create(request.json());
        }
        if (request.is("POST", "accounts", "login")) {
            return login(request.json());
        }
        if (request.is("POST", "accounts", "forgotPassword")) {
            return forgotPassword(request.json());
        }
        if (request.getPath().size() < 2) {
            return null;
        }
        int accountId;
        try {
            accountId = Integer.parseInt(request.segment(1));
        } catch (NumberFormatException e) {
            return Response.text(404, "No such account.");
        }
        if (request.is("POST", "accounts", request.segment(1), "activate")) {
            return activate(accountId, request.json());
        }
        authenticate(request, accountId);
        String part = request.segment(2);
        AccountResource resource = (part == null) ? null : m_resources.get(part);
        if (resource != null) {
            return resource.handle(request, accountId);
        }
        synchronized (this) {
            Account account = m_accounts.get(accountId);
            String path = String.join("/", request.getPath().subList(2, request.getPath().size()));
            JsonNode body = request.getMethod().equals("POST") ? request.json() : null;
            switch (request.getMethod() + " " + path) {
                case "GET ":
                    return Response.json(accountJson(account));
                case "POST name":
                    account.firstName = required(body, "firstName");
                    account.lastName = required(body, "lastName");
                    return Response.json(accountJson(account));
                case "POST email":
                    String email = required(body, "email").trim();
                    checkEmail(email, account);
                    account.email = email;
                    return Response.json(accountJson(account));
                case "POST password":
                    if (!account.password.equals(body.path("currentPassword").asText())) {
                        return Response.text(400, "The current password is incorrect.");
                    }
                    account.password = checkPassword(required(body, "newPassword"));
                    return Response.json(accountJson(account));
                case "POST delete":
                    if (!account.password.equals(body.path("password").asText())) {
                        return Response.text(400, "The password is incorrect. The account was not deleted.");
                    }
                    m_accounts.remove(accountId);
                    m_tokens.values().removeIf(id -> id == accountId);
                    BackendServer.log("accounts: account " + accountId + " (" + account.email + ") deleted");
                    return Response.json(DataStore.MAPPER.createObjectNode());
                case "POST alertSettings":
                    account.phoneNumber = checkPhone(body.path("phoneNumber").asText(""), true);
                    account.carrierId = checkCarrier(body.path("mobileCarrierId").asText(NO_CARRIER));
                    account.sendSms = body.path("sendSMSTextAlerts").asBoolean(false);
                    account.sendStatewide = body.path("sendStatewideMessages").asBoolean(false);
                    account.reportLevel = checkReportLevel(body.path("smsReportLevel").asText("CRITICAL"));
                    return Response.json(alertSettingsJson(account));
                case "POST phone/verificationCode":
                    account.pendingPhone = checkPhone(body.path("phoneNumber").asText(""), false);
                    account.pendingCarrier = checkCarrier(body.path("mobileCarrierId").asText(NO_CARRIER));
                    if (NO_CARRIER.equals(account.pendingCarrier)) {
                        return Response.text(400, "Choose the mobile carrier of the phone.");
                    }
                    account.pendingCode = String.format("%04d", m_random.nextInt(10000));
                    BackendServer.log("accounts: text to " + account.pendingPhone + " via carrier " + account.pendingCarrier
                            + ": verification code " + account.pendingCode);
                    return Response.json(DataStore.MAPPER.createObjectNode());
                case "POST phone/verify":
                    if (account.pendingCode == null || !account.pendingCode.equals(body.path("code").asText().trim())) {
                        return Response.text(400, "The verification code is incorrect.");
                    }
                    account.verifiedPhone = account.phoneNumber = account.pendingPhone;
                    account.verifiedCarrier = account.carrierId = account.pendingCarrier;
                    account.pendingCode = null;
                    return Response.json(alertSettingsJson(account));
                default:
                    return null;
            }
        }
    }

    private synchronized Response create(JsonNode body) {
        String email = required(body, "email").trim();
        checkEmail(email, null);
        Account account = new Account();
        account.email = email;
        account.password = checkPassword(required(body, "password"));
        account.firstName = required(body, "firstName");
        account.lastName = required(body, "lastName");
        account.id = m_nextId++;
        account.activationToken = UUID.randomUUID().toString();
        m_accounts.put(account.id, account);
        BackendServer.log("accounts: mail to " + email + ": activate your account at http://" + ACTIVATION_HOST
                + "/activate?accountId=" + account.id + "&activationToken=" + account.activationToken);
        return logIn(account);
    }

    private synchronized Response login(JsonNode body) {
        String email = body.path("userId").asText().trim();
        for (Account account : m_accounts.values()) {
            if (account.email.equalsIgnoreCase(email) && account.password.equals(body.path("password").asText())) {
                return logIn(account);
            }
        }
        // 403, not 401: the app's HTTP client drops the body of a 401 answer to a POST, and the
        // app shows this message
        return Response.text(403, "The email address or password is incorrect.");
    }

    private synchronized Response activate(int accountId, JsonNode body) {
        Account account = m_accounts.get(accountId);
        if (account == null || account.activationToken == null
                || !account.activationToken.equals(body.path("activationToken").asText())) {
            return Response.text(400, "This activation link is not valid.");
        }
        account.active = true;
        return logIn(account);
    }

    private synchronized Response forgotPassword(JsonNode body) {
        String email = body.path("email").asText().trim();
        for (Account account : m_accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                BackendServer.log("accounts: mail to " + account.email + ": reset your password with token " + UUID.randomUUID());
                return Response.json(DataStore.MAPPER.createObjectNode());
            }
        }
        return Response.text(404, "No account has the email address " + email + ".");
    }

    /** A new token for the account: {accountId, authToken, email, active}. */
    private Response logIn(Account account) {
        String token = UUID.randomUUID().toString();
        m_tokens.put(token, account.id);
        ObjectNode answer = DataStore.MAPPER.createObjectNode();
        answer.put("accountId", account.id);
        answer.put("authToken", token);
        answer.put("email", account.email);
        answer.put("active", account.active);
        return Response.json(answer);
    }

    private ObjectNode accountJson(Account account) {
        ObjectNode node = DataStore.MAPPER.createObjectNode();
        node.put("accountId", account.id);
        node.put("email", account.email);
        node.put("firstName", account.firstName);
        node.put("lastName", account.lastName);
        node.put("active", account.active);
        node.set("alertSettings", alertSettingsJson(account));
        return node;
    }

    private static ObjectNode alertSettingsJson(Account account) {
        ObjectNode node = DataStore.MAPPER.createObjectNode();
        node.put("phoneNumber", account.phoneNumber);
        node.put("mobileCarrierId", Integer.parseInt(account.carrierId));
        node.put("sendSMSTextAlerts", account.sendSms);
        node.put("sendStatewideMessages", account.sendStatewide);
        node.put("smsReportLevel", account.reportLevel);
        boolean verified = !account.phoneNumber.isEmpty() && account.phoneNumber.equals(account.verifiedPhone)
                && account.carrierId.equals(account.verifiedCarrier);
        node.put("verificationStatus", verified ? "VERIFIED" : "VERIFICATION_CODE_NEEDED");
        return node;
    }

    private static String required(JsonNode body, String field) {
        String value = body.path(field).asText("");
        if (value.trim().isEmpty()) {
            throw new Response.Failure(Response.text(400, "The " + field + " is missing."));
        }
        return value;
    }

    private void checkEmail(String email, Account self) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Response.Failure(Response.text(400, email + " is not a valid email address."));
        }
        for (Account account : m_accounts.values()) {
            if (account != self && account.email.equalsIgnoreCase(email)) {
                throw new Response.Failure(Response.text(409, "An account with the email address " + email + " already exists."));
            }
        }
    }

    private static String checkPassword(String password) {
        if (!password.matches("(?=.*[A-Za-z])(?=.*[0-9]).{8,}")) {
            throw new Response.Failure(Response.text(400, "A password needs at least 8 characters, with a letter and a digit."));
        }
        return password;
    }

    private static String checkPhone(String phone, boolean emptyAllowed) {
        if (!(phone.matches("[0-9]{10}") || (emptyAllowed && phone.isEmpty()))) {
            throw new Response.Failure(Response.text(400, "A mobile number has ten digits."));
        }
        return phone;
    }

    private String checkCarrier(String carrierId) {
        if (!NO_CARRIER.equals(carrierId) && findBy(list("mobileCarriers"), "id", carrierId) == null) {
            throw new Response.Failure(Response.text(400, "Unknown mobile carrier " + carrierId + "."));
        }
        return carrierId;
    }

    private static String checkReportLevel(String level) {
        for (String known : REPORT_LEVELS) {
            if (known.equals(level)) {
                return level;
            }
        }
        throw new Response.Failure(Response.text(400, "Unknown report level " + level + "."));
    }
}
