/*
 * At construction, walks the content folder's subfolders in name order and loads each one that has
 * app.json. Every issue folder is turned into files under work/<appId>/<issueCode>/ before the
 * app's two catalogs and its panels tar are written, so the catalogs can read the loaded issues;
 * the production catalog leaves out test issues. Within an issue, the order of the pages in
 * issue.json fixes positions from 1 and the names pages/NNN.pdf and rasters/NNN.jpg, and
 * issue.sqlite and terms.sqlite are built from the descriptions and from PDFBox's reading of the
 * PDFs before being zipped. Extras are copied, given thumbnails and split into per-page zips, a
 * full zip without the per-page files, and a zip that also leaves out restricted files. Each
 * SQLite file is deleted when opened and gains android_metadata and user_version 1 when closed,
 * and text read through text() has {server} replaced with the base URL.
 */
package com.selsaria.viewerplus.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Reads the publisher's content folder (one folder per app: app.json, issues/<code>/issue.json
 * with page PDFs, rasters, cover, articles and extras, panels/, ads/) and builds what the app
 * downloads: the catalog SQLite file, and per issue the descriptor, rasters, search data, articles,
 * extras and pages zips, with issue.sqlite and terms.sqlite written from the descriptions and the
 * text of the PDFs.
 */
class ContentStore {

    final File mContentDir;
    final File mWorkDir;
    /** Base URL of the running server; "{server}" in the content is replaced with it. */
    final String mBaseUrl;
    final Map<String, App> mApps = new LinkedHashMap<String, App>();

    static class App {
        String id;
        File dir;
        JsonObject json;
        Map<String, Issue> issues = new LinkedHashMap<String, Issue>();
        File productionCatalog;
        File testCatalog;
        File panelsTar;
        int panelsVersion;
    }

    static class Page {
        long id;
        int position;
        boolean preview;
        File pdf;
    }

    static class Issue {
        App app;
        String code;
        long id;
        File dir;
        JsonObject json;
        boolean free;
        boolean test;
        boolean preview;
        List<Page> pages = new ArrayList<Page>();
        File descriptorZip, rastersZip, searchDataZip, articlesZip, pagesZip;
        File extrasZip, restrictedUserExtrasZip;
        /** The zips of the pages whose extras come one page at a time, by page position, and their list. */
        Map<Integer, File> extrasPageZips = new TreeMap<Integer, File>();
        File extrasDatabase;
        long pdfSize;

        Page page(int position) {
            return position >= 1 && position <= pages.size() ? pages.get(position - 1) : null;
        }
    }

    ContentStore(File contentDir, File workDir, String baseUrl) throws IOException {
        mContentDir = contentDir;
        mWorkDir = workDir;
        mBaseUrl = baseUrl;
        File[] appDirs = contentDir.listFiles();
        if (appDirs == null) {
            throw new IOException("no content folder at " + contentDir);
        }
        Arrays.sort(appDirs);
        try {
            for (File dir : appDirs) {
                if (new File(dir, "app.json").isFile()) {
                    App app = loadApp(dir);
                    mApps.put(app.id, app);
                }
            }
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
    }

    Issue issue(String appId, String code) {
        App app = appId == null ? null : mApps.get(appId);
        return app == null ? null : app.issues.get(code);
    }

    String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{server}", mBaseUrl);
    }

    JsonObject json(File f) throws IOException {
        return JsonParser.parseString(text(f)).getAsJsonObject();
    }

    // ---------------------------------------------------------------------------------------------

    private App loadApp(File dir) throws IOException, SQLException {
        App app = new App();
        app.dir = dir;
        app.json = json(new File(dir, "app.json"));
        app.id = app.json.get("appId").getAsString();
        File work = new File(mWorkDir, app.id);
        work.mkdirs();
        File[] issueDirs = new File(dir, "issues").listFiles();
        Arrays.sort(issueDirs);
        for (File issueDir : issueDirs) {
            Issue issue = loadIssue(app, issueDir, new File(work, issueDir.getName()));
            app.issues.put(issue.code, issue);
        }
        app.productionCatalog = buildCatalog(app, new File(work, "catalog.sqlite"), false);
        app.testCatalog = buildCatalog(app, new File(work, "catalog_test.sqlite"), true);
        File panels = new File(dir, "panels");
        if (new File(panels, "catalogPanels.json").isFile()) {
            app.panelsVersion = json(new File(panels, "catalogPanels.json")).get("defaultConfigurationVersion").getAsInt();
            app.panelsTar = buildPanelsTar(panels, new File(work, "conf.tar"));
        }
        return app;
    }

