/*
 * Maps each on-disk location the viewer uses (issue PDFs, page rasters, articles, extras, SQLite
 * files, banners, resources) to a concrete path, and moves existing files when those locations are
 * reconfigured. Locations are templates holding a root token and format slots; the constructor
 * resolves the templates stored in private shared preferences against the app's storage roots, and
 * getters fill in an issue id or raster size. checkForUpdates compares configured templates with
 * stored ones; when they differ, update moves the files, stores the new templates and repoints the
 * paths. It also unzips archives, skipping entries outside the destination, and deletes a
 * downloaded issue's files and records.
 */
package com.selsaria.viewerplus.core.data.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Directory getters create their folder when it is missing, and every file getter reaches its path
 * through one of them, so asking for a file path can create directories; no getter creates the
 * file itself.
 */
public class FileManager implements IFileManager
{
    /**
     * Supplies the app-specific storage roots, which the constructor reads once.
     */
    protected Context context;

    /**
     * Annotation store: deleteIssue asks it whether a page is bound before removing that page's
     * files, then clears the issue's bookmarks, notes, highlights and paths.
     */
    protected IApplicationUtilsDataSource mAppDataSource;
    /**
     * Read once from the configuration; when true, the application descriptor database gets a
     * per-user file name.
     */
    private boolean mIsUserSpaceEnabled;
    /**
     * Current cipher setting: page files get the .vpp extension when true and .pdf when false.
     */
    private boolean cipheredContents;
    /**
     * Cipher setting in force before the current one, falling back to the current value when the
     * key is absent; when the two differ, getIssuePdfPage looks on disk for both extensions when
     * reading.
     */
    private boolean previouslyCipheredContents;

    /**
     * Configuration keys for the target location templates; a missing key falls back to the
     * matching _default value below.
     */
    private static final String CONFIG_BASE_FILE_DIR = "filemanager.baseFileDir";
    private static final String CONFIG_CACHE_DIR = "filemanager.cacheDir";
    private static final String CONFIG_DATABASES_DIR = "filemanager.databasesDir";
    private static final String CONFIG_ISSUE_DATABASES_DIR = "filemanager.issueDatabasesDir";
    private static final String CONFIG_ISSUE_DIR = "filemanager.issueDir";
    private static final String CONFIG_ISSUE_EXTERNAL_DIR = "filemanager.issueExternalDir";
    private static final String CONFIG_ISSUE_RASTERS_DIR = "filemanager.issueRastersDir";
    private static final String CONFIG_ISSUE_PDF_DIR = "filemanager.issuePdfDir";
    private static final String CONFIG_ISSUE_EXTRAS_DIR = "filemanager.issueExtrasDir";
    private static final String CONFIG_ISSUE_ARTICLES_DIR = "filemanager.issueArticlesDir";
    private static final String CONFIG_BANNER_ROOT_DIR = "filemanager.bannerRootDir";
    private static final String CONFIG_RESOURCES_ROOT_DIR = "filemanager.resourcesDir";
    /**
     * Configuration keys that override the built-in default templates; the resulting defaults also
     * serve when a shared-preferences key has never been stored.
     */
    private static final String CONFIG_DEFAULT_BASE_FILE_DIR = "filemanager.baseFileDir_default";
    private static final String CONFIG_DEFAULT_CACHE_DIR = "filemanager.cacheDir_default";
    private static final String CONFIG_DEFAULT_DATABASES_DIR = "filemanager.databasesDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_DATABASES_DIR = "filemanager.issueDatabasesDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_DIR = "filemanager.issueDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_EXTERNAL_DIR = "filemanager.issueExternalDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_RASTERS_DIR = "filemanager.issueRastersDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_PDF_DIR = "filemanager.issuePdfDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_EXTRAS_DIR = "filemanager.issueExtrasDir_default";
    private static final String CONFIG_DEFAULT_ISSUE_ARTICLES_DIR = "filemanager.issueArticlesDir_default";
    private static final String CONFIG_DEFAULT_BANNER_ROOT_DIR = "filemanager.bannerRootDir_default";
    private static final String CONFIG_DEFAULT_RESOURCES_ROOT_DIR = "filemanager.resourcesDir_default";
    /**
     * Configuration keys for the String.format patterns that name page PDFs, rasters and article
     * files.
     */
    private static final String CONFIG_PDF_STRING_FORMAT = "filemanager.pdfFormat";
    private static final String CONFIG_RASTER_STRING_FORMAT = "filemanager.rasterFormat";
    private static final String CONFIG_ARTICLE_STRING_FORMAT = "filemanager.articleFormat";

    /**
     * Root tokens a template may contain; replaceRootDir swaps them for the absolute roots
     * captured in the constructor. No token is a substring of another, so checking {INTERNAL}
     * before {INTERNAL_CACHE} cannot mistake one for the other.
     */
    private static final String ROOT_INTERNAL = "{INTERNAL}";
    private static final String ROOT_INTERNAL_CACHE = "{INTERNAL_CACHE}";
    private static final String ROOT_EXTERNAL = "{EXTERNAL}";
    private static final String ROOT_EXTERNAL_CACHE = "{EXTERNAL_CACHE}";
    private static final String ROOT_SDCARD = "{SDCARD}";

    /**
     * Folder created per issue under the cache directory by getIssuePdfTempDir.
     */
    private static final String PDF_TEMP_FOLDER_NAME = ".tmp";
    private static final String SCREENCAPTURES_FOLDER_NAME = "screencaptures";
    private static final String EXTRAS_FOLDER_NAME = "extras";
    /**
     * File names joined onto the databases directory; the two catalog names get an appId_ prefix
     * and the application name may get a userId_ prefix.
     */
    private static final String CATALOG_DATABASE_NAME = "catalog.sqlite";
    private static final String EXTERNAL_CATALOG_DATABASE_NAME = "ext_catalog.json";
    private static final String APPLICATION_DESCRIPTOR_DATABASE_NAME = "application.sqlite";
    private static final String STAGING_AREA_DESCRIPTOR_DATABASE_NAME = "staging_area.sqlite";
    private static final String NOTEBOOK_DESCRIPTOR_DATABASE_NAME = "notebook.sqlite";
    private static final String TAGS_DESCRIPTOR_DATABASE_NAME = "tags.sqlite";

    private static final String DOWNLOADED_FLAG_FILE_NAME = ".check";
    private static final String CANREAD_FLAG_FILE_NAME = ".readable";

    private static final String PREVIEW_DOWNLOADED_FLAG_FILE_NAME = ".prw";

    /**
     * Shared-preferences keys holding the templates whose files are currently on disk; in this
     * class only checkForUpdates, when nothing changed, and update, after moving, rewrite them.
     */
    private static final String SHARED_PREFERENCES_BASE_FILE_DIR_KEY = "baseFileDir";
    private static final String SHARED_PREFERENCES_CACHE_DIR_KEY = "cacheDir";
    private static final String SHARED_PREFERENCES_DATABASES_DIR_KEY = "databasesDir";
    private static final String SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY = "issueDatabasesDir";
    private static final String SHARED_PREFERENCES_ISSUE_DIR_KEY = "issueDir";
    private static final String SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY = "issueExternalDir";
    private static final String SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY = "issueRastersDir";
    private static final String SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY = "issuePdfDir";
    private static final String SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY = "issueExtrasDir";
    private static final String SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY = "issueArticlesDir";
    private static final String SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY = "bannerRootDir";
    private static final String SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY = "resourcesDir";

    /**
     * Default name patterns: a page position padded with zeros to at least three digits, then an
     * extension, so page 7 with .pdf gives 007.pdf and page 1234 gives 1234.pdf; articles use the
     * number alone, 12 giving 012.
     */
    private static final String DEFAULT_PDF_STRING_FORMAT = "%03d%s";
    private static final String DEFAULT_RASTER_STRING_FORMAT = "%03d%s";
    private static final String DEFAULT_ARTICLE_STRING_FORMAT = "%03d";

