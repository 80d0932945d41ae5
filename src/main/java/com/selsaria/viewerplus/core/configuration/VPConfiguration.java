/*
 * Loads the app's settings from JSON files bundled in the assets into one nested map when the
 * object is built, and merges in the optional tray and catalog files under fixed keys. It also
 * reads the environment and store from the manifest meta-data. Dot-separated key paths walk that
 * map, and each step goes through fetchObject, which applies the environment and store overrides.
 * Separately, a panel configuration is mapped with Jackson into an object. It is seeded from
 * assets on first run and refreshed from a downloaded tar, and its version is kept in shared
 * preferences under "conf_v". init must run before getInstance returns anything but null.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelConfiguration;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.utils.VPDeviceUtils;
import com.selsaria.viewerplus.core.utils.VPFileUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide instance built by init. Every key-path getter reads mMainMap, which is filled once
 * in the constructor. mPanelConfiguration is replaced later by fetchConfiguration,
 * copyConfigurationPanelsFromAssets or getPanelConfiguration.
 */
public class VPConfiguration {
	
	/**
	 * Stays null until init runs, and getInstance hands it back unchanged.
	 */
	private static VPConfiguration mInstance;
	private Context mContext;
	/**
	 * Set once in fetchSettingsFromManifest. Its suffix is appended to keys in fetchObject.
	 */
	private Environment mEnvironment;
	/**
	 * Set once in fetchSettingsFromManifest. Its suffix names the store override sub-map that
	 * fetchObject falls back to.
	 */
	private Store mStore;
	/**
	 * Replaced only when parseConfiguration succeeds, or by an empty instance when the asset copy
	 * fails. On a parse failure the previous value is kept.
	 */
	private VPPanelConfiguration mPanelConfiguration;
	/**
	 * Root of the Gson-parsed main file. Nested JSON objects appear as maps and arrays as
	 * ArrayLists, plus optional "tray" and "catalog" entries added by the constructor.
	 */
	private Map<String, Object> mMainMap;

    private static final String CATALOG_CONFIGURATION_FILENAME = "catalog_sections.json";
    private static final String TRAY_CONFIGURATION_FILENAME = "tray_sections.json";
	private static final String CONFIGURATION_FILENAME = "viewerplus_configuration.json";
	
	private static final String CONTENTS_KEY = "contents";
	private static final String PURCHASES_KEY = "purchases";
	private static final String NEWSSTAND_KEY = "newsstand";
	private static final String KIOSK_KEY = "kiosk";
	private static final String LOGIN_KEY = "login";
	private static final String BINDER_KEY = "binder";
	private static final String MOSAIC_KEY = "mosaic";
	private static final String SLIDER_KEY = "slider";
	private static final String SEARCH_KEY = "search";
	private static final String SEARCH_KIOSK_KEY = "searchKiosk";
	private static final String HELP_KEY = "help";
	private static final String SHARING_KEY = "sharing";
	private static final String PREVIEW_KEY = "preview";
	private static final String SUMMARY_KEY = "summary";
	private static final String GLOBAL_KEY = "global";
	private static final String INDEX_KEY = "index";
	private static final String EXTRAS_KEY = "extras";
	/**
	 * Meta-data key in the manifest whose value must name an Environment constant. The spelling
	 * must match the manifest entry exactly.
	 */
	private static final String ENVIROMENT_KEY = "enviroment";
	private static final String STORE_KEY = "store";
	private static final String NOTES_KEY = "notes";
	private static final String RICHTEXT_KEY = "richText";
	private static final String MARKER_KEY = "marker";
	private static final String PEN_KEY = "pen";
	private static final String BOOKMARK_KEY = "bookmark";
    private static final String FEEDBACK_UPDATE_KEY = "feedbackUpdateIssue";
	private static final String GOOGLE_CLOUD_MESSAGING_KEY = "googleCloudMessaging";

	/**
	 * A single fetchConfiguration call can reach this listener twice: once from the asset seeding
	 * on first run and once more when the download finishes.
	 */
	public interface OnFetchConfigurationListener {
		void onFetchComplete();
		void onFetchFail();
	}