    private Issue loadIssue(App app, File dir, File work) throws IOException, SQLException {
        work.mkdirs();
        Issue issue = new Issue();
        issue.app = app;
        issue.dir = dir;
        issue.code = dir.getName();
        issue.json = json(new File(dir, "issue.json"));
        issue.id = issue.json.get("id").getAsLong();
        issue.free = bool(issue.json, "free");
        issue.test = bool(issue.json, "test");
        JsonArray pages = issue.json.getAsJsonArray("pages");
        for (int i = 0; i < pages.size(); i++) {
            JsonObject p = pages.get(i).getAsJsonObject();
            Page page = new Page();
            page.id = p.get("id").getAsLong();
            page.position = i + 1;
            page.preview = bool(p, "preview");
            page.pdf = new File(dir, String.format(Locale.US, "pages/%03d.pdf", page.position));
            issue.preview |= page.preview;
            issue.pdfSize += page.pdf.length();
            issue.pages.add(page);
        }

        File sqlite = new File(work, "issue.sqlite");
        buildIssueDatabase(issue, sqlite);
        issue.descriptorZip = zip(new File(work, "descriptor.zip"), "", sqlite);

        List<File> rasters = new ArrayList<File>();
        for (Page page : issue.pages) {
            rasters.add(new File(dir, String.format(Locale.US, "rasters/%03d.jpg", page.position)));
        }
        issue.rastersZip = zip(new File(work, "rasters.zip"), "", rasters.toArray(new File[0]));

        File terms = new File(work, "terms.sqlite");
        buildTermsDatabase(issue, terms);
        issue.searchDataZip = zip(new File(work, "searchdata.zip"), "", terms);

        // article files are named after the article id, as FileManager reads them
        File articles = new File(work, "articles");
        for (JsonElement e : array(issue.json, "articles")) {
            long id = e.getAsJsonObject().get("id").getAsLong();
            copy(new File(dir, "articles/" + id + ".html"), new File(articles, String.format(Locale.US, "%03d", id)));
        }
        if (articles.isDirectory()) {
            issue.articlesZip = zipTree(new File(work, "articles.zip"), articles, "articles/", null);
        }

        // the embedded files of the extras; an issue whose extras are all remote has none
        if (new File(dir, "extras").isDirectory()) {
            File extras = new File(work, "extras");
            copyTree(new File(dir, "extras"), extras);
            writeThumbnails(issue, extras);
            // the files of the extras marked "pageDownload" come in their page's own zip, not with the others
            Map<Integer, List<String>> pageFiles = pageDownloadFiles(issue, extras);
            List<String> inPageZips = new ArrayList<String>();
            for (Map.Entry<Integer, List<String>> e : pageFiles.entrySet()) {
                inPageZips.addAll(e.getValue());
                issue.extrasPageZips.put(e.getKey(), zip(new File(work, String.format(Locale.US, "extras_page_%03d.zip",
                        e.getKey())), extras, e.getValue()));
            }
            List<String> restricted = restrictedFiles(issue);
            restricted.addAll(inPageZips);
            issue.extrasZip = zipTree(new File(work, "extras.zip"), extras, "extras/", inPageZips);
            issue.restrictedUserExtrasZip = zipTree(new File(work, "extras_restricted.zip"), extras, "extras/",
                    restricted);
            if (!pageFiles.isEmpty()) {
                issue.extrasDatabase = new File(work, "extras.sqlite");
                buildExtrasDatabase(issue, pageFiles, issue.extrasDatabase);
            }
        }

        // extras.sqlite goes at the top of the pages zip: the app unzips it into the issue folder,
        // where DownloadableExtrasDBHelper opens it
        List<File> pdfs = new ArrayList<File>();
        for (Page page : issue.pages) {
            pdfs.add(page.pdf);
        }
        issue.pagesZip = zip(new File(work, "pages.zip"), "pdf/", pdfs.toArray(new File[0]));
        if (issue.extrasDatabase != null) {
            try (FileSystem zipFs = FileSystems.newFileSystem(issue.pagesZip.toPath(), (ClassLoader) null)) {
                Files.copy(issue.extrasDatabase.toPath(), zipFs.getPath("extras.sqlite"));
            }
        }
        return issue;
    }