    /**
     * Absolute storage roots captured in the constructor and substituted for the root tokens.
     */
    private String internalRoot;
    private String externalRoot;
    private String internalCacheRoot;
    private String externalCacheRoot;
    private String sdCardRoot;

    /**
     * Templates the configuration asks for, or the default when a key is absent; these are the
     * destinations of a move.
     */
    String baseFileDirFromVpConfiguration;
    String cacheDirFromVpConfiguration;
    String databasesDirFromVpConfiguration;
    String issueDatabasesDirFromVpConfiguration;
    String issueDirFromVpConfiguration;
    String issueExternalDirFromVpConfiguration;
    String issueRastersDirFromVpConfiguration;
    String issuePdfDirFromVpConfiguration;
    String issueExtrasDirFromVpConfiguration;
    String issueArticlesDirFromVpConfiguration;
    String bannerDirFromVpConfiguration;
    String resourcesDirFromVpConfiguration;

    /**
     * Templates stored in shared preferences, or the default when never stored; they describe
     * where files are now, and the active paths are built from them at start-up.
     */
    private String baseFileDirFromSharedPreferences;
    private String cacheDirFromSharedPreferences;
    private String databasesDirFromSharedPreferences;
    private String issueDatabasesDirFromSharedPreferences;
    private String issueDirFromSharedPreferences;
    private String issueExternalDirFromSharedPreferences;
    private String issueRastersDirFromSharedPreferences;
    private String issuePdfDirFromSharedPreferences;
    private String issueExtrasDirFromSharedPreferences;
    private String issueArticlesDirFromSharedPreferences;
    private String bannerDirFromSharedPreferences;
    private String resourcesDirFromSharedPreferences;

    /**
     * Active resolved locations. The three Files are complete directories; the Strings are still
     * format templates with %1$s for the issue id and, for rasters, %2$s for the raster size,
     * filled in by the getters.
     */
    private File baseFilesDir;
    private File cacheDir;
    private File databasesDir;
    private String issueDatabasesDir;
    private String issueDir;
    private String issueExternalDir;
    private String issueRastersDir;
    private String issuePdfDir;
    private String issueExtrasDir;
    private String issueArticlesDir;
    private String bannerRootDir;
    private String resourcesDir;

    /**
     * Name patterns read from the configuration: the PDF and raster patterns take an int page
     * position then an extension string, the article pattern takes a Long id.
     */
    private String pdfStringFormat;
    private String rasterStringFormat;
    private String articleStringFormat;

    private VPConfiguration vpConf;

    /**
     * Preferences file named after this class's simple name and private to the app, remembering
     * the templates whose files are on disk.
     */
    SharedPreferences shp;

    /**
     * Captures every storage root before calling initDirectories, because resolving templates
     * there reads those root fields; the cipher flags are read here so getIssuePdfPage can compare
     * them.
     */
    public FileManager(Context context)
    {
        this.context = context;

        mAppDataSource = ApplicationUtilsDataSource.getInstance();

        this.vpConf = VPApplication.getInstance().getVPConfiguration();

        this.shp = VPApplication.getInstance().getSharedPreferences(FileManager.class.getSimpleName(), Context.MODE_PRIVATE);

        // Roots are absolute paths: internal files directory, external app files directory,
        // internal cache, external cache, and the shared external storage directory.
        this.internalRoot = this.context.getFilesDir().getAbsolutePath();
        this.externalRoot = this.context.getExternalFilesDir(null).getAbsolutePath();
        this.internalCacheRoot = this.context.getCacheDir().getAbsolutePath();
        this.externalCacheRoot = this.context.getExternalCacheDir().getAbsolutePath();
        this.sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

        mIsUserSpaceEnabled = vpConf.isUserSpaceEnabled();
        cipheredContents = vpConf.areCipheredContents();
        // Falls back to the current setting, so without this key both flags match and page names
        // follow the current setting only.
        previouslyCipheredContents = vpConf.getBooleanForKey("contents.previouslyCipheredContents", cipheredContents);

        this.initDirectories();
    }

