/*
 * Serves local imitations of a GCM registration endpoint, an event tracker, kiosk pages and static
 * content files; each handler reads path segments and form or query fields through LocalServer and
 * answers with its send helpers. GCM registrations, tracker ids and tracker events are kept only
 * in in-memory maps and a synchronized list shared across requests, so nothing survives a restart.
 * A device and an app must be registered before send accepts their events. The kiosk pages only
 * render confirmation text and send nothing.
 */
package com.selsaria.viewerplus.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GCM app server ("googleCloudMessaging.url"), the tracker ("tracker.url2"), the kiosk pages
 * (promo popup, sign-up and forgotten password pages) and the static files (RSS feed, web pages)
 * of the content.
 */
class SideServices {

    private final ContentStore mContent;
    /** GCM registrations: registration id to its form fields. */
    private final Map<String, Map<String, String>> mGcmRegistrations = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> mTrackerApps = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mTrackerDevices = new ConcurrentHashMap<String, String>();
    /** Every tracker event received, in order. */
    private final List<Map<String, Object>> mTrackerEvents = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    SideServices(ContentStore content) {
        mContent = content;
    }

    void handleGcm(HttpExchange ex) throws IOException {
        String[] s = LocalServer.segments(ex);
        if (!"POST".equals(ex.getRequestMethod()) || s.length != 1) {
            LocalServer.notFound(ex);
            return;
        }
        Map<String, String> f = LocalServer.form(ex);
        String regId = f.get("regId");
        if (regId == null || regId.isEmpty()) {
            LocalServer.sendText(ex, 400, "regId missing");
        }
        else if (s[0].equals("register")) {
            mGcmRegistrations.put(regId, f);
            LocalServer.sendText(ex, 200, "registered");
        }
        else if (s[0].equals("unregister")) {
            LocalServer.sendText(ex, mGcmRegistrations.remove(regId) != null ? 200 : 404, "unregistered");
        }
        else {
            LocalServer.notFound(ex);
        }
    }

    /**
     * registerApplication and registerDevice answer a numeric id (the same one for the same app
     * name or device uid); send stores the events of a pack, each "code,timestamp,values..." and
     * separated by "/"; GET events lists what was received.
     */
    void handleTracker(HttpExchange ex) throws IOException {
        String[] s = LocalServer.segments(ex);
        Map<String, String> f = "POST".equals(ex.getRequestMethod()) ? LocalServer.form(ex) : LocalServer.query(ex);
        if (s.length == 1 && s[0].equals("registerApplication") && f.get("name") != null) {
            LocalServer.sendText(ex, 200, mTrackerApps.computeIfAbsent(f.get("name"), k -> String.valueOf(mTrackerApps.size() + 1)));
        }
        else if (s.length == 1 && s[0].equals("registerDevice") && f.get("uid") != null) {
            LocalServer.sendText(ex, 200, mTrackerDevices.computeIfAbsent(f.get("uid"), k -> String.valueOf(mTrackerDevices.size() + 1)));
        }
        else if (s.length == 5 && s[0].equals("send") && s[1].equals("device") && s[3].equals("app")) {
            if (!mTrackerDevices.containsValue(s[2]) || !mTrackerApps.containsValue(s[4]) || f.get("data") == null) {
                LocalServer.sendText(ex, 404, "unknown device or app");
                return;
            }
            for (String event : f.get("data").split("/")) {
                if (event.isEmpty()) {
                    continue;
                }
                String[] fields = event.split(",", -1);
                Map<String, Object> e = new LinkedHashMap<String, Object>();
                e.put("device", s[2]);
                e.put("app", s[4]);
                e.put("code", fields[0]);
                e.put("timestamp", fields.length > 1 ? fields[1] : null);
                List<String> values = new ArrayList<String>();
                for (int i = 2; i < fields.length; i++) {
                    values.add(java.net.URLDecoder.decode(fields[i], StandardCharsets.UTF_8));
                }
                e.put("values", values);
                mTrackerEvents.add(e);
            }
            LocalServer.sendText(ex, 200, "ok");
        }
        else if (s.length == 1 && s[0].equals("events") && "GET".equals(ex.getRequestMethod())) {
            synchronized (mTrackerEvents) {
                LocalServer.sendJson(ex, 200, new ArrayList<Map<String, Object>>(mTrackerEvents));
            }
        }
        else {
            LocalServer.notFound(ex);
        }
    }

    /**
     * asyncAPP.php answers the app's promo popup from the content (popup/<app_name>.json) or
     * "null" when there is none; user_sub.php is the web sign-up page for a phone number and
     * password_dimenticata.php the page for a forgotten password.
     */
    void handleKiosk(HttpExchange ex) throws IOException {
        String[] s = LocalServer.segments(ex);
        Map<String, String> q = LocalServer.query(ex);
        if (s.length == 1 && s[0].equals("asyncAPP.php")) {
            File popup = new File(mContent.mContentDir, "popup/" + new File(q.getOrDefault("app_name", "")).getName() + ".json");
            String body = popup.isFile() ? mContent.text(popup) : "null";
            LocalServer.send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
        else if (s.length == 1 && s[0].equals("user_sub.php")) {
            page(ex, "Abbonamento", "<p>Richiesta di abbonamento per il numero " + html(q.getOrDefault("msisdn", ""))
                    + " ricevuta.</p><p>Riceverai un SMS con la password per accedere all'app.</p>");
        }
        else if (s.length == 1 && s[0].equals("password_dimenticata.php")) {
            // the kiosk's forgotten password page: a form for the phone number, then the answer
            Map<String, String> f = "POST".equals(ex.getRequestMethod()) ? LocalServer.form(ex) : q;
            page(ex, "Password dimenticata", f.containsKey("msisdn")
                    ? "<p>Riceverai al numero " + html(f.get("msisdn")) + " un SMS con una nuova password.</p>"
                    : "<form method=\"post\"><p>Numero di telefono: <input name=\"msisdn\"></p>"
                            + "<p><input type=\"submit\" value=\"Invia\"></p></form>");
        }
        else {
            LocalServer.notFound(ex);
        }
    }

    static void page(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        LocalServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Files of content/rss and content/web, with "{server}" replaced in text files. */
    void handleStatic(HttpExchange ex) throws IOException {
        String folder = ex.getHttpContext().getPath().substring(1);
        File root = new File(mContent.mContentDir, folder);
        File file = new File(root, String.join(File.separator, LocalServer.segments(ex)));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            LocalServer.notFound(ex);
            return;
        }
        String type = LocalServer.contentType(file.getName());
        if (type.contains("charset")) {
            LocalServer.send(ex, 200, type, mContent.text(file).getBytes(StandardCharsets.UTF_8));
        }
        else {
            LocalServer.sendFile(ex, type, file);
        }
    }
}
