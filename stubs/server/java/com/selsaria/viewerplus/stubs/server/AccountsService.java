/*
 * Routes user-management requests by their joined path segments. CDN codes and password recovery
 * answer any method, while register, login, password and profile edits, and the coupon and
 * external-code requests need POST and read their fields from the form. Users live only in memory,
 * in a map keyed by user name; each user is a map of text fields, with an id taken from a counter
 * that starts at 1. Register and login store a fresh UUID session token on the user and return it
 * both in a header and in the body, so a second login replaces the token and only the newest one
 * passes. After that, sessionUser accepts a request only when its session_token header matches the
 * user named by the form's user_id. Answers are JSON objects whose "status" comes first, and
 * purchase requests get not found unless app_name names a loaded app.
 */
package com.selsaria.viewerplus.stubs.server;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The user management server ("userManagement.baseURL": a plain sign-in with an in-memory user
 * store, and the CDN codes of the issues) and the purchases server ("purchases.url": a billing
 * stand-in that never finds anything paid). Every value in the JSON answers is text, as the app
 * reads them.
 */
class AccountsService {

    // status codes the app reads (VPUserManager.WebServiceStatusCodeResponse)
    static final String OK = "0", USERNAME_USED = "101", BAD_CREDENTIALS = "102", INVALID_TOKEN = "105",
            COUPON_NOT_FOUND = "203", PRESSDI_CODE_NOT_FOUND = "303";
    private static final String[] PROFILE_FIELDS = {"email", "gender", "phone", "birthdate", "country", "province",
            "city", "address", "zip", "privacy", "privacy3rd"};

    private final ContentStore mContent;
    private final ContentsService mContents;
    private final Map<String, Map<String, String>> mUsersByName = new ConcurrentHashMap<String, Map<String, String>>();
    private final AtomicInteger mNextUserId = new AtomicInteger(1);

    AccountsService(ContentStore content, ContentsService contents) {
        mContent = content;
        mContents = contents;
    }

    void handleUsers(HttpExchange ex) throws IOException {
        String path = String.join("/", LocalServer.segments(ex));
        if (path.startsWith("getCDNCodes/issue/")) {
            cdnCodes(ex, LocalServer.query(ex), path.substring("getCDNCodes/issue/".length()));
            return;
        }
        if (path.equals("user/recoverPassword")) {
            recoverPassword(ex);
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            LocalServer.notFound(ex);
            return;
        }
        Map<String, String> f = LocalServer.form(ex);
        switch (path) {
            case "user/register":
                register(ex, f);
                break;
            case "user/login":
                login(ex, f);
                break;
            case "user/edit/password":
                editPassword(ex, f);
                break;
            case "user/edit/account":
                editAccount(ex, f);
                break;
            case "sendCoupon":
                // no coupon is known to the stand-in
                if (sessionUser(ex, f) == null) {
                    status(ex, 401, INVALID_TOKEN, null);
                }
                else {
                    status(ex, 404, COUPON_NOT_FOUND, null);
                }
                break;
            case "sendExternalSubscription":
                // nor any external (PressDi) subscription code
                status(ex, 200, sessionUser(ex, f) == null ? INVALID_TOKEN : PRESSDI_CODE_NOT_FOUND, null);
                break;
            default:
                LocalServer.notFound(ex);
        }
    }

    /** CDN codes of a known issue: a JSON object whose pairs go into every issue request. */
    private void cdnCodes(HttpExchange ex, Map<String, String> q, String issueCode) throws IOException {
        if (mContent.issue(q.get("app_name"), issueCode) == null) {
            LocalServer.notFound(ex);
            return;
        }
        Map<String, String> codes = new HashMap<String, String>();
        codes.put(ContentsService.CDN_TOKEN, mContents.cdnToken(issueCode));
        LocalServer.sendJson(ex, 200, codes);
    }

    private void register(HttpExchange ex, Map<String, String> f) throws IOException {
        String username = f.get("username");
        if (username == null || username.isEmpty() || f.get("password") == null) {
            status(ex, 200, BAD_CREDENTIALS, null);
            return;
        }
        Map<String, String> user = new ConcurrentHashMap<String, String>();
        user.put("userId", String.valueOf(mNextUserId.getAndIncrement()));
        user.put("username", username);
        user.put("password", f.get("password"));
        copyProfile(f, user);
        if (mUsersByName.putIfAbsent(username, user) != null) {
            status(ex, 200, USERNAME_USED, null);
            return;
        }
        Map<String, String> answer = session(ex, user);
        if (f.get("coupon") != null && !f.get("coupon").isEmpty()) {
            answer.put("couponStatus", COUPON_NOT_FOUND);
        }
        status(ex, 200, OK, answer);
    }