    /**
     * Builds three layers per location: a default (configurable through a _default key, else a
     * built-in template), the configured target (explicit key, else that default), and the stored
     * value (preference, else the same default). Active paths come from the stored layer, so a
     * configuration change moves nothing and changes no path until update runs. Example: on a
     * first run with no stored issueDir and a configured issueDir of {EXTERNAL}/%1$s, the stored
     * layer is {INTERNAL}/%1$s, issues are still read from internal storage, and checkForUpdates
     * reports a change.
     */
    private void initDirectories()
    {
        VPConfigurationElement baseFileDirElement = this.vpConf.getValueForKey(CONFIG_BASE_FILE_DIR);
        VPConfigurationElement cacheDirElement = this.vpConf.getValueForKey(CONFIG_CACHE_DIR);
        VPConfigurationElement databasesDirElement = this.vpConf.getValueForKey(CONFIG_DATABASES_DIR);
        VPConfigurationElement issueDatabasesDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_DATABASES_DIR);
        VPConfigurationElement issueDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_DIR);
        VPConfigurationElement issueExternalDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_EXTERNAL_DIR);
        VPConfigurationElement issueRastersDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_RASTERS_DIR);
        VPConfigurationElement issuePdfDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_PDF_DIR);
        VPConfigurationElement issueExtrasDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_EXTRAS_DIR);
        VPConfigurationElement issueArticlesDirElement = this.vpConf.getValueForKey(CONFIG_ISSUE_ARTICLES_DIR);
        VPConfigurationElement bannerDirElement = this.vpConf.getValueForKey(CONFIG_BANNER_ROOT_DIR);
        VPConfigurationElement resourcesDirElement = this.vpConf.getValueForKey(CONFIG_RESOURCES_ROOT_DIR);

        // Built-in defaults keep issue content under the internal files root keyed by issue id,
        // rasters one level deeper by size, extras and the external issue folder on shared storage
        // under vp_extras, and resources under the external app files root. Example: the raster
        // template for issue 42 and size 30 becomes <internal root>/42/30.
        String DEFAULT_BASE_FILE_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_BASE_FILE_DIR, ROOT_INTERNAL);
        String DEFAULT_CACHE_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_CACHE_DIR, ROOT_INTERNAL_CACHE);
        String DEFAULT_DATABASES_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_DATABASES_DIR, ROOT_INTERNAL + "/databases");
        String DEFAULT_ISSUE_DATABASES_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_DATABASES_DIR, ROOT_INTERNAL + "/databases/%1$s");
        String DEFAULT_ISSUE_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_DIR, ROOT_INTERNAL + "/%1$s");
        String DEFAULT_ISSUE_EXTERNAL_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_EXTERNAL_DIR, ROOT_SDCARD + "/vp_extras/%1$s");
        String DEFAULT_ISSUE_RASTERS_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_RASTERS_DIR, ROOT_INTERNAL + "/%1$s/%2$s");
        String DEFAULT_ISSUE_PDF_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_PDF_DIR, ROOT_INTERNAL + "/%1$s/pdf");
        String DEFAULT_ISSUE_EXTRAS_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_EXTRAS_DIR, ROOT_SDCARD + "/vp_extras/%1$s/extras");
        String DEFAULT_ISSUE_ARTICLES_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_ARTICLES_DIR, ROOT_INTERNAL + "/%1$s/articles");
        String DEFAULT_BANNER_ROOT_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_BANNER_ROOT_DIR, ROOT_INTERNAL + "/banners");
        String DEFAULT_RESOURCES_ROOT_DIR = this.vpConf.getStringForKey(CONFIG_DEFAULT_RESOURCES_ROOT_DIR, ROOT_EXTERNAL + "/res");

        // Only a missing element falls back to the default; a present one supplies the target
        // template as given.
        this.baseFileDirFromVpConfiguration = baseFileDirElement != null ? baseFileDirElement.stringValue() : DEFAULT_BASE_FILE_DIR;
        this.cacheDirFromVpConfiguration = cacheDirElement != null ? cacheDirElement.stringValue() : DEFAULT_CACHE_DIR;
        this.databasesDirFromVpConfiguration = databasesDirElement != null ? databasesDirElement.stringValue() : DEFAULT_DATABASES_DIR;
        this.issueDatabasesDirFromVpConfiguration = issueDatabasesDirElement != null ? issueDatabasesDirElement.stringValue() : DEFAULT_ISSUE_DATABASES_DIR;
        this.issueDirFromVpConfiguration = issueDirElement != null ? issueDirElement.stringValue() : DEFAULT_ISSUE_DIR;
        this.issueExternalDirFromVpConfiguration = issueExternalDirElement != null ? issueExternalDirElement.stringValue() : DEFAULT_ISSUE_EXTERNAL_DIR;
        this.issueRastersDirFromVpConfiguration = issueRastersDirElement != null ? issueRastersDirElement.stringValue() : DEFAULT_ISSUE_RASTERS_DIR;
        this.issuePdfDirFromVpConfiguration = issuePdfDirElement != null ? issuePdfDirElement.stringValue() : DEFAULT_ISSUE_PDF_DIR;
        this.issueExtrasDirFromVpConfiguration = issueExtrasDirElement != null ? issueExtrasDirElement.stringValue() : DEFAULT_ISSUE_EXTRAS_DIR;
        this.issueArticlesDirFromVpConfiguration = issueArticlesDirElement != null ? issueArticlesDirElement.stringValue() : DEFAULT_ISSUE_ARTICLES_DIR;
        this.bannerDirFromVpConfiguration = bannerDirElement != null ? bannerDirElement.stringValue() : DEFAULT_BANNER_ROOT_DIR;
        this.resourcesDirFromVpConfiguration = resourcesDirElement != null ? resourcesDirElement.stringValue() : DEFAULT_RESOURCES_ROOT_DIR;

        XRLog.v("vpconf: " + this.baseFileDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.cacheDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.databasesDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.issueDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.issueExternalDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.issueRastersDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.issuePdfDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.issueExtrasDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.issueArticlesDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.bannerDirFromVpConfiguration);
        XRLog.v("vpconf: " + this.resourcesDirFromVpConfiguration);


        // The same defaults serve when no value was ever stored, so on a fresh install a location
        // whose configuration key is absent compares equal and needs no move.
        this.baseFileDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, DEFAULT_BASE_FILE_DIR);
        this.cacheDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_CACHE_DIR_KEY, DEFAULT_CACHE_DIR);
        this.databasesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_DATABASES_DIR_KEY, DEFAULT_DATABASES_DIR);
        this.issueDatabasesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, DEFAULT_ISSUE_DATABASES_DIR);
        this.issueDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_DIR_KEY, DEFAULT_ISSUE_DIR);
        this.issueExternalDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, DEFAULT_ISSUE_EXTERNAL_DIR);
        this.issueRastersDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, DEFAULT_ISSUE_RASTERS_DIR);
        this.issuePdfDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, DEFAULT_ISSUE_PDF_DIR);
        this.issueExtrasDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, DEFAULT_ISSUE_EXTRAS_DIR);
        this.issueArticlesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, DEFAULT_ISSUE_ARTICLES_DIR);
        this.bannerDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, DEFAULT_BANNER_ROOT_DIR);
        this.resourcesDirFromSharedPreferences = this.shp.getString(SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY, DEFAULT_RESOURCES_ROOT_DIR);

        XRLog.v("shared_prefs: " + this.baseFileDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.cacheDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.databasesDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.issueDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.issueExternalDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.issueRastersDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.issuePdfDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.issueExtrasDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.issueArticlesDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.bannerDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + this.resourcesDirFromSharedPreferences);



        // Resolved from the stored templates, not the configured ones, because files stay where
        // the stored templates say until update moves them.
        this.baseFilesDir = new File(this.replaceRootDir(this.baseFileDirFromSharedPreferences));
        this.cacheDir = new File(this.replaceRootDir(this.cacheDirFromSharedPreferences));
        this.databasesDir = new File(this.replaceRootDir(this.databasesDirFromSharedPreferences));
        this.issueDatabasesDir = this.replaceRootDir(this.issueDatabasesDirFromSharedPreferences);
        this.issueDir = this.replaceRootDir(this.issueDirFromSharedPreferences);
        this.issueExternalDir = this.replaceRootDir(this.issueExternalDirFromSharedPreferences);
        this.issueRastersDir = this.replaceRootDir(this.issueRastersDirFromSharedPreferences);
        this.issuePdfDir = this.replaceRootDir(this.issuePdfDirFromSharedPreferences);
        this.issueExtrasDir = this.replaceRootDir(this.issueExtrasDirFromSharedPreferences);
        this.issueArticlesDir = this.replaceRootDir(this.issueArticlesDirFromSharedPreferences);
        this.bannerRootDir = this.replaceRootDir(this.bannerDirFromSharedPreferences);
        this.resourcesDir = this.replaceRootDir(this.resourcesDirFromSharedPreferences);

        XRLog.v("DIR: " + this.baseFilesDir.getAbsolutePath());
        XRLog.v("DIR: " + this.cacheDir.getAbsolutePath());
        XRLog.v("DIR: " + this.databasesDir.getAbsolutePath());
        XRLog.v("DIR: " + this.issueDir);
        XRLog.v("DIR: " + this.issueExternalDir);
        XRLog.v("DIR: " + this.issueRastersDir);
        XRLog.v("DIR: " + this.issuePdfDir);
        XRLog.v("DIR: " + this.issueExtrasDir);
        XRLog.v("DIR: " + this.issueArticlesDir);
        XRLog.v("DIR: " + this.bannerRootDir);
        XRLog.v("DIR: " + this.resourcesDir);

        // Name patterns do not go through the stored layer and take effect at once; nothing in
        // this class renames files already on disk when they change.
        this.pdfStringFormat = this.vpConf.getStringForKey(CONFIG_PDF_STRING_FORMAT, DEFAULT_PDF_STRING_FORMAT);
        this.rasterStringFormat = this.vpConf.getStringForKey(CONFIG_RASTER_STRING_FORMAT, DEFAULT_RASTER_STRING_FORMAT);
        XRLog.e("RASTER STRING FORMAT : " + this.rasterStringFormat);
        this.articleStringFormat = this.vpConf.getStringForKey(CONFIG_ARTICLE_STRING_FORMAT, DEFAULT_ARTICLE_STRING_FORMAT);


    }

    /**
     * Replaces every occurrence of the first root token found, checking internal, internal cache,
     * external, external cache, then SD card, so a template holding two different tokens keeps the
     * later one. A path without any token comes back unchanged, which lets already-resolved paths
     * pass through again. Example: {INTERNAL}/%1$s/pdf becomes <files dir>/%1$s/pdf, still
     * carrying its format slot.
     */
    private String replaceRootDir(String path)
    {
        if (path.contains(ROOT_INTERNAL))
        {
            path = path.replace(ROOT_INTERNAL, this.internalRoot);
        }
        else if (path.contains(ROOT_INTERNAL_CACHE))
        {
            path = path.replace(ROOT_INTERNAL_CACHE, this.internalCacheRoot);
        }
        else if (path.contains(ROOT_EXTERNAL))
        {
            path = path.replace(ROOT_EXTERNAL, this.externalRoot);
        }
        else if (path.contains(ROOT_EXTERNAL_CACHE))
        {
            path = path.replace(ROOT_EXTERNAL_CACHE, this.externalCacheRoot);
        }
        else if (path.contains(ROOT_SDCARD))
        {
            path = path.replace(ROOT_SDCARD, this.sdCardRoot);
        }

        return path;
    }

    /**
     * Returns true when any of the twelve configured templates differs from its stored one,
     * meaning update must be called to move files. When none differ it writes all twelve
     * configured values to preferences, which on a fresh install records the defaults so later
     * runs compare against stored values; when something differs nothing is written here, leaving
     * that to update.
     */
    public boolean checkForUpdates()
    {
        XRLog.d("checking for updates");

        boolean needUpdate = false;

        // This first pass only logs each changed key; the result is computed by the chain that
        // follows.
        if (!this.baseFileDirFromVpConfiguration.equals(this.baseFileDirFromSharedPreferences))
        {
            XRLog.d("baseFileDirChanged");

        }
        if (!this.cacheDirFromVpConfiguration.equals(this.cacheDirFromSharedPreferences))
        {
            XRLog.d("cacheDirChanged");
        }
        if (!this.databasesDirFromVpConfiguration.equals(this.databasesDirFromSharedPreferences))
        {
            XRLog.d("databasesDirChanged");
        }
        if (!this.issueDatabasesDirFromVpConfiguration.equals(this.issueDatabasesDirFromSharedPreferences))
        {
            XRLog.d("issueDatabasesDirChanged");
        }
        if (!this.issueDirFromVpConfiguration.equals(this.issueDirFromSharedPreferences))
        {
            XRLog.d("issueDirChanged");
        }
        if (!this.issueExternalDirFromVpConfiguration.equals(this.issueExternalDirFromSharedPreferences))
        {
            XRLog.d("issueExternalDirChanged");
        }
        if (!this.issueRastersDirFromVpConfiguration.equals(this.issueRastersDirFromSharedPreferences))
        {
            XRLog.d("issueRastersDirChanged");
        }
        if (!this.issuePdfDirFromVpConfiguration.equals(this.issuePdfDirFromSharedPreferences))
        {
            XRLog.d("issuePdfDirChanged");
        }
        if (!this.issueExtrasDirFromVpConfiguration.equals(this.issueExtrasDirFromSharedPreferences))
        {
            XRLog.d("issueExtrasDirChanged");
        }
        if (!this.issueArticlesDirFromVpConfiguration.equals(this.issueArticlesDirFromSharedPreferences))
        {
            XRLog.d("issueArticlesDirChanged");
        }
        if (!this.bannerDirFromVpConfiguration.equals(this.bannerDirFromSharedPreferences))
        {
            XRLog.d("bannerDirChanged");
        }
        if (!this.resourcesDirFromVpConfiguration.equals(this.resourcesDirFromSharedPreferences))
        {
            XRLog.d("resourcesDirChanged");
        }

        // Each test runs only while no difference has been found, so needUpdate turns true at the
        // first changed key and stays true.
        if (!needUpdate)
            needUpdate = !this.baseFileDirFromVpConfiguration.equals(this.baseFileDirFromSharedPreferences);

        if (!needUpdate)
            needUpdate = !this.cacheDirFromVpConfiguration.equals(this.cacheDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.databasesDirFromVpConfiguration.equals(this.databasesDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issueDatabasesDirFromVpConfiguration.equals(this.issueDatabasesDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issueDirFromVpConfiguration.equals(this.issueDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issueExternalDirFromVpConfiguration.equals(this.issueExternalDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issueRastersDirFromVpConfiguration.equals(this.issueRastersDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issuePdfDirFromVpConfiguration.equals(this.issuePdfDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issueExtrasDirFromVpConfiguration.equals(this.issueExtrasDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.issueArticlesDirFromVpConfiguration.equals(this.issueArticlesDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.bannerDirFromVpConfiguration.equals(this.bannerDirFromSharedPreferences);
        if (!needUpdate)
            needUpdate = !this.resourcesDirFromVpConfiguration.equals(this.resourcesDirFromSharedPreferences);

        if (!needUpdate)
        {
            XRLog.d("no updates");
            SharedPreferences.Editor ed = this.shp.edit();
            ed.putString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, this.issueDatabasesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_DIR_KEY, this.issueDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, this.issueExternalDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, this.issueRastersDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, this.issuePdfDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, this.issueExtrasDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, this.issueArticlesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, this.baseFileDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_CACHE_DIR_KEY, this.cacheDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_DATABASES_DIR_KEY, this.databasesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, this.bannerDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY, this.resourcesDirFromVpConfiguration);
            // commit writes synchronously, so the stored templates are on disk before the method
            // returns.
            ed.commit();
        }

        return needUpdate;
    }

    /**
     * Moves files from the stored locations to the configured ones, then repoints the fields.
     * Per-issue templates are handled for each catalog issue id, formatting old and new template
     * with that id; banners and resources move as whole trees; base, cache and databases
     * directories move last. An IOException from any move skips the preferences commit, so the old
     * templates stay stored and a later checkForUpdates reports the change again. The listener,
     * which must not be null, is then called on the calling thread in either case.
     */
    public void update(Context context, OnFinishUpdateListener lst)
    {

        try
        {
            SharedPreferences.Editor ed = this.shp.edit();
            // Ids come from the catalog, so only the folders of issues the catalog knows are moved
            // one by one.
            List<Long> ids = CatalogDataSource.getInstance().getIssueIds();

            //issues
            for (Long issueId : ids)
            {
                //move databases
                if (!this.issueDatabasesDirFromVpConfiguration.equals(this.issueDatabasesDirFromSharedPreferences))
                {
                    // Example: with a stored template {INTERNAL}/databases/%1$s and issue 42, the
                    // source is <files dir>/databases/42 and the destination applies 42 to the
                    // configured template; a source that does not exist is skipped.
                    File from = new File(String.format(this.replaceRootDir(this.issueDatabasesDirFromSharedPreferences), String.valueOf(issueId)));
                    if (from.exists())
                    {
                        XRLog.i("moving issueDatabasesDir");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueDatabasesDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                //move issues
                if (!this.issueDirFromVpConfiguration.equals(this.issueDirFromSharedPreferences))
                {
                    File from = new File(String.format(this.replaceRootDir(this.issueDirFromSharedPreferences), String.valueOf(issueId)));
                    if (from.exists())
                    {
                        XRLog.i("moving issueDir");
                        // The single-issue recursiveMove skips this issue's other known folders,
                        // so with the default templates moving <files dir>/42 leaves /42/pdf,
                        // /42/articles, /42/15 and /42/30 for their own steps.
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                //move external issues
                if (!this.issueExternalDirFromVpConfiguration.equals(this.issueExternalDirFromSharedPreferences))
                {
                    File from = new File(String.format(this.replaceRootDir(this.issueExternalDirFromSharedPreferences), String.valueOf(issueId)));
                    if (from.exists())
                    {
                        XRLog.i("moving issueExternalDir");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueExternalDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }

                }

                //move rasters
                if (!this.issueRastersDirFromVpConfiguration.equals(this.issueRastersDirFromSharedPreferences))
                {
                    // Only the 15 and 30 raster size folders are moved, the size filling the
                    // template's second slot; other folders under the same template are not
                    // handled by this step.
                    File from = new File(String.format(this.replaceRootDir(this.issueRastersDirFromSharedPreferences), String.valueOf(issueId), "15"));
                    if (from.exists())
                    {
                        XRLog.i("moving rasters 15dpi");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueRastersDirFromVpConfiguration), String.valueOf(issueId), "15")), issueId);
                    }

                    from = new File(String.format(this.replaceRootDir(this.issueRastersDirFromSharedPreferences), String.valueOf(issueId), "30"));
                    if (from.exists())
                    {
                        XRLog.i("moving rasters 30dpi");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueRastersDirFromVpConfiguration), String.valueOf(issueId), "30")), issueId);
                    }
                }

                //move pdfs
                if (!this.issuePdfDirFromVpConfiguration.equals(this.issuePdfDirFromSharedPreferences))
                {
                    File from = new File(String.format(this.replaceRootDir(this.issuePdfDirFromSharedPreferences), String.valueOf(issueId)));
                    if (from.exists())
                    {
                        XRLog.i("moving issuePdfDir");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issuePdfDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                //move extras
                if (!this.issueExtrasDirFromVpConfiguration.equals(this.issueExtrasDirFromSharedPreferences))
                {
                    File from = new File(String.format(this.replaceRootDir(this.issueExtrasDirFromSharedPreferences), String.valueOf(issueId)));
                    if (from.exists())
                    {
                        XRLog.i("moving issueExtrasDir");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueExtrasDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }

                }

                //move articles
                if (!this.issueArticlesDirFromVpConfiguration.equals(this.issueArticlesDirFromSharedPreferences))
                {
                    File from = new File(String.format(this.replaceRootDir(this.issueArticlesDirFromSharedPreferences), String.valueOf(issueId)));
                    if (from.exists())
                    {
                        XRLog.i("moving articlesDir");
                        this.recursiveMove(from, new File(String.format(this.replaceRootDir(this.issueArticlesDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }
            }

            //banners
            if (!this.bannerDirFromVpConfiguration.equals(this.bannerDirFromSharedPreferences))
            {
                File from = new File(this.replaceRootDir(this.bannerDirFromSharedPreferences));
                if (from.exists())
                {
                    XRLog.i("moving bannerDir");
                    // Banner and resource trees use the list form of recursiveMove, which protects
                    // the known folders of every catalog issue rather than one.
                    this.recursiveMove(from, new File(this.replaceRootDir(this.bannerDirFromVpConfiguration)), ids);
                }
            }

            //resources
            if (!this.resourcesDirFromVpConfiguration.equals(this.resourcesDirFromSharedPreferences))
            {
                File from = new File(this.replaceRootDir(this.resourcesDirFromSharedPreferences));
                if (from.exists())
                {
                    XRLog.i("moving resourcesDir");
                    this.recursiveMove(from, new File(this.replaceRootDir(this.resourcesDirFromVpConfiguration)), ids);
                }
            }

            //changing app preferences
            ed.putString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, this.issueDatabasesDirFromVpConfiguration);
            // These keys are set whether or not they changed; an unchanged key receives the value
            // it already holds.
            ed.putString(SHARED_PREFERENCES_ISSUE_DIR_KEY, this.issueDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, this.issueExternalDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, this.issueRastersDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, this.issuePdfDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, this.issueExtrasDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, this.issueArticlesDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, this.bannerDirFromVpConfiguration);
            ed.putString(SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY, this.resourcesDirFromVpConfiguration);

            // Base, cache and databases directories move only when changed, each File field being
            // replaced right after its move; the per-issue fields still hold the old resolved
            // templates here, so the protection checks in these moves match the folders' old
            // places.
            if (!this.baseFileDirFromVpConfiguration.equals(this.baseFileDirFromSharedPreferences))
            {
                this.recursiveMove(new File(this.replaceRootDir(this.baseFileDirFromSharedPreferences)), new File(this.replaceRootDir(this.baseFileDirFromVpConfiguration)), ids);
                ed.putString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, this.baseFileDirFromVpConfiguration);
                this.baseFilesDir = new File(this.replaceRootDir(this.baseFileDirFromVpConfiguration));
            }

            if (!this.cacheDirFromVpConfiguration.equals(this.cacheDirFromSharedPreferences))
            {
                this.recursiveMove(new File(this.replaceRootDir(this.cacheDirFromSharedPreferences)), new File(this.replaceRootDir(this.cacheDirFromVpConfiguration)), ids);
                ed.putString(SHARED_PREFERENCES_CACHE_DIR_KEY, this.cacheDirFromVpConfiguration);
                this.cacheDir = new File(this.replaceRootDir(this.cacheDirFromVpConfiguration));
            }

            if (!this.databasesDirFromVpConfiguration.equals(this.databasesDirFromSharedPreferences))
            {
                this.recursiveMove(new File(this.replaceRootDir(this.databasesDirFromSharedPreferences)), new File(this.replaceRootDir(this.databasesDirFromVpConfiguration)), ids);
                ed.putString(SHARED_PREFERENCES_DATABASES_DIR_KEY, this.databasesDirFromVpConfiguration);
                this.databasesDir = new File(this.replaceRootDir(this.databasesDirFromVpConfiguration));
            }

            // From here the getters format the configured templates, matching where the files were
            // just moved.
            this.issueDatabasesDir = this.replaceRootDir(this.issueDatabasesDirFromVpConfiguration);
            this.issueDir = this.replaceRootDir(this.issueDirFromVpConfiguration);
            this.issueExternalDir = this.replaceRootDir(this.issueExternalDirFromVpConfiguration);
            this.issueRastersDir = this.replaceRootDir(this.issueRastersDirFromVpConfiguration);
            this.issuePdfDir = this.replaceRootDir(this.issuePdfDirFromVpConfiguration);
            this.issueExtrasDir = this.replaceRootDir(this.issueExtrasDirFromVpConfiguration);
            this.issueArticlesDir = this.replaceRootDir(this.issueArticlesDirFromVpConfiguration);
            this.issueArticlesDir = this.replaceRootDir(this.issueArticlesDirFromVpConfiguration);
            this.bannerRootDir = this.replaceRootDir(this.bannerDirFromVpConfiguration);
            this.resourcesDir = this.replaceRootDir(this.resourcesDirFromVpConfiguration);

            // Nothing reaches preferences before this commit, so an exception from any move above
            // leaves the stored templates as they were.
            ed.commit();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached after success and after a caught IOException alike.
        lst.onFinish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getBaseFileDir()
     */
    @Override
    public File getBaseFileDir()
    {
        // The same field object is returned each time; update replaces it when the base location
        // moves, and mkdirs also creates missing parents.
        if (!this.baseFilesDir.exists())
        {
            this.baseFilesDir.mkdirs();
        }
        return this.baseFilesDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getCacheDir()
     */
    @Override
    public File getCacheDir()
    {
        // Also the parent of the per-issue PDF temporary folders, so they follow a cache move.
        if (!this.cacheDir.exists())
        {
            this.cacheDir.mkdirs();
        }
        return this.cacheDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getDatabasesDir()
     */
    @Override
    public File getDatabasesDir()
    {
        // mkdir creates only the last path component, so the parent must already exist for the
        // folder to be created.
        if (!this.databasesDir.exists())
        {
            this.databasesDir.mkdir();
        }
        return this.databasesDir;
    }

    /**
     * Formats the resolved template with String.valueOf(issueId), so any object works as an id;
     * with the default template issue 42 gives <files dir>/databases/42, created with parents if
     * missing.
     */
    @Override
    public File getIssueDatabasesDir(Object issueId)
    {
        File issueDatabaseDir = new File(String.format(this.issueDatabasesDir, String.valueOf(issueId)));
        if (!issueDatabaseDir.exists())
        {
            issueDatabaseDir.mkdirs();
        }
        return issueDatabaseDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getCatalogDescriptorDatabase(java.lang.String)
     */
    @Override
    public File getCatalogDescriptorDatabase(String appId)
    {
        // Example: appId demo gives <databases dir>/demo_catalog.sqlite; the directory's toString
        // supplies its path.
        return new File(this.getDatabasesDir() + File.separator + appId + "_" + CATALOG_DATABASE_NAME);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getExternalCatalogDescriptorDatabase(java.lang.String)
     */
    @Override
    public File getExternalCatalogDescriptorDatabase(String appId)
    {
        // Same folder and appId_ prefix as the catalog database, with the ext_catalog.json name.
        return new File(this.getDatabasesDir() + File.separator + appId + "_" + EXTERNAL_CATALOG_DATABASE_NAME);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getApplicationDescriptorDatabase()
     */
    @Override
    public File getApplicationDescriptorDatabase()
    {
        // With user spaces on and a non-empty user id u1 the file is u1_application.sqlite; a null
        // or empty id, or user spaces off, gives the shared application.sqlite.
        if (this.mIsUserSpaceEnabled)
        {
            String userId = VPApplication.getInstance().getUserId_2();
            if (userId != null && userId.length() > 0)
                return new File(this.getDatabasesDir() + File.separator + userId + "_" + APPLICATION_DESCRIPTOR_DATABASE_NAME);
            else
                return new File(this.getDatabasesDir() + File.separator + APPLICATION_DESCRIPTOR_DATABASE_NAME);
        }
        else
            return new File(this.getDatabasesDir() + File.separator + APPLICATION_DESCRIPTOR_DATABASE_NAME);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getIssueDescriptorDatabase(java.lang.Object)
     */
    @Override
    public File getIssueDescriptorDatabase(Object issueId)
    {

        // issue.sqlite sits beside terms.sqlite in the per-issue databases folder, which the
        // getter creates if missing.
        return new File(this.getIssueDatabasesDir(issueId) + File.separator + "issue.sqlite");
    }

    @Override
    public File getIssueTermsDatabase(Object issueId)
    {
        return new File(this.getIssueDatabasesDir(issueId) + File.separator + "terms.sqlite");
    }

    /**
     * Both extras databases live in the issue folder, not the issue databases folder, and
     * deleteIssue removes each one separately.
     */
    @Override
    public File getDownloadableExtrasDatabase(Object issueId)
    {
        return new File(this.getIssueDir(issueId) + File.separator + "extras.sqlite");
    }

    @Override
    public File getDownloadedExtrasDatabase(Object issueId)
    {
        return new File(this.getIssueDir(issueId) + File.separator + "extras_downloaded.sqlite");
    }

    /**
     * With the default template issue 42 gives <files dir>/42, created if missing.
     */
    @Override
    public File getIssueDir(Object issueId)
    {
        File issueDir = new File(String.format(this.issueDir, String.valueOf(issueId)));
        if (!issueDir.exists())
        {
            issueDir.mkdirs();
        }
        return issueDir;
    }

    /**
     * With the default template this folder lies on shared external storage under
     * vp_extras/<issueId>.
     */
    @Override
    public File getIssueExternalDir(Object issueId)
    {
        File externalIssueDir = new File(String.format(this.issueExternalDir, String.valueOf(issueId)));
        if (!externalIssueDir.exists())
        {
            externalIssueDir.mkdirs();
        }
        return externalIssueDir;
    }

    /**
     * Fixed layout independent of configuration and preferences, <external
     * storage>/vp_extras/<issueId>, the same shape as the built-in external-folder default.
     */
    public File getIssueExternalDir_old(Object issueId)
    {
        File externalIssueDir = new File(Environment.getExternalStorageDirectory() + File.separator + "vp_extras" + File.separator + issueId);
        if (!externalIssueDir.exists())
        {
            externalIssueDir.mkdirs();
        }
        return externalIssueDir;
    }

    /**
     * rasterSize fills the second slot: issue 42, size 30 and the default template give <files
     * dir>/42/30. deleteIssue passes marker here to reach a folder of that name.
     */
    @Override
    public File getIssueRastersDir(Object issueId, String rasterSize)
    {
        File rasterFolder = new File(String.format(this.issueRastersDir, String.valueOf(issueId), rasterSize));
        if (!rasterFolder.exists())
        {
            rasterFolder.mkdirs();
        }
        return rasterFolder;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getIssuePageRaster(java.lang.Object, java.lang.String, int)
     */
    @Override
    public File getIssuePageRaster(Object issueId, String rasterSize, int pagePosition)
    {
        XRLog.d("Raster string format : " + this.rasterStringFormat);

        // The pattern receives the int position then the extension; with the default, page 7
        // becomes 007.jpg inside the raster folder.
        File raster = new File(this.getIssueRastersDir(issueId, rasterSize) + File.separator + String.format(this.rasterStringFormat, pagePosition, ".jpg"));
        return raster;
    }

    /**
     * With the default template issue 42 gives <files dir>/42/pdf, created if missing.
     */
    @Override
    public File getIssuePdfDir(Object issueId)
    {
        File pdfDir = new File(String.format(this.issuePdfDir, String.valueOf(issueId)));
        if (!pdfDir.exists())
        {
            pdfDir.mkdirs();
        }
        return pdfDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getIssuePdfTempDir(java.lang.Object)
     */
    @Override
    public File getIssuePdfTempDir(Object issueId)
    {
        // Built from the cache directory rather than a template, so it has no configuration key of
        // its own; issue 42 gives <cache dir>/42/.tmp.
        File tempPdfDir = new File(this.getCacheDir() + File.separator + issueId + File.separator + PDF_TEMP_FOLDER_NAME);
        if (!tempPdfDir.exists())
        {
            tempPdfDir.mkdirs();
        }
        return tempPdfDir;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.selsaria.viewerplus.core.data.files.IFileManager#getIssuePdfPage(java.lang.Object, int, boolean)
    */
    @Override
    public File getIssuePdfPage(Object issueId, int pagePosition, boolean creationPurpose)
    {
        // When the file is being created, or the cipher setting is unchanged, the extension
        // follows the current setting. Otherwise an existing .vpp is preferred, then an existing
        // .pdf, and if neither exists the current setting's extension is used. Example: contents
        // were plain and are now ciphered; reading page 3 finds the 003.pdf downloaded earlier,
        // while creating page 3 targets 003.vpp.
        File pdf = null;
        String pdfPageExtension;
        if (creationPurpose || cipheredContents == previouslyCipheredContents)
        {

            if (this.cipheredContents)
            {
                pdfPageExtension = ".vpp";
            }
            else
            {
                pdfPageExtension = ".pdf";
            }

            pdf = new File(this.getIssuePdfDir(issueId) + File.separator + String.format(this.pdfStringFormat, pagePosition, pdfPageExtension));
        }
        else
        {
            // Checks the disk for either variant so pages stored under the other setting stay
            // readable.
            pdf = new File(this.getIssuePdfDir(issueId) + File.separator + String.format(this.pdfStringFormat, pagePosition, ".vpp"));
            if (!pdf.exists())
            {
                pdf = new File(this.getIssuePdfDir(issueId) + File.separator + String.format(this.pdfStringFormat, pagePosition, ".pdf"));
                if (!pdf.exists())
                {
                    // Neither variant exists, so the name a new download would get is returned.
                    String s = this.cipheredContents ? ".vpp" : ".pdf";

                    pdf = new File(this.getIssuePdfDir(issueId) + File.separator + String.format(this.pdfStringFormat, pagePosition, s));
                }
            }
        }
        return pdf;
    }

    /**
     * With the default template this folder lies at vp_extras/<issueId>/extras on shared external
     * storage.
     */
    @Override
    public File getIssueExtrasDir(Object issueId)
    {
        File extrasDir = new File(String.format(this.issueExtrasDir, String.valueOf(issueId)));
        if (!extrasDir.exists())
        {
            extrasDir.mkdirs();
        }
        return extrasDir;
    }

    /**
     * Extras folder under the fixed external layout of getIssueExternalDir_old, created with its
     * parents if missing.
     */
    public File getIssueExtrasDir_old(Object issueId)
    {
        File extrasDir = new File(this.getIssueExternalDir_old(issueId) + File.separator + EXTRAS_FOLDER_NAME);
        if (!extrasDir.exists())
        {
            extrasDir.mkdirs();
        }
        return extrasDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getIssueExtrasFile(java.lang.Object, java.lang.String)
     */
    @Override
    public File getIssueExtrasFile(Object issueId, String fileName)
    {
        // fileName is joined after a separator; the extras folder is created, the file is not.
        return new File(this.getIssueExtrasDir(issueId) + File.separator + fileName);
    }

    /**
     * With the default template issue 42 gives <files dir>/42/articles, created if missing.
     */
    @Override
    public File getIssueArticlesDir(Object issueId)
    {
        File articlesDir = new File(String.format(this.issueArticlesDir, String.valueOf(issueId)));
        if (!articlesDir.exists())
        {
            articlesDir.mkdirs();
        }
        return articlesDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getIssueArticleFile(java.lang.Object, java.lang.Object)
     */

    @Override
    public File getIssueArticleFile(Object issueId, Object articleId)
    {
        // articleId must be a Long because of the cast; with the default pattern article 12 is
        // named 012, with no extension.
        return new File(this.getIssueArticlesDir(issueId) + File.separator + String.format(this.articleStringFormat, (Long) articleId));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getScreencapturesDir(java.lang.Object)
     */
    @Override
    public File getScreencapturesDir(Object issueId)
    {
        // getIssueDir has just created the parent, so a single-level mkdir is enough here.
        File screencapturesDir = new File(this.getIssueDir(issueId) + File.separator + SCREENCAPTURES_FOLDER_NAME);
        if (!screencapturesDir.exists())
        {
            screencapturesDir.mkdir();
        }
        return screencapturesDir;
    }

    /*
     *
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#getScreencapturesFile(java.lang.Object, java.lang.String)
     */
    @Override
    public File getScreencapturesFile(Object issueId, String fileName)
    {
        // Joins fileName onto the screen captures folder, creating that folder but not the file.
        return new File(this.getScreencapturesDir(issueId) + File.separator + fileName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#deleteIssue(java.lang.Object)
     */
    @Override
    public boolean deleteIssue(Object issueId)
    {
        // Removes a downloaded issue's content: files of pages that are not bound, annotation
        // records, extras, articles, the marker raster folder, the terms database and both extras
        // databases, then marks the issue neither downloaded nor readable in the catalog. The
        // issue descriptor database and the issue, PDF and raster folders themselves are kept.
        // issueId must be a Long because of the cast in the catalog update, and the method returns
        // true in every case.
        IIssueDataSource issueDataSource = IssueDataSource.getInstance();

        List<IPage> pages = issueDataSource.getPages(issueId);
        for (IPage page : pages)
        {
            //delete pdf
            boolean isBinded = this.mAppDataSource.isPageBinded(page.getId());
            // Pages the annotation store reports as bound keep their PDF and raster files.
            if (!isBinded)
            {
                // creationPurpose false lets the lookup find whichever of .vpp or .pdf exists
                // after a cipher change.
                File pdf = this.getIssuePdfPage(issueId, page.getPosition(), false);
                if (pdf.exists())
                    pdf.delete();

                //delete raster
                File raster30 = this.getIssuePageRaster(issueId, "30", page.getPosition());
                // Both raster sizes, 30 and 15, are removed for each page that is not bound.
                if (raster30.exists())
                    raster30.delete();
                File raster15 = this.getIssuePageRaster(issueId, "15", page.getPosition());
                if (raster15.exists())
                {

                    if (!isBinded)
                        raster15.delete();
                }
            }


        }

        //delete bookmarks, notes, highlights, paths
        this.mAppDataSource.deleteAllBookmarks(issueId);
        // Annotation records are cleared for the whole issue, regardless of which pages were
        // bound.
        this.mAppDataSource.deleteAllNotes(issueId);
        this.mAppDataSource.deleteAllHighlights(issueId);
        this.mAppDataSource.deleteAllPaths(issueId);

        //delete extras
        deleteRecursive(this.getIssueExtrasDir(issueId));

        //delete articles
        deleteRecursive(this.getIssueArticlesDir(issueId));

        //delete marker
        deleteRecursive(this.getIssueRastersDir(issueId, "marker"));

        //delete terms database
        this.getIssueTermsDatabase(issueId).delete();

        //set as not downloaded and not readable

        VPApplication.getInstance().getCatalogManager().getCatalog().getLocalIssueProperties((Long) issueId).setDownloaded(false).setReadable(false).commit();

        //delete downloadable and downloaded extras db
        File db = this.getDownloadableExtrasDatabase(issueId);
        // The getter always builds a new File, creating the issue folder if it was missing, so
        // only the exists check decides whether anything is deleted.
        if (db != null && db.exists())
            db.delete();

        db = this.getDownloadedExtrasDatabase(issueId);
        if (db != null && db.exists())
            db.delete();

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#unzip(java.io.File, java.io.File)
     */
    @Override
    public void unzip(File zip, File destination)
    {
        // Delegates with deleteZip true, so the archive is removed after extraction, whether or
        // not it succeeded.
        this.unzip(zip, destination, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaria.viewerplus.core.data.files.IFileManager#unzip(java.io.File, java.io.File, boolean)
     */
    @Override
    public void unzip(File zipFile, File destinationFile, boolean deleteZip)
    {

        // Streams each entry into destinationFile, creating directories as needed and skipping any
        // entry whose canonical path falls outside it. An IOException stops extraction and leaves
        // the entries written so far; the finally block still deletes the archive when deleteZip
        // is true. A ZipException while closing one entry is logged and extraction goes on with
        // the next.
        try
        {
            XRLog.d("Starting unzip for: " + zipFile + "to: " + destinationFile);

            InputStream is = new FileInputStream(zipFile);

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;

            int count;

            // Entries are copied in 1024-byte chunks.
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory())
                {
                    File fmd = new File(destinationFile, filename);

                    // Directory entries are checked like file entries, so a name such as ../x that
                    // resolves outside destinationFile is skipped instead of created.
                    if (!isInsideDirectory(destinationFile, fmd))
                    {
                        XRLog.w("skipping zip entry outside destination: %s", filename);
                        continue;
                    }

                    fmd.mkdirs();

                    continue;
                }

                File file = new File(destinationFile, filename);
                XRLog.d("Current entry path: " + file);

                // Checked on canonical paths, so .. segments and symbolic links are resolved
                // before the comparison.
                if (!isInsideDirectory(destinationFile, file))
                {
                    XRLog.w("skipping zip entry outside destination: %s", filename);
                    continue;
                }

                File fileParent = file.getParentFile();
                XRLog.d("Current entry parent path: " + fileParent);

                // Parents are created here because an archive may list a file before, or without,
                // its directory entry.
                if (fileParent != null && !fileParent.exists())
                {
                    fileParent.mkdirs();
                }


                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(file);

                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                try
                {
                    // closeEntry can raise a ZipException, such as a checksum mismatch on the
                    // entry; the file already written is kept and the loop continues.
                    zis.closeEntry();
                }
                catch (ZipException zipE)
                {
                    XRLog.w("unable to close current zip entry Name:%s Method:%s isDirectory: %s", ze.getName(), ze.getMethod(), ze.isDirectory());
                    zipE.printStackTrace();
                }


                fout.close();

            }

            zis.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs even when extraction failed, so a caller passing true loses the archive either
            // way.
            if (deleteZip)
            {
                XRLog.d("deleting " + zipFile + " file...");

                boolean deleted = zipFile.delete();
                XRLog.d("..." + deleted);
            }
        }

    }

    /**
     * True when file is dir itself or lies below it, comparing canonical paths. The separator
     * added to the prefix keeps a sibling such as /data/out2 from matching /data/out.
     * getCanonicalPath can throw IOException, which ends the whole unzip.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Callback update invokes once when it finishes, on the thread that called update.
     */
    public static interface OnFinishUpdateListener
    {
        void onFinish();
    }

    /**
     * Moves the contents of from into to, creating to if needed. Plain files go to
     * VPFileUtils.move with the target folder; subfolders are recreated under to, filled
     * recursively and then deleted, unless protected for this issue, in which case they are left
     * as they are. from itself is never deleted. If listFiles returns null, because from is not a
     * directory or cannot be read, only the target folder is created.
     */
    private void recursiveMove(File from, File to, Long issueId) throws IOException
    {
        XRLog.v("recursiveMove from: " + from + " to: " + to);
        if (!to.exists())
        {
            to.mkdirs();
        }
        File[] files = from.listFiles();
        if (files != null)
        {

            for (File f : files)
            {
                if (!f.isDirectory())
                {
                    // tof is built only for the log lines; the destination handed over is the
                    // folder.
                    File tof = new File(to, f.getName());
                    XRLog.v("Move File: " + f + " to " + tof);
                    VPFileUtils.move(f, to);
                    XRLog.v("Exists :" + tof.exists());
                }
                else
                {
                    // A protected subfolder is a location update moves in its own step, so it is
                    // skipped here.
                    if (!this.checkIfDirIsProtectedDir(f, issueId))
                    {
                        File dst = new File(to + File.separator + f.getName());
                        if (!dst.exists())
                            dst.mkdir();

                        this.recursiveMove(f, dst, issueId);
                        XRLog.v("delete old dir: " + f);
                        // File.delete removes only an empty directory, so a folder still holding
                        // anything, such as a skipped protected subfolder, stays in place.
                        f.delete();

                    }
                }
            }
        }

    }

    /**
     * Same move as the single-issue form, except a subfolder counts as protected when it matches
     * the known folders of any issue in issueIds.
     */
    private void recursiveMove(File from, File to, List<Long> issueIds) throws IOException
    {
        XRLog.v("recursiveMove from: " + from + " to: " + to);
        if (!to.exists())
            to.mkdirs();

        File[] files = from.listFiles();
        if (files != null)
        {
            for (File f : from.listFiles())
            {

                if (!f.isDirectory())
                {
                    File tof = new File(to, f.getName());
                    XRLog.v("Move File: " + f + " to " + tof);
                    VPFileUtils.move(f, to);
                    XRLog.v("Exists :" + tof.exists());
                }
                else
                {
                    if (!this.checkIfDirIsProtectedDir(f, issueIds))
                    {
                        File dst = new File(to + File.separator + f.getName());
                        if (!dst.exists())
                            dst.mkdir();
                        this.recursiveMove(f, dst, issueIds);
                        XRLog.v("delete old dir: " + f);
                        f.delete();
                    }
                }
            }

        }
    }

    /**
     * Protected means the absolute path equals the base, databases or cache directory, or one of
     * this issue's resolved locations: issue, databases, external, extras, articles, PDF, or the
     * 15 and 30 raster folders. It compares against the current fields, which during update still
     * hold the old templates; replaceRootDir finds no token in them and returns them unchanged.
     * With a null issueId only the three global directories count.
     */
    private boolean checkIfDirIsProtectedDir(File dir, Long issueId)
    {
        String dirPath = dir.getAbsolutePath();
        return dirPath.equals(this.baseFilesDir.getAbsolutePath()) || dirPath.equals(this.databasesDir.getAbsolutePath()) || dirPath.equals(this.cacheDir.getAbsolutePath()) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueArticlesDir), String.valueOf(issueId)))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueDatabasesDir), String.valueOf(issueId)))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueDir), String.valueOf(issueId)))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueExternalDir), String.valueOf(issueId)))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDir), String.valueOf(issueId), "15"))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDir), String.valueOf(issueId), "30"))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issuePdfDir), String.valueOf(issueId)))) ||
                (issueId != null && dirPath.equals(String.format(this.replaceRootDir(this.issueExtrasDir), String.valueOf(issueId))));
    }

    /**
     * Checks the three global directories first, then the eight locations of each issue in turn,
     * returning on the first match; an empty list leaves only the global directories protected.
     */
    private boolean checkIfDirIsProtectedDir(File dir, List<Long> issueIds)
    {
        String dirPath = dir.getAbsolutePath();
        if (dirPath.equals(this.baseFilesDir.getAbsolutePath()) || dirPath.equals(this.databasesDir.getAbsolutePath()) || dirPath.equals(this.cacheDir.getAbsolutePath()))
            return true;
        else
        {
            for (Long issueId : issueIds)
            {
                if (dirPath.equals(String.format(this.replaceRootDir(this.issueDatabasesDir), String.valueOf(issueId))) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issueDir), String.valueOf(issueId))) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issueExternalDir), String.valueOf(issueId))) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDir), String.valueOf(issueId), "15")) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issueRastersDir), String.valueOf(issueId), "30")) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issuePdfDir), String.valueOf(issueId))) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issueExtrasDir), String.valueOf(issueId))) ||
                        dirPath.equals(String.format(this.replaceRootDir(this.issueArticlesDir), String.valueOf(issueId))))
                {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * The banner root has no format slot, so it is used as resolved and created with parents if
     * missing.
     */
    @Override
    public File getRootBannerDir()
    {
        File bannerRootDir = new File(this.bannerRootDir);
        if (!bannerRootDir.exists())
        {
            bannerRootDir.mkdirs();
        }

        return bannerRootDir;
    }

    /**
     * descriptor.json, or descriptor.json.old when oldVersionFile is true, inside the banner root.
     */
    @Override
    public File getBannerDescriptorFile(boolean oldVersionFile)
    {
        return new File(this.getRootBannerDir() + File.separator + "descriptor.json" + (oldVersionFile ? ".old" : ""));
    }

    /**
     * Creates <banner root>/<setName>/<position name>. The file name is the definition's file name
     * when non-null and non-empty, else the position name, followed by a dash, the orientation
     * name, the device suffix, a dot and the banner type; name N, orientation O, suffix S and type
     * T give N-OS.T.
     */
    @Override
    public File getBannerFile(String setName, IBanner banner, BannerOrientation orientation, DeviceType deviceType)
    {
        File bannerDir = new File(this.getRootBannerDir() + File.separator + setName + File.separator + banner.getPosition().getName());
        if (!bannerDir.exists())
        {
            bannerDir.mkdirs();
        }

        File bannerFile;
        if (banner.getDefinition() != null && banner.getDefinition().getFileName() != null && banner.getDefinition().getFileName().length() > 0)
            bannerFile = new File(bannerDir.getAbsolutePath() + File.separator + banner.getDefinition().getFileName() + "-" + orientation.getName() + deviceType.getSuffix() + "." + banner.getType());
        else
            bannerFile = new File(bannerDir.getAbsolutePath() + File.separator + banner.getPosition().getName() + "-" + orientation.getName() + deviceType.getSuffix() + "." + banner.getType());

        return bannerFile;
    }

    /**
     * Deletes children depth-first so each directory is empty by the time it is removed. Each
     * entry is renamed to its path plus the current time in milliseconds and the renamed entry is
     * deleted; if the rename fails, the delete targets a path that does not exist and the original
     * stays. A null argument does nothing.
     */
    public static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null)
        {
            if (fileOrDirectory.isDirectory())
            {
                for (File child : fileOrDirectory.listFiles())
                {
                    deleteRecursive(child);
                }
            }

            // rename before deleting so the original path is free immediately
            File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
            fileOrDirectory.renameTo(to);
            to.delete();
        }
    }

    /**
     * Formats with an empty extension, so page 5 gives 005 under the default PDF pattern.
     */
    @Override
    public String getPaddedPageString(int position)
    {
        return String.format(this.pdfStringFormat, position, "");
    }

    /**
     * configs folder inside the resources directory, created with parents if missing, so it
     * follows a resources move.
     */
    @Override
    public File getConfigurationDir()
    {
        File configurationDir = new File(this.getResourcesDir() + File.separator + "configs");
        if (!configurationDir.exists())
            configurationDir.mkdirs();

        return configurationDir;
    }

    /**
     * The resources path has no format slot; with the default it is the res folder under the
     * external app files root.
     */
    @Override
    public File getResourcesDir()
    {
        File resDir = new File(this.resourcesDir);
        if (!resDir.exists())
            resDir.mkdirs();

        return resDir;
    }
}