    // ---------------------------------------------------------------------------------------------
    // SQLite files, in the schemas CatalogDataSource and IssueDataSource query
    // ---------------------------------------------------------------------------------------------

    private static Connection open(File file) throws SQLException {
        file.delete();
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        exec(c, "PRAGMA page_size = 1024");
        c.setAutoCommit(false);
        return c;
    }

    private static void close(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE android_metadata (locale TEXT)");
            s.execute("INSERT INTO android_metadata VALUES ('en_US')");
            s.execute("PRAGMA user_version = 1");
        }
        c.commit();
        c.close();
    }

    private static void exec(Connection c, String... sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            for (String q : sql) {
                s.execute(q);
            }
        }
    }

    private static void insert(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private File buildCatalog(App app, File file, boolean testCatalog) throws SQLException {
        Connection c = open(file);
        exec(c,
                "CREATE TABLE publisher (id TEXT PRIMARY KEY, name TEXT)",
                "CREATE TABLE magazine (id TEXT PRIMARY KEY, publisher_id TEXT, name TEXT, release_period TEXT, sharing_url TEXT)",
                "CREATE TABLE issue (id INTEGER PRIMARY KEY, issue_code TEXT, magazine_id TEXT, year INTEGER, number TEXT, "
                        + "label TEXT, teaser TEXT, sku TEXT, language TEXT, published TEXT, test TEXT, free TEXT, "
                        + "release_date TEXT, release_id INTEGER, release_rank INTEGER, latest_export TEXT, summary TEXT, preview TEXT, "
                        + "magazine_edition_id TEXT)",
                "CREATE TABLE issue_properties (issue_id INTEGER, name TEXT, value TEXT)",
                "CREATE TABLE issue_reader_properties (issue_id INTEGER, h_direction INTEGER, v_direction INTEGER, "
                        + "landscape_pages INTEGER, portrait_pages INTEGER)",
                "CREATE TABLE category (id INTEGER PRIMARY KEY, parent INTEGER, type TEXT, item TEXT, position INTEGER)",
                "CREATE TABLE category_localization (category_id INTEGER, language TEXT, item TEXT)",
                "CREATE TABLE magazine_edition (id TEXT, magazine_id TEXT, name TEXT, position INTEGER, default_language TEXT)",
                "CREATE TABLE magazine_supplement (parent_magazine_id TEXT, supplement_magazine_id TEXT, application_name TEXT)",
                "CREATE TABLE purchaseable_product (content_sku TEXT, product_sku TEXT, type TEXT, store TEXT)",
                "CREATE TABLE purchaseable_product_release (purchaseable_product_sku TEXT, content_sku TEXT, purchase TEXT, type TEXT, store TEXT)",
                "CREATE TABLE subscription (sku TEXT, app_name TEXT, magazine TEXT, name TEXT, duration INTEGER, "
                        + "duration_unit TEXT, active TEXT, store TEXT)");

        JsonObject publisher = app.json.getAsJsonObject("publisher");
        insert(c, "INSERT INTO publisher VALUES (?,?)", str(publisher, "id"), str(publisher, "name"));
        for (JsonElement e : array(app.json, "magazines")) {
            JsonObject m = e.getAsJsonObject();
            insert(c, "INSERT INTO magazine VALUES (?,?,?,?,?)", str(m, "id"), str(publisher, "id"), str(m, "name"),
                    str(m, "releasePeriod"), str(m, "sharingUrl"));
            JsonArray editions = array(m, "editions");
            for (int i = 0; i < editions.size(); i++) {
                JsonObject ed = editions.get(i).getAsJsonObject();
                insert(c, "INSERT INTO magazine_edition VALUES (?,?,?,?,?)", str(ed, "id"), str(m, "id"), str(ed, "name"), i + 1,
                        str(ed, "defaultLanguage"));
            }
        }
        for (Issue issue : app.issues.values()) {
            // the production catalog leaves out the issues published for testers only
            if (issue.test && !testCatalog) {
                continue;
            }
            JsonObject j = issue.json;
            insert(c, "INSERT INTO issue VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", issue.id, issue.code,
                    str(j, "magazine"), j.get("year").getAsInt(), str(j, "number"), str(j, "label"), str(j, "teaser"),
                    str(j, "sku"), str(j, "language"), "true", String.valueOf(issue.test), String.valueOf(issue.free),
                    str(j, "releaseDate"), j.get("releaseId").getAsInt(), j.get("releaseRank").getAsInt(),
                    str(j, "latestExport"), String.valueOf(bool(j, "summary")), String.valueOf(issue.preview), str(j, "edition"));
            if (j.has("properties")) {
                for (Map.Entry<String, JsonElement> p : j.getAsJsonObject("properties").entrySet()) {
                    insert(c, "INSERT INTO issue_properties VALUES (?,?,?)", issue.id, p.getKey(), p.getValue().getAsString());
                }
            }
            if (j.has("reader")) {
                JsonObject r = j.getAsJsonObject("reader");
                insert(c, "INSERT INTO issue_reader_properties VALUES (?,?,?,?,?)", issue.id, r.get("hDirection").getAsInt(),
                        r.get("vDirection").getAsInt(), r.get("landscapePages").getAsInt(), r.get("portraitPages").getAsInt());
            }
            // a paid issue is sold as a single release under its own sku, in every store
            if (!issue.free) {
                insert(c, "INSERT INTO purchaseable_product VALUES (?,?,?,?)", str(j, "sku"), str(j, "sku"), "issue", "all");
                insert(c, "INSERT INTO purchaseable_product_release VALUES (?,?,?,?,?)", str(j, "sku"), str(j, "sku"), "true",
                        "issue", "all");
            }
        }
        long categoryId = 0;
        JsonArray categories = array(app.json, "categories");
        for (int i = 0; i < categories.size(); i++) {
            JsonObject cat = categories.get(i).getAsJsonObject();
            long parent = ++categoryId;
            insert(c, "INSERT INTO category VALUES (?,?,?,?,?)", parent, null, str(cat, "type"), str(cat, "name"), i + 1);
            if (cat.has("localization")) {
                for (Map.Entry<String, JsonElement> l : cat.getAsJsonObject("localization").entrySet()) {
                    insert(c, "INSERT INTO category_localization VALUES (?,?,?)", parent, l.getKey(), l.getValue().getAsString());
                }
            }
            JsonArray items = array(cat, "items");
            for (int k = 0; k < items.size(); k++) {
                JsonObject item = items.get(k).getAsJsonObject();
                insert(c, "INSERT INTO category VALUES (?,?,?,?,?)", ++categoryId, parent, str(item, "type"), str(item, "item"), k + 1);
            }
        }
        for (JsonElement e : array(app.json, "subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            insert(c, "INSERT INTO subscription VALUES (?,?,?,?,?,?,?,?)", str(s, "sku"), app.id, str(s, "magazine"),
                    str(s, "name"), s.get("duration").getAsInt(), str(s, "durationUnit"), "true", "all");
        }
        close(c);
        return file;
    }

    private void buildIssueDatabase(Issue issue, File file) throws IOException, SQLException {
        Connection c = open(file);
        exec(c,
                "CREATE TABLE page (id INTEGER PRIMARY KEY, issue_id INTEGER, position INTEGER, label TEXT, raster TEXT, "
                        + "width REAL, height REAL, preview TEXT)",
                "CREATE TABLE section (id INTEGER PRIMARY KEY, name TEXT, position INTEGER)",
                "CREATE TABLE article (id INTEGER PRIMARY KEY, issue_id INTEGER, section_id INTEGER, title TEXT, teaser TEXT, "
                        + "author TEXT, summary TEXT, type TEXT)",
                "CREATE TABLE article_page (article_id INTEGER, page_id INTEGER)",
                "CREATE TABLE area (area_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL, "
                        + "x_norm REAL, y_norm REAL, type TEXT, z_index INTEGER)",
                "CREATE TABLE extra_content (area_id INTEGER, page_id INTEGER, title TEXT, type TEXT, caption TEXT, "
                        + "embedded TEXT, view_mode TEXT, definition TEXT, group_id INTEGER, restricted TEXT, icon TEXT)");
        JsonArray pages = issue.json.getAsJsonArray("pages");
        float[][] sizes = new float[issue.pages.size()][];
        for (Page page : issue.pages) {
            // the page size is the PDF's own media box
            try (PDDocument pdf = Loader.loadPDF(page.pdf)) {
                PDRectangle box = pdf.getPage(0).getMediaBox();
                sizes[page.position - 1] = new float[]{box.getWidth(), box.getHeight()};
            }
            insert(c, "INSERT INTO page VALUES (?,?,?,?,?,?,?,?)", page.id, issue.id, page.position,
                    str(pages.get(page.position - 1).getAsJsonObject(), "label"),
                    String.valueOf(new File(issue.dir, String.format(Locale.US, "rasters/%03d.jpg", page.position)).isFile()),
                    sizes[page.position - 1][0], sizes[page.position - 1][1], String.valueOf(page.preview));
        }
        JsonArray sections = array(issue.json, "sections");
        for (int i = 0; i < sections.size(); i++) {
            JsonObject s = sections.get(i).getAsJsonObject();
            insert(c, "INSERT INTO section VALUES (?,?,?)", s.get("id").getAsLong(), str(s, "name"), i + 1);
        }
        for (JsonElement e : array(issue.json, "articles")) {
            JsonObject a = e.getAsJsonObject();
            insert(c, "INSERT INTO article VALUES (?,?,?,?,?,?,?,?)", a.get("id").getAsLong(), issue.id,
                    a.has("section") ? a.get("section").getAsLong() : null, str(a, "title"), str(a, "teaser"),
                    str(a, "author"), String.valueOf(bool(a, "summary")), str(a, "type"));
            for (JsonElement p : array(a, "pages")) {
                insert(c, "INSERT INTO article_page VALUES (?,?)", a.get("id").getAsLong(), issue.page(p.getAsInt()).id);
            }
        }
        for (JsonElement e : array(issue.json, "extras")) {
            JsonObject x = e.getAsJsonObject();
            Page page = issue.page(x.get("page").getAsInt());
            float[] size = sizes[page.position - 1];
            float left = x.get("x").getAsFloat(), top = x.get("y").getAsFloat();
            insert(c, "INSERT INTO area VALUES (?,?,?,?,?,?,?,?,?,?)", x.get("areaId").getAsLong(), page.id, left, top,
                    x.get("width").getAsFloat(), x.get("height").getAsFloat(), left / size[0], top / size[1], "extra", 0);
            JsonObject definition = new JsonObject();
            definition.add("items", x.getAsJsonArray("items"));
            insert(c, "INSERT INTO extra_content VALUES (?,?,?,?,?,?,?,?,?,?,?)", x.get("areaId").getAsLong(), page.id,
                    str(x, "title"), str(x, "type"), str(x, "caption"), String.valueOf(bool(x, "embedded")),
                    str(x, "viewMode"), definition.toString(), null, String.valueOf(bool(x, "restricted")),
                    x.has("icon") ? str(x, "icon") : "default");
        }
        close(c);
    }

    /**
     * extras.sqlite: the pages whose extras come one page at a time, with the size of their zip as
     * the page's share of the download, and the files of each.
     */
    private void buildExtrasDatabase(Issue issue, Map<Integer, List<String>> pageFiles, File file) throws SQLException {
        Connection c = open(file);
        exec(c, "CREATE TABLE page (position INTEGER, dimension INTEGER)",
                "CREATE TABLE file (name TEXT, page_position INTEGER)");
        for (Map.Entry<Integer, List<String>> e : pageFiles.entrySet()) {
            insert(c, "INSERT INTO page VALUES (?,?)", e.getKey(), issue.extrasPageZips.get(e.getKey()).length());
            for (String name : e.getValue()) {
                insert(c, "INSERT INTO file VALUES (?,?)", name, e.getKey());
            }
        }
        close(c);
    }

    /**
     * terms.sqlite: every word of the page PDFs with its box on the page (in page units, from the
     * top left), and every word of the article texts with its number of occurrences as score.
     */
    private void buildTermsDatabase(Issue issue, File file) throws IOException, SQLException {
        Connection c = open(file);
        exec(c, "CREATE TABLE term (id INTEGER PRIMARY KEY, name TEXT, type TEXT)",
                "CREATE TABLE page_term (page_id INTEGER, term_id INTEGER, x REAL, y REAL, width REAL, height REAL)",
                "CREATE TABLE article_term (article_id INTEGER, term_id INTEGER, score INTEGER)");
        Map<String, Long> termIds = new LinkedHashMap<String, Long>();
        for (Page page : issue.pages) {
            for (WordBox w : words(page.pdf)) {
                insert(c, "INSERT INTO page_term VALUES (?,?,?,?,?,?)", page.id, termId(c, termIds, w.word), w.x, w.y, w.width,
                        w.height);
            }
        }
        for (JsonElement e : array(issue.json, "articles")) {
            long articleId = e.getAsJsonObject().get("id").getAsLong();
            String html = text(new File(issue.dir, "articles/" + articleId + ".html"));
            Map<String, Integer> counts = new TreeMap<String, Integer>();
            for (String word : html.replaceAll("<[^>]*>", " ").split("[^\\p{L}\\p{N}]+")) {
                String w = word.toLowerCase(Locale.ITALIAN);
                if (w.length() > 1) {
                    counts.merge(w, 1, Integer::sum);
                }
            }
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                insert(c, "INSERT INTO article_term VALUES (?,?,?)", articleId, termId(c, termIds, count.getKey()), count.getValue());
            }
        }
        close(c);
    }

    private static long termId(Connection c, Map<String, Long> termIds, String word) throws SQLException {
        Long id = termIds.get(word);
        if (id == null) {
            id = (long) termIds.size() + 1;
            termIds.put(word, id);
            insert(c, "INSERT INTO term VALUES (?,?,?)", id, word, "word");
        }
        return id;
    }

    static class WordBox {
        String word;
        float x, y, width, height;
    }

    private static List<WordBox> words(File pdf) throws IOException {
        final List<WordBox> words = new ArrayList<WordBox>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                WordBox box = null;
                StringBuilder sb = new StringBuilder();
                for (TextPosition tp : positions) {
                    String ch = tp.getUnicode();
                    if (ch.matches("[\\p{L}\\p{N}]+")) {
                        if (box == null) {
                            box = new WordBox();
                            box.x = tp.getXDirAdj();
                            box.y = tp.getYDirAdj() - tp.getHeightDir();
                            box.height = tp.getHeightDir();
                        }
                        sb.append(ch);
                        box.width = tp.getXDirAdj() + tp.getWidthDirAdj() - box.x;
                    }
                    else {
                        addWord(words, box, sb);
                        box = null;
                    }
                }
                addWord(words, box, sb);
            }
        };
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            stripper.getText(doc);
        }
        return words;
    }

    private static void addWord(List<WordBox> words, WordBox box, StringBuilder sb) {
        if (box != null && sb.length() > 1) {
            box.word = sb.toString().toLowerCase(Locale.ITALIAN);
            words.add(box);
        }
        sb.setLength(0);
    }

    // ---------------------------------------------------------------------------------------------
    // extras, panels, zips
    // ---------------------------------------------------------------------------------------------

    /** Extras shown as a thumbnail get thumbnail_<pageId>_<areaId>.jpg from their first image. */
    private void writeThumbnails(Issue issue, File extras) throws IOException {
        for (JsonElement e : array(issue.json, "extras")) {
            JsonObject x = e.getAsJsonObject();
            if (!"thumbnail".equals(str(x, "viewMode"))) {
                continue;
            }
            File source = new File(extras, str(x.getAsJsonArray("items").get(0).getAsJsonObject(), "fileName"));
            BufferedImage image = ImageIO.read(source);
            int w = 96, h = Math.max(1, image.getHeight() * w / image.getWidth());
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ImageIO.write(thumb, "jpg", new File(extras, "thumbnail_" + issue.page(x.get("page").getAsInt()).id + "_"
                    + x.get("areaId").getAsLong() + ".jpg"));
        }
    }

    /** The files (those of a folder item, one by one) of the embedded extras marked "pageDownload", by page. */
    private static Map<Integer, List<String>> pageDownloadFiles(Issue issue, File extras) throws IOException {
        Map<Integer, List<String>> files = new TreeMap<Integer, List<String>>();
        for (JsonElement e : array(issue.json, "extras")) {
            JsonObject x = e.getAsJsonObject();
            if (!bool(x, "pageDownload") || !bool(x, "embedded")) {
                continue;
            }
            List<String> names = files.computeIfAbsent(x.get("page").getAsInt(), k -> new ArrayList<String>());
            for (JsonElement item : x.getAsJsonArray("items")) {
                String fileName = str(item.getAsJsonObject(), "fileName");
                try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(new File(extras, fileName).toPath())) {
                    walk.filter(Files::isRegularFile).sorted()
                            .forEach(f -> names.add(extras.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return files;
    }

    /** The embedded files of restricted extras, left out of the zip for restricted users. */
    private static List<String> restrictedFiles(Issue issue) {
        List<String> files = new ArrayList<String>();
        for (JsonElement e : array(issue.json, "extras")) {
            JsonObject x = e.getAsJsonObject();
            if (bool(x, "restricted") && bool(x, "embedded")) {
                for (JsonElement item : x.getAsJsonArray("items")) {
                    if (item.getAsJsonObject().has("fileName")) {
                        files.add(str(item.getAsJsonObject(), "fileName"));
                    }
                }
            }
        }
        return files;
    }

    private File buildPanelsTar(File panels, File tar) throws IOException {
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(tar))) {
            // folders come first: the app's untar creates no parent folders for files
            putTar(out, "descriptors/", null);
            putTar(out, "resources/", null);
            File[] descriptors = panels.listFiles((d, name) -> name.endsWith(".json"));
            Arrays.sort(descriptors);
            for (File f : descriptors) {
                putTar(out, "descriptors/" + f.getName(), text(f).getBytes(StandardCharsets.UTF_8));
            }
            File[] resources = new File(panels, "resources").listFiles();
            Arrays.sort(resources);
            for (File f : resources) {
                putTar(out, "resources/" + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        return tar;
    }

    private static void putTar(TarOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new TarEntry(TarHeader.createHeader(name, data == null ? 0 : data.length,
                System.currentTimeMillis() / 1000, data == null, data == null ? 0755 : 0644)));
        if (data != null) {
            out.write(data);
        }
    }

    static File zip(File zip, String folder, File... files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (!folder.isEmpty()) {
                out.putNextEntry(new ZipEntry(folder));
                out.closeEntry();
            }
            for (File f : files) {
                out.putNextEntry(new ZipEntry(folder + f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Zips the listed files of a folder under their paths in it. */
    static File zip(File zip, File root, List<String> names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(new File(root, name).toPath(), out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Zips a folder tree under the given prefix, leaving out the listed relative paths. */
    static File zipTree(File zip, File root, String prefix, List<String> leaveOut) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            zipTree(out, root, prefix, "", leaveOut);
        }
        return zip;
    }

    private static void zipTree(ZipOutputStream out, File dir, String prefix, String relative, List<String> leaveOut)
            throws IOException {
        out.putNextEntry(new ZipEntry(prefix + relative));
        out.closeEntry();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File f : children) {
            String rel = relative + f.getName();
            if (f.isDirectory()) {
                zipTree(out, f, prefix, rel + "/", leaveOut);
            }
            else if (leaveOut == null || !leaveOut.contains(rel)) {
                out.putNextEntry(new ZipEntry(prefix + rel));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    private static void copyTree(File from, File to) throws IOException {
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copyTree(f, new File(to, f.getName()));
            }
            else {
                copy(f, new File(to, f.getName()));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }
}