    private void login(HttpExchange ex, Map<String, String> f) throws IOException {
        Map<String, String> user = f.get("username") == null ? null : mUsersByName.get(f.get("username"));
        if (user == null || !user.get("password").equals(f.get("password"))) {
            status(ex, 200, BAD_CREDENTIALS, null);
            return;
        }
        Map<String, String> answer = session(ex, user);
        for (String field : PROFILE_FIELDS) {
            if (user.containsKey(field)) {
                answer.put(field, user.get(field));
            }
        }
        status(ex, 200, OK, answer);
    }

    private void editPassword(HttpExchange ex, Map<String, String> f) throws IOException {
        Map<String, String> user = f.get("username") == null ? null : mUsersByName.get(f.get("username"));
        if (user == null || !user.get("password").equals(f.get("old_password")) || f.get("new_password") == null) {
            status(ex, 200, BAD_CREDENTIALS, null);
            return;
        }
        user.put("password", f.get("new_password"));
        status(ex, 200, OK, null);
    }

    private void editAccount(HttpExchange ex, Map<String, String> f) throws IOException {
        Map<String, String> user = sessionUser(ex, f);
        if (user == null) {
            status(ex, 200, INVALID_TOKEN, null);
            return;
        }
        copyProfile(f, user);
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("privacy", user.getOrDefault("privacy", "false"));
        answer.put("privacy3rd", user.getOrDefault("privacy3rd", "false"));
        status(ex, 200, OK, answer);
    }

    /**
     * The web page for a forgotten password (opened in a web view): a form for the user name, and
     * once sent, where the reset instructions went.
     */
    private void recoverPassword(HttpExchange ex) throws IOException {
        String body;
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> user = mUsersByName.get(LocalServer.form(ex).getOrDefault("username", ""));
            body = user == null ? "<p>Utente non trovato.</p>"
                    : "<p>Abbiamo inviato le istruzioni per una nuova password all'indirizzo "
                            + SideServices.html(user.getOrDefault("email", user.get("username"))) + ".</p>";
        }
        else {
            body = "<form method=\"post\"><p>Nome utente: <input name=\"username\"></p>"
                    + "<p><input type=\"submit\" value=\"Invia\"></p></form>";
        }
        SideServices.page(ex, "Recupero password", body);
    }

    /** A new session token for the user, sent in the "session_token" header and in the body. */
    private Map<String, String> session(HttpExchange ex, Map<String, String> user) {
        String token = UUID.randomUUID().toString();
        user.put("session_token", token);
        ex.getResponseHeaders().set("session_token", token);
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("session_token", token);
        answer.put("userId", user.get("userId"));
        answer.put("username", user.get("username"));
        return answer;
    }

    /** The user named by "user_id" when the request's session_token header is that user's. */
    private Map<String, String> sessionUser(HttpExchange ex, Map<String, String> f) {
        String token = ex.getRequestHeaders().getFirst("session_token");
        for (Map<String, String> user : mUsersByName.values()) {
            if (user.get("userId").equals(f.get("user_id")) && token != null && token.equals(user.get("session_token"))) {
                return user;
            }
        }
        return null;
    }

    private static void copyProfile(Map<String, String> from, Map<String, String> user) {
        for (String field : PROFILE_FIELDS) {
            if (from.get(field) != null) {
                user.put(field, from.get(field));
            }
        }
    }

    private static void status(HttpExchange ex, int httpStatus, String status, Map<String, String> fields) throws IOException {
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("status", status);
        if (fields != null) {
            answer.putAll(fields);
        }
        LocalServer.sendJson(ex, httpStatus, answer);
    }

    // ---------------------------------------------------------------------------------------------
    // purchases: the billing stand-in
    // ---------------------------------------------------------------------------------------------

    void handlePurchases(HttpExchange ex) throws IOException {
        String path = String.join("/", LocalServer.segments(ex));
        Map<String, String> q = LocalServer.query(ex);
        if (!mContent.mApps.containsKey(q.get("app_name"))) {
            LocalServer.notFound(ex);
            return;
        }
        switch (path) {
            case "sendReceipts":
                // the body is the JSON array of receipts; none of them is ever found paid, so no
                // authorization comes back (an empty map, which the app takes as a failed purchase)
                try {
                    JsonParser.parseString(
                            new String(LocalServer.readBody(ex), StandardCharsets.UTF_8)).getAsJsonArray();
                    LocalServer.sendJson(ex, 200, new HashMap<String, Object>());
                }
                catch (JsonParseException | IllegalStateException e) {
                    LocalServer.sendText(ex, 400, "receipts must be a JSON array");
                }
                break;
            case "getAuthorizations":
                // no authorization was ever handed out, whatever ids the app lists in "receipts"
                LocalServer.sendJson(ex, 200, new HashMap<String, Object>());
                break;
            case "getActiveSubscriptions":
                LocalServer.sendJson(ex, 200, new Object[0]);
                break;
            case "user/getExternalCatalog":
                // no sku is sold outside the stores
                LocalServer.sendJson(ex, 200, Collections.singletonMap("skus", new String[0]));
                break;
            default:
                LocalServer.notFound(ex);
        }
    }
}