	/**
	 * The suffix is matched against map keys in fetchObject, the second string is the identifier
	 * sent to the web service, and the third is a display name. NONE and ALL both have an empty
	 * suffix.
	 */
	public enum Store {
		PLAYSTORE("_PLAYSTORE", "play", "Google Play"),
		AMAZON("_AMAZON", "amazon", "Amazon"),
		SAMSUNG("_SAMSUNG", "samsung", "Samsung"),
		KOBO("_KOBO", "play", "Google Play"),
		NONE("", "unknown", ""),
		ALL("", "all", "");

		private final String mSuffix;
		private final String mWSStoreString;
		private final String mName;
		
		Store(String suffix, String wsStoreString, String name) {
			mSuffix = suffix;
			mWSStoreString = wsStoreString;
			mName = name;
		}

		public String getSuffix() { return this.mSuffix; }
		public String getWSStoreString() { return this.mWSStoreString; }
		public String getName() { return mName; }

		/**
		 * Linear scan for an exact suffix match, returning null for null or unmatched text. For
		 * example, "_AMAZON" gives AMAZON, while "" gives NONE because NONE is declared before
		 * ALL.
		 */
		public static Store getEnumFromSuffix(String text) {
			if (text != null) {
				Store[] values = Store.values();
				for (Store sc : values) {
					if (text.equals(sc.getSuffix())) {
						return sc;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * The suffix lets a key such as "url_DEV" override "url" when the app runs in DEV.
	 */
	public enum Environment {
		
		PRO("_PRO"),
		DEV("_DEV"),
		TEST("_TEST"),
		DEFAULT("");
		
		private final String suffix;
		
		Environment(String suffix) {
			this.suffix = suffix;
		}
		
		public String getSuffix() { return this.suffix; }

		/**
		 * Exact match on the suffix, so "" gives DEFAULT and null or an unknown text gives null.
		 */
		public static Environment getEnumFromSuffix(String text) {
			if (text != null) {
				Environment[] values = Environment.values();
				for (Environment ec : values) {
					if (text.equals(ec.getSuffix())) {
						return ec;
					}
				}
			}
			return null;
		}
	}
	
	SharedPreferences prefs;
	
	public static VPConfiguration getInstance() {
		return mInstance;
	}

	/**
	 * The class-level lock makes concurrent first calls create a single instance. Later calls
	 * ignore their context and return the existing one.
	 */
	public synchronized static VPConfiguration init(Context context) {

		XRLog.d("init");

		if (mInstance == null) {

			XRLog.d("Initializing...");
			mInstance = new VPConfiguration(context);
		}

		return mInstance;
	}
	
	/**
	 * The manifest is read first, then the required main file, then the optional tray and catalog
	 * files. Gson with a raw HashMap target yields Double for JSON numbers and its own Map type
	 * for nested objects, which is why getMapForKey copies maps that are not HashMaps.
	 */
	private VPConfiguration(Context context) {
		mContext = context;
		fetchSettingsFromManifest();
		InputStream is = null;

		// A failure to open the asset is only printed here.
		try {
			is = mContext.getAssets().open(CONFIGURATION_FILENAME);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final Reader reader = new InputStreamReader(is);
		final Map<String, Object> map = new Gson().fromJson(reader,
				HashMap.class);
		mMainMap = map;
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Load Tray Configuration if exists
        try {
            final InputStream trayIs = mContext.getAssets().open(TRAY_CONFIGURATION_FILENAME);
            final Reader trayReader = new InputStreamReader(trayIs);
            final Map<String, Object> trayMap = new Gson().fromJson(trayReader, HashMap.class);
            if (trayMap != null) {
                // Stored under "tray" so that key paths such as "tray.something" reach it through
                // the usual lookup.
                mMainMap.put("tray", trayMap);
            } else {
                XRLog.e("tray configuration parsing failed.");
            }
            trayReader.close();
        } catch (IOException e) {
            XRLog.e("Tray configuration not exists");
        }

        // Load Catalog Configuration if exists
        try {
            // Same optional handling as the tray file, but the result is stored under "catalog".
            final InputStream catalogIs = mContext.getAssets().open(CATALOG_CONFIGURATION_FILENAME);
            final Reader catalogReader = new InputStreamReader(catalogIs);
            final Map<String, Object> catalogMap = new Gson().fromJson(catalogReader, HashMap.class);
            if (catalogMap != null) {
                mMainMap.put("catalog", catalogMap);
            } else {
                XRLog.e("catalog configuration parsing failed.");
            }
            catalogReader.close();
        } catch (IOException e) {
            XRLog.e("Catalog configuration does not exist");
        }
	}
	
	/**
	 * The meta-data values must be constant names such as "DEV" or "AMAZON", not suffixes, because
	 * valueOf accepts nothing else. Only when the package lookup fails are the DEFAULT and NONE
	 * fallbacks used.
	 */
	private void fetchSettingsFromManifest() {
		ApplicationInfo ai = null;
		try {
			String packageName = mContext.getPackageName();
			ai = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (ai != null) {
			mEnvironment = Environment.valueOf(ai.metaData.getString(ENVIROMENT_KEY));
			mStore = Store.valueOf(ai.metaData.getString(STORE_KEY));
		}
		else {
			mEnvironment = Environment.DEFAULT;
			mStore = Store.NONE;
		}
	}
	
	/**
	 * Sends the build number and the stored configuration version, which is 0 when nothing has
	 * been saved yet. If the panels file is absent locally it is seeded from assets first. The
	 * download runnable is then executed directly on the calling thread, so this call blocks until
	 * the download callback has finished.
	 */
	public void fetchConfiguration(final OnFetchConfigurationListener listener) {

		XRLog.v("fetchConfiguration");
		HashMap<String, String> headers = new HashMap<String, String>();

		// Sent as the "buildnumber" request header.
		headers.put("buildnumber",
				String.valueOf(VPUtilities.getAppVersionCode()));

		// TODO: fix the keys of shared preferences (don't use hardcoded values)
		int actConfVersion = VPApplication.getInstance().getSharedPreferences("conf_v", Context.MODE_PRIVATE).getInt("conf_v", 0);

		// Copy the JSON file from the assets if it doesn't exist
		final File configPanelsJsonFile = new File(VPApplication.getInstance()
				.getFileManager().getConfigurationDir()
				+ File.separator + "catalogPanels.json");

		if (!configPanelsJsonFile.exists()) {
			copyConfigurationPanelsFromAssets(configPanelsJsonFile, listener);
		}

		// Only onDownloadFinish does work here. The other callbacks are empty and the download
		// never reports itself as cancelled.
		DownloadRunnable runnable = VPApplication
				.getInstance()
				.getWebservice()
				.updateConfiguration(headers, actConfVersion,
						new OnProgressUpdateCallback() {

                            @Override
                            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> responseHeaders) {}

                            @Override
                            public void onProgressUpdate(int percentage, long position) {}

                            @Override
                            public void onDownloadFinish(DownloadResult webResult, boolean statusOK, File outputFile) {
                                // Both the result enum and the status flag must indicate success.
                                // Otherwise the current file on disk is reparsed.
                                if (webResult.equals(DownloadResult.SUCCESS) && statusOK) {
                                    // Download of .tar finished
                                    try {
                                        IFileManager fileManager = VPApplication.getInstance().getFileManager();
                                        // The tar is unpacked into a "conf" folder in the cache.
                                        // It is expected to hold "descriptors" and "resources"
                                        // subfolders.
                                        File untarFolder = new File(fileManager.getCacheDir(), "conf");
                                        VPUtilities.unTarFile(outputFile, untarFolder, false);

                                        File updatedConfig =
                                                new File(untarFolder + File.separator + "descriptors" + File.separator + "catalogPanels.json");
                                        // Verify if the tar to unzip is consistent
                                        if (checkPanelsConfiguration(updatedConfig)) {
                                            File confDir = new File(fileManager.getCacheDir() + File.separator + "conf" + File.separator + "descriptors");
                                            File resDir = new File(fileManager.getCacheDir() + File.separator + "conf" + File.separator + "resources");

                                            // Move json configuration files and resources to their folders
                                            VPFileUtils.moveFromDirToDir(confDir, fileManager.getConfigurationDir());
                                            VPFileUtils.moveFromDirToDir(resDir, fileManager.getResourcesDir());

                                            outputFile.delete();
                                            untarFolder.delete();

                                            // Rereads from the configuration directory so
                                            // mPanelConfiguration reflects the moved file before
                                            // the version is saved from it.
                                            parseConfiguration(configPanelsJsonFile);

                                            SharedPreferences.Editor editor =
                                                    VPApplication.getInstance().getSharedPreferences("conf_v", Context.MODE_PRIVATE).edit();
                                            // This number is sent as actConfVersion on the next
                                            // fetchConfiguration call.
                                            editor.putInt("conf_v", mPanelConfiguration.getDefaultConfigurationVersion());
                                            editor.commit();

                                            listener.onFetchComplete();
                                        } else {
                                            // The listener runs before the reparse, so during this
                                            // callback mPanelConfiguration still holds its
                                            // previous value.
                                            listener.onFetchFail();
                                            parseConfiguration(configPanelsJsonFile);
                                        }
                                    } catch (IOException e) {
                                        // Reached when untarring or moving files throws. The same
                                        // fallback is used as for an invalid descriptor.
                                        e.printStackTrace();
                                        listener.onFetchFail();
                                        parseConfiguration(configPanelsJsonFile);
                                    }
                                } else {
                                    listener.onFetchFail();
                                    parseConfiguration(configPanelsJsonFile);
                                }
                            }

                            @Override
                            public boolean isCancelledCallback() {
                                return false;
                            }
                        });

		// Download starts here
		runnable.run();
	}

	/**
	 * Copies the bundled descriptor and the resource folder for the device's density into the
	 * app's directories, parses the descriptor, saves its version, and then notifies the listener.
	 */
	private void copyConfigurationPanelsFromAssets(File configPanelsJsonFile, OnFetchConfigurationListener listener) {

		XRLog.d("copyConfigurationPanelsFromAssets");
		// Flag to indicated if fetchConfiguration failed or not
		boolean fetchFailed = false;

		IFileManager fileManager = VPApplication.getInstance().getFileManager();
		// A null return marks the copy as failed, and that decides which listener method is called
		// at the end.
		File newPanelConfiguration = VPUtilities.copyAssetFileToDir(
				mContext.getAssets(), "configuration/descriptors/catalogPanels.json",
				fileManager.getConfigurationDir(), true, false);

		// If the file was not copied, fetchFailed to true
		if (newPanelConfiguration == null) {
			fetchFailed = true;
		}

		// The returned name selects the asset folder. For example, "xxhdpi" gives
		// "configuration/resources-xxhdpi".
		String resourceName = VPDeviceUtils.getDeviceDensity(mContext, null, null, null, null, "xxhdpi");
		VPUtilities.copyAssetDirToDir(mContext.getAssets(), "configuration/resources-" + resourceName, fileManager.getResourcesDir());

		// Also runs when the copy failed. In that case the parse fails, only logs, and leaves
		// mPanelConfiguration unchanged.
		parseConfiguration(configPanelsJsonFile);

		SharedPreferences.Editor editor = VPApplication.getInstance().getSharedPreferences("conf_v", Context.MODE_PRIVATE).edit();
		// The configuration may be missing when the copy or the parsing failed
		if (mPanelConfiguration != null) {
			editor.putInt("conf_v", mPanelConfiguration.getVersion());
		}
		editor.commit();

		// After a failed copy an empty configuration is installed, so getPanelConfiguration
		// returns it instead of trying to parse the missing file again.
		if (fetchFailed) {
			mPanelConfiguration = new VPPanelConfiguration();
			listener.onFetchFail();
		}
		else listener.onFetchComplete();
	}

	/**
	 * Maps the JSON file into a VPPanelConfiguration and replaces the field only on success. Any
	 * parse, mapping or I/O error is logged, and the previous configuration stays in place.
	 */
	private void parseConfiguration(File jsonFile) {

		ObjectMapper mapper = new ObjectMapper();
		try {
			InputStream panels = new FileInputStream(jsonFile);
			VPPanelConfiguration newConfiguration;
			newConfiguration = mapper.readValue(panels, new TypeReference<VPPanelConfiguration>() {});
			mPanelConfiguration = newConfiguration;
		} catch (JsonParseException e) {
		    XRLog.e("JsonParseException for ", jsonFile);
		} catch (JsonMappingException e) {
            XRLog.e("JsonMappingException for ", jsonFile);
		} catch (IOException e) {
            XRLog.e("IOException for ", jsonFile);
		}
	}

	/**
	 * Performs the same Jackson mapping as parseConfiguration but discards the result. It returns
	 * true only when the whole file maps without error, and a missing file gives false through
	 * FileNotFoundException.
	 */
	private boolean checkPanelsConfiguration(File downloadedConfiguration) {
		boolean result = false;
		ObjectMapper mapper = new ObjectMapper();
		try {
			InputStream panels = new FileInputStream(downloadedConfiguration);
			mapper.readValue(panels, new TypeReference<VPPanelConfiguration>() {});
			result = true;

		} catch (JsonParseException e) {
            XRLog.e("JsonParseException for ", downloadedConfiguration);
		} catch (JsonMappingException e) {
            XRLog.e("JsonMappingException for ", downloadedConfiguration);
        } catch (IOException e) {
            XRLog.e("IOException for ", downloadedConfiguration);
        }
		return result;
	}
	
	public Environment getEnvironment() {
		return mEnvironment;
	}
	
	public Store getStore() {
		return mStore;
	}

    /**
     * These single-argument getters resolve the path against mMainMap. The overloads below accept
     * any root map, such as one taken from getMapForKey.
     */
    public boolean getBooleanForKey(String path, boolean defaultValue) {
    	return getBooleanForKey(mMainMap, path, defaultValue);
    }
    
    public int getIntForKey(String path, int defaultValue) {
    	return getIntForKey(mMainMap, path, defaultValue);
    }
    
    public String getStringForKey(String path, String defaultValue) {
    	return getStringForKey(mMainMap, path, defaultValue);
    }
    
    public float getFloatForKey(String path, float defaultValue) {
    	return getFloatForKey(mMainMap, path, defaultValue);
    }
    
	public Class<?> getClassForKey(String path, Class<?> defaultValue) {
    	return getClassForKey(mMainMap, path, defaultValue);
    }
	
	/**
	 * Returns defaultValue unless the path yields an element whose type flag matches. A path that
	 * resolves to an element not flagged as the requested type also falls back to the default.
	 */
	public boolean getBooleanForKey(Map<String, Object> rootNode, String path, boolean defaultValue) {
		VPConfigurationElement element = this.getValueForKey(rootNode, path);
		return element != null && element.isBool
				? element.boolValue()
				: defaultValue;
	}

	public int getIntForKey(Map<String, Object> rootNode, String path, int defaultValue) {
		VPConfigurationElement element = this.getValueForKey(rootNode, path);
		return element != null && element.isInt
				? element.intValue()
				: defaultValue;
	}

	public String getStringForKey(Map<String, Object> rootNode, String path, String defaultValue) {
		VPConfigurationElement element = this.getValueForKey(rootNode, path);
		return element != null && element.isString
				? element.stringValue()
				: defaultValue;
	}

	public float getFloatForKey(Map<String, Object> rootNode, String path, float defaultValue) {
		VPConfigurationElement element = this.getValueForKey(rootNode, path);
		return element != null && element.isFloat
				? element.floatValue()
				: defaultValue;
	}

    public Class<?> getClassForKey(Map<String, Object> rootNode, String path, Class<?> defaultValue) {
        VPConfigurationElement element = this.getValueForKey(rootNode, path);
        return element != null && element.isClass
                ? element.classValue()
                : defaultValue;
    }

    public VPConfigurationElement getValueForKey(String keyPath) {
        return getValueForKey(mMainMap, keyPath);
    }

    /**
     * Splits the path on dots and walks intermediate segments through maps via fetchObject, or
     * through lists using the segment as an index. For "contents.url", "contents" is fetched from
     * the root map and then "url" from that map. Only a String at the last step becomes an
     * element, so values that Gson parsed as Boolean or Double give null.
     */
    @SuppressWarnings("unchecked")
	public VPConfigurationElement getValueForKey(Map<String, Object> rootNode, String keyPath) {
		
		String[] split = keyPath.split("\\.");
		VPConfigurationElement returnValue = null;
		Map<String, Object> root = rootNode;
		Object currentNode = root;

		for (int i = 0, n = split.length; i < n; i+=1) {
			
			String k = split[i];

			// The last segment is read only from a map. If the walk ended on a list or on null,
			// the result stays null.
			if (i == n - 1) {
				
				if (currentNode instanceof Map<?, ?>) {
					
					
					Map<String, Object> m = (Map<String, Object>)currentNode;
					Object object = fetchObject(m, k);
					
					if (object instanceof String) {
						try {
							// The element constructor may throw. The exception is printed and null
							// is returned.
							returnValue = new VPConfigurationElement((String)object);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			}
			else {

				// A node that is neither a map nor a list, including null, is left as it is. The
				// remaining segments then fail at the last step and give null.
				if (currentNode instanceof Map<?, ?>) {
					Map<String, Object> m = (Map<String, Object>)currentNode;
					currentNode = fetchObject(m, k);

				}
				else if (currentNode instanceof ArrayList<?>) {
					
					try {
						// Numeric segments index into arrays, as in "items.0.name". A non-numeric
						// segment is printed and leaves the walk on the list.
						int index = Integer.parseInt(k);
						ArrayList<Object> a = (ArrayList<Object>)currentNode;
						currentNode = a.get(index);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return returnValue;
	}
	
	public ArrayList<Map<String, Object>> getElementsForKey(String keyPath) {
		return getElementsForKey(mMainMap, keyPath);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> getElementsForKey(Map<String, Object> rootNode, String keyPath) {
		String[] split = keyPath.split("\\.");
		ArrayList<Map<String, Object>> returnValue = null;
		Map<String, Object> root = rootNode;
		Object currentNode = root;
		
		for (int i = 0, n = split.length; i < n; i+=1) {
			
			String k = split[i];

			if (i == n - 1) {

				if (currentNode instanceof Map<?, ?>) {
					
					Map<String, Object> m = (Map<String, Object>)currentNode;
					Object object = fetchObject(m, k);
					
					if (object instanceof ArrayList<?>) {
						returnValue = (ArrayList<Map<String, Object>>)object;
					}
				}
				
			}
			else {

				if (currentNode instanceof Map<?, ?>) {
					Map<String, Object> m = (Map<String, Object>)currentNode;
					currentNode = fetchObject(m, k);

				}
				else if (currentNode instanceof ArrayList<?>) {
					
					try {
						int index = Integer.parseInt(k);
						ArrayList<Object> a = (ArrayList<Object>)currentNode;
						currentNode = a.get(index);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return returnValue;
	}

    @SuppressWarnings("unchecked")
    public ArrayList<Object> getArrayForKey(String keyPath) {
        String[] split = keyPath.split("\\.");
        ArrayList<Object> returnValue = null;
        Map<String, Object> root = mMainMap;
        Object currentNode = root;

        for (int i = 0, n = split.length; i < n; i+=1) {

            String k = split[i];

            if (i == n - 1) {

                if (currentNode instanceof Map<?, ?>) {

                    Map<String, Object> m = (Map<String, Object>)currentNode;
                    Object object = fetchObject(m, k);

                    if (object instanceof ArrayList<?>) {
                        returnValue = (ArrayList<Object>)object;
                    }
                }

            }
            else {

                if (currentNode instanceof Map<?, ?>) {
                    Map<String, Object> m = (Map<String, Object>)currentNode;
                    currentNode = fetchObject(m, k);

                }
                else if (currentNode instanceof ArrayList<?>) {

                    try {
                        int index = Integer.parseInt(k);
                        ArrayList<Object> a = (ArrayList<Object>)currentNode;
                        currentNode = a.get(index);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return returnValue;
    }

    public HashMap<String, Object> getMapForKey(String keyPath) {
        return getMapForKey(mMainMap, keyPath);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getMapForKey(Map<String, Object> rootNode, String keyPath) {
        String[] split = keyPath.split("\\.");
        HashMap<String, Object> returnValue = null;
        Map<String, Object> root = rootNode;
        Object currentNode = root;

        for (int i = 0, n = split.length; i < n; i+=1) {

            String k = split[i];

            if (i == n - 1) {

                if (currentNode instanceof Map<?, ?>) {

                    Map<String, Object> m = (Map<String, Object>)currentNode;
                    Object object = fetchObject(m, k);

                    if (object instanceof HashMap<?, ?>) {
                        returnValue = (HashMap<String, Object>) object;
                    } else if (object instanceof Map<?, ?>) {
                        returnValue = new HashMap<String, Object>((Map<String, Object>) object);
                    }
                }

            }
            else {

                if (currentNode instanceof Map<?, ?>) {
                    Map<String, Object> m = (Map<String, Object>)currentNode;
                    currentNode = fetchObject(m, k);

                }
                else if (currentNode instanceof ArrayList<?>) {

                    try {
                        int index = Integer.parseInt(k);
                        ArrayList<Object> a = (ArrayList<Object>)currentNode;
                        currentNode = a.get(index);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Three-step lookup. With environment DEV and key "url", it tries "url_DEV", then "url", then
     * the map stored under the store suffix, for example "_AMAZON", and reads "url" from it. With
     * DEFAULT the first two steps are the same lookup, and with NONE or ALL the store entry is
     * looked up under "".
     */
    private Object fetchObject(Map<String, Object> rootNode, String key) {
        Object object = rootNode.get(key + getEnvironment().getSuffix());
        if (object == null) {
            object = rootNode.get(key);
        }
        if (object == null) {
            object = rootNode.get(getStore().getSuffix());
            if (object != null) {
                // The store-suffix entry is cast to a map, so it must be a JSON object.
                object = ((Map<?, ?>)object).get(key);
            }
        }
        return object;
    }

	/**
	 * Unlike the getStringForKey-based getters, this one has no default. The key must exist as a
	 * JSON string.
	 */
	public String getAppId() {
		return getValueForKey(GLOBAL_KEY + ".appId").stringValue();
	}
	
	public String getMainMagazineId() {
		return getValueForKey(GLOBAL_KEY + ".mainMagazineId").stringValue();
	}
	
	public String getDomain() {
		// Falls back to an empty string when the key is absent or not a string.
		return getStringForKey(CONTENTS_KEY + ".domain", "");
	}
	
	public String getContentsWS() {
		return getValueForKey(CONTENTS_KEY + ".url").stringValue();
	}
	
	public String getCatalogPlatform() {
		return getValueForKey(CONTENTS_KEY + ".platform").stringValue();
	}
	
	public boolean areCipheredContents() {
		return getBooleanForKey(CONTENTS_KEY + ".enableCipheredContents", false);
	}
	
	public boolean isUserSpaceEnabled() {
		return getBooleanForKey(CONTENTS_KEY + ".enableUserSpace", false);
	}

    public boolean isExtraPageDownloadEnabled() {
        return getBooleanForKey(CONTENTS_KEY + ".enableExtraPageDownload", false);
    }

    public boolean isOldIssuePurgeEnabled() {
            return getBooleanForKey(CONTENTS_KEY + ".oldIssuePurgeEnabled", false);
    }

    public boolean isProgressiveDownloadEnabled() {
        // Read from the top-level "downloadManager" section, which has no key constant.
        return getBooleanForKey("downloadManager.enableProgressiveDownload", false);
    }
	
	public String getPurchasesURL() {
		return getValueForKey(PURCHASES_KEY + ".url").stringValue();
	}
	
	public boolean isPurchasingEnabled() {
		return getBooleanForKey(PURCHASES_KEY + ".enabled", false);
	}

	public boolean isSubscriptionEnabled() {
		return getBooleanForKey(PURCHASES_KEY + ".enableSubscriptions", false);
	}

	public boolean isCategorizedSubscriptionsEnabled() {
		return getBooleanForKey("categorizedSubscriptions.enabled", false);
	}
	
	public boolean isShowAllCategoriesTabEnabled() {
		// Defaults to true when the key is absent.
		return getBooleanForKey("showAllCategoriesTab.enabled", true);
	}

	public String getSamsungGroupId() {
		// Gives null when the group id is not configured.
		return getStringForKey(PURCHASES_KEY + ".samsungGroupId", null);
	}

	public boolean getSamsungSandboxEnabled() {
		return getBooleanForKey(PURCHASES_KEY + ".sandboxEnabled", false);
	}

	public String getGoogleCloudMessagingWS() {
		return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".url").stringValue();
	}
	
	public String getGoogleCloudMessagingSenderId() {
		return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".senderId").stringValue();
	}
	
	public boolean isGoogleCloudMessagingEnabled() {
		// Reads the element directly, so the key must be present as a string the element accepts
		// as a boolean.
		return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".enabled").boolValue();
	}

	public boolean areExtrasEnabled() {
		// Extras default to enabled.
		return getBooleanForKey(EXTRAS_KEY + ".enabled", true);
	}
	
	public boolean isBinderEnabled() {
		return getBooleanForKey(BINDER_KEY + ".enabled", false);
	}

	public boolean isMosaicEnabled() {
		return getBooleanForKey(MOSAIC_KEY + ".enabled", false);
	}
	
	public boolean isIndexEnabled() {
		return getBooleanForKey(INDEX_KEY + ".enabled", false);
	}
	
	public boolean isSliderEnabled() {
		return getBooleanForKey(SLIDER_KEY + ".enabled", false);
	}
	
	public boolean isSearchEnabled() {
		return getBooleanForKey(SEARCH_KEY + ".enabled", false);
	}

	public boolean isSearchKioskEnabled() {
		return getBooleanForKey(SEARCH_KIOSK_KEY + ".enabled", false);
	}
	
	public boolean isRichTextEnabled() {
		return getBooleanForKey(RICHTEXT_KEY + ".enabled", false);
	}
	
	public String getTtsPackageNameLanguagePack() {
		// The default is used when rich-text settings leave this key out.
		return getStringForKey(RICHTEXT_KEY + ".ttsPackageNameLanguagePack", "viewerplus.com.langpack.");
	}
	
	public boolean isNotesEnabled() {
		return getBooleanForKey(NOTES_KEY + ".enabled", false);
	}
	
	public boolean isMarkerEnabled() {
		return getBooleanForKey(MARKER_KEY + ".enabled", false);
	}

	public boolean isPenEnabled() {
		return getBooleanForKey(PEN_KEY + ".enabled", false);
	}
	
	public boolean isPreviewEnabled() {
		return getBooleanForKey(PREVIEW_KEY + ".enabled", false);
	}
	
	public boolean isSummaryEnabled() {
		return getBooleanForKey(SUMMARY_KEY + ".enabled", false);
	}
	
	public boolean isLoginEnabled() {
		return getBooleanForKey(LOGIN_KEY + ".enabled", false);
	}

	public boolean isSharingEnabled() {
		return getBooleanForKey(SHARING_KEY + ".enabled", false);
	}
	
	public boolean isHelpEnabled() {
		return getBooleanForKey(HELP_KEY + ".enabled", false);
	}
	
	public boolean isBookmarkEnabled() {
		return getBooleanForKey(BOOKMARK_KEY + ".enabled", false);
	}

	public String getMarketingWebSite() {
		// This and the following URL or mail getters give null when unset.
		return getStringForKey("contacts.marketingURL", null);
	}

	public String getSupportMail() {
		return getStringForKey("contacts.supportMail", null);
	}

	public String getFaqURL() {
		return getStringForKey("faq.url", null);
	}
	
	public String getPrivacyURL() {
		return getStringForKey("privacy.url", null);
	}
	
	public String getPreviewMagazineId() {
		return getStringForKey("preview.magazineId", null);
	}
	
	public String getUserManagementBaseUrl() {
		return getValueForKey("userManagement.baseURL").stringValue();
	}
	
	public boolean isContentsLocalizationEnabled() {
		return getBooleanForKey("contentsLocalization.enabled", false);
	}
	
	public String getContentsLocalizationDefault() {
		return getStringForKey("contentsLocalization.defaultLanguage", "default");
	}
	
	public boolean isAdvertisingEnabled() {
		return getBooleanForKey("banner.enabled", false);
	}

	public boolean isPreviewAlwaysEnabled() {
		return getBooleanForKey("preview.alwaysEnabled", false);
	}

	public boolean isNewsstandBlurEffectEnabled() {
		return getBooleanForKey("newsstand.blurEffect", false);
	}
	
	public boolean isKioskBlurEffectEnabled() {
		return getBooleanForKey("kiosk.blurEffect", false);
	}

    public boolean getMultiServerSupport() {
        return getBooleanForKey("contents.multiServer", false);
    }

	public boolean displayOnlyAuthorizedIssues() {
		return getBooleanForKey("contents.displayOnlyAuthorizedIssues", false);
	}

	public boolean supportLoggingEnabled() {
		return getBooleanForKey("global.supportLogging", false);
	}

    /**
     * Parses the panels file lazily on first use. If that parse fails, null is returned and the
     * parse is retried on the next call.
     */
    public VPPanelConfiguration getPanelConfiguration() {

		if (mPanelConfiguration == null) {

			final File configPanelsJsonFile = new File(VPApplication.getInstance().getFileManager()
					.getConfigurationDir() + File.separator + "catalogPanels.json");

			parseConfiguration(configPanelsJsonFile);
		}

		return mPanelConfiguration;
    }

	public boolean isFeedbackUpdateIssueEnabled() {
		return getBooleanForKey(FEEDBACK_UPDATE_KEY + ".enabled", false);
	}

	public boolean isStagingModeEnabled() {
		return getBooleanForKey("contents.stagingMode", false);
	}

	public boolean isSaveEditionEnabled() {
		// Defaults to true, unlike most flags here.
		return getBooleanForKey("contents.saveEditionEnabled", true);
	}

	public boolean isMigrationFromOldFileSystemEnabled() {
		return getBooleanForKey("contents.migrateFromOldFileSystem", false);
	}

}
