/*
 * Records one tracker event: its code, state, creation time and a sparse map of string values
 * keyed by the ordinal of the private EventData enum. The constructor fixes code, state and
 * timestamp, and the setters then fill the map. The overridden put drops null values, while some
 * setters turn null into an empty string so that their key is always present. getDataToString
 * turns the event into a comma-separated line ordered by key, and getKey hashes the code together
 * with the values from MAGAZINE onward. setDeviceStatus reads orientation, connection, last
 * network location and the logged-in user from application-wide singletons.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A single event registered by the ViewerPlus Tracker.<br>
 * It keeps the event code, its state, the timestamp when it was created and
 * a set of additional data depending on the event code.<br>
 */
public class VPTrackerEvent2 {

  private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
  /**
   * Up to seven fraction digits with trailing zeros dropped, so 40.5 prints as "40.5" and
   * 12.123456789 prints as "12.1234568" under the default half-even rounding.
   */
  private static final DecimalFormat decimalFormat = new DecimalFormat("#.#######");
  static {
    symbols.setDecimalSeparator('.');
    // Needed because the pattern was built with the default locale's symbols, which may use ',' as
    // the decimal separator.
    decimalFormat.setDecimalFormatSymbols(symbols);
  }

  // List of Event Codes sent to the Tracker
  public enum VPTrackerEventCode {

    // Application events
    APP_INSTALL(1001),
    APP_UPDATE(1002),
    APP_OPEN(1011),
    APP_BACKGROUND(1021),
    APP_FOREGROUND(1022),
    APP_PRELOAD(1023),
    APP_ROTATION(1031), // rotation
    // Main UI events
    APP_SECTION_OPEN(2001),
    TRAY_OPEN(2011),
    TRAY_ITEM_INTERACTION(2012),
    CATALOG_PANEL_SELECTION(2021),
    CATALOG_PANEL_ISSUE_SELECTION(2022),
    CATALOG_PANEL_ITEM_INTERACTION(2023),
    CATALOG_UPDATE(2024),
    // User Management
    USER_LOGIN(3001),
    USER_REGISTRATION(3011),
    USER_ACCOUNT_EDIT(3012),
    // Download Management
    ISSUE_BASE_DOWNLOAD(4001),
    ISSUE_PROGRESSIVE_DOWNLOAD(4002),
    ISSUE_PROGRESSIVE_PAGE_DOWNLOAD(4003),
    ISSUE_DELETION(4011),
    // Monetize
    PURCHASE_ISSUE(5001),
    PURCHASE_SUBSCRIPTION(5002),
    PURCHASES_RESTORE(5003),
    COUPON_ACTIVATION(5201),
    // Issue reading
    ISSUE_VIEW(6011),
    PAGE_VIEW(6021),
    EXTRA_CONTENT_VIEW(6031),
    EXTRA_CONTENT_ITEM_VIEW(6032),
    ISSUE_SECTION_VIEW(6041),
    ARTICLE_VIEW(6051),
    PAGE_ZOOM(6111),
    PAGE_BOOKMARK(6112),
    PAGE_BIND(6113),
    PAGE_MARKER_SESSION(6114),
    PAGE_NOTE(6115),
    PAGE_SHARE(6116),
    ARTICLE_TEXT_VIEW(6211),
    //Text reading
    ARTICLE_TEXT_BOOKMARK(6311),
    ARTICLE_TEXT_NOTE(6312),
    ARTICLE_TEXT_TOOL(6313),
    ARTICLE_TEXT_HIGHLIGHT(6314),
    ARTICLE_TEXT_SPEECH(6315),
    // Issue navigation
    ISSUE_TEXT_SEARCH(6401),
    ISSUE_NAVIGATION(6501),
    // Banners
    BANNER_VIEW(9011),
    BANNER_ACTION(9021);

    /**
     * The numeric code is the first field written by getDataToString, whereas getKey uses the
     * constant's name, so renaming a constant changes event keys but not the sent code.
     */
    private final int mCode;

    /**
     * VPTrackerEventCode(int code)<br>
     * @brief           creates the enum values and maps them to a specific integer code <br>
     */
    VPTrackerEventCode(final int code) {
      this.mCode = code;
    }

    /**
     * int getCode()<br>
     * @brief           returns the integer code of the event <br>
     */
    public int getCode() {
      return mCode;
    }
  }

  // List of Extra keys according to the event has been called
  private enum EventData {
    // Device data
    DEVICE_ORIENTATION("device_orientation"),
    DEVICE_CONNECTION("device_connection"),
    USER("user"),
    LATITUDE("latitude"),
    LONGITUDE("longitude"),
    // Generic
    DURATION("duration"),
    TOGGLE("toggle"),
    RESULT("result"),
    APP_SECTION("app_section"),
    APP_SECTION_SOURCE("app_section_source"),
    /**
     * MAGAZINE has ordinal 10, the first key greater than APP_SECTION_SOURCE (9), so it and every
     * later entry feed getKey. The entries before it (device, user, location, duration, toggle,
     * result and app sections) are excluded. Moving entries across this boundary or reordering
     * them changes both keys and field order.
     */
    MAGAZINE("magazine"),
    ISSUE("issue"),
    PAGE("page"),
    EXTRA_CONTENT("extra_content"),
    EXTRA_CONTENT_ITEM("extra_content_item"),
    EXTRA_CONTENT_ITEM_VIEW_MODE("extra_content_item_view_mode"),
    ISSUE_SECTION("issue_action"),
    ARTICLE("article"),
    ARTICLE_FRAGMENT("article_fragment"),
    // User management
    ITEM("item"), // information of the event (e.g.: current issue's name)
    ITEM_TYPE("item_type"), // type of item the user has interacted with (e.g.: the button's name)
    ITEM_ACTION("item_action"), // action on the selected item (click, long tap, etc)
    // Monetize
    PRODUCT_SKU("product_sku"),
    PURCHASE_PRICE("purchase_price"),
    PURCHASE_CURRENCY("purchase_currency"),
    STORE("store"),
    COUPON_TEXT("coupon_text"),
    // Text
    TEXT_TOOL("text_tool"),
    PROVIDER("provider"),
    TEXT("text"),
    // Banner
    BANNER_CAMPAIGN("banner_campaign"),
    BANNER_NAME("banner_name"),
    BANNER_POSITION("banner_position"),
    BANNER_ACTION("banner_action"),
    BANNER_ACTION_DESCRIPTION("banner_action_description");

    private EventData(final String key) { }
  }

  // List of Device Orientations
  public enum VPTrackerDeviceOrientation {
    UNKNOW,
    PORTRAIT,
    LANDSCAPE,
     ;

    /**
     * Maps a raw integer to a constant by position: 0 gives UNKNOW, 1 PORTRAIT and 2 LANDSCAPE.
     * Any other value throws ArrayIndexOutOfBoundsException rather than falling back to UNKNOW.
     */
    public static VPTrackerDeviceOrientation getEnum(final int ordinal) {
      VPTrackerDeviceOrientation value = VPTrackerDeviceOrientation.class.getEnumConstants()[ordinal];
      return value;
    }
  }

  // List of Device Connections
  public enum VPTrackerDeviceConnection {
    /**
     * Sent as ordinals (UNKNOW 0, NO_CONNECTION 1, WIFI 2, MOBILE 3), so inserting or reordering
     * constants changes the transmitted values.
     */
    UNKNOW,
    NO_CONNECTION,
    WIFI,
    MOBILE,
    ;
  }
  // List of Extra Content View Modes
  public enum VPTrackerExtraContentViewMode {
    UNKNOW,
    ICON,
    THUMBNAIL,
    IN_PLACE,
    BACKGROUND,
    CLEAR,
    ;
  }
  // List of Results
  public enum VPTrackerEventResult {
    /**
     * Stored by ordinal through setResult: FAIL is "0", SUCCESS is "1" and CANCEL is "2".
     */
    FAIL,
    SUCCESS,
    CANCEL,
    ;
  }
  // List of Stores
  public enum VPTrackerStore {
    /**
     * The lowercase name, not the ordinal, is what setPurchaseData stores, so reordering these
     * constants does not change the output.
     */
    PLAY("play"),
    AMAZON("amazon"),
    SAMSUNG("samsung"),
    ;
    private final String mName;

    VPTrackerStore(final String name) {
      this.mName = name;
    }
    public String getName() {
      return this.mName;
    }
  }

  // List of Text Tools
  public enum VPTrackerTextTool {
    FONT_SIZE("font_size"),
    FONT_FACE("font_face"),
    VIEW_STYLE("view_style"),
    ;
    private final String mName;

    VPTrackerTextTool(final String name) {
      this.mName = name;
    }
    public String getName() {
      return this.mName;
    }
  }

  // List of Sharing Providers
  public enum VPTrackerShareProvider {
    FACEBOOK("facebook"),
    TWITTER("twitter"),
    MAIL("mail"),
    TENCENT("tencent"),
    SEINA("seina"),
    FLICKR("flickr"),
    INSTAGRAM("instagram"),
    ;
    private final String mName;

    VPTrackerShareProvider(final String name) {
      this.mName = name;
    }
    public String getName() {
      return this.mName;
    }
  }

  // List of Banner action
  public enum VPTrackerBannerAction {
    /**
     * Stored by ordinal in setBannerData, for example APP_SECTION is "2".
     */
    UNKNOW,
    URL,
    APP_SECTION,
    VIDEO
  }

  public enum VPTrackerBannerType {

    /**
     * Unlike the other enums, banner types are sent by explicit code rather than ordinal, so their
     * listing order may differ from code order (KIOSK_BOTTOM 201 sits before
     * SECOND_EXPERIENCE_PROMOBOX 54) without affecting output. PROMOBOX, for instance, is sent as
     * "53".
     */
    UNKNOW(0),
    SPONSOR_LOGO(1),
    SPLASH_PAGE(2),
    CATALOG_BOTTOM_TALL(51),
    CATALOG_BOTTOM_SHORT(52),
    PROMOBOX(53),
    KIOSK_BOTTOM(201),
    SECOND_EXPERIENCE_PROMOBOX(54),
    VIEWER_PRE_COVER(101),
    VIEWER_INTERSTITIAL(102),
    VIEWER_FOOTER_FIXED(103),
    VIEWER_FOOTER_EXPANDABLE(104),
    VIEWER_SPLASH(105),
    VIEWER_TEXT_VERSION(106)
    ;

    private final int mCode;

    VPTrackerBannerType(final int code) {
      this.mCode = code;
    }
    public int getCode() {
      return this.mCode;
    }
  }

  // Data of the event, indexed by EventData ordinal
  private SparseArray<String> mDataSparse = new SparseArray<String>() {

    /*
     * Avoid adding null values to the SparseArray
     */
    @Override
    public void put(final int key, final String value) {
      // Skipping nulls means a null never clears an earlier value: calling setText("a") and then
      // setText(null) leaves "a" stored. Setters that want the key recorded regardless pass ""
      // instead.
      if (value != null) {
        super.put(key, value);
      }
    }
  };
  /**
   * Milliseconds since the epoch, taken once in the constructor, so it marks creation and not the
   * moment the event is serialized.
   */
  long mTimestamp;
  VPTrackerEventCode mCode;
  VPTrackerInterface2.EventState mState;
  /**
   * Kept beside the map entry so getResult can hand back the enum itself; it is null until
   * setResult is called.
   */
  VPTrackerEventResult mResult;
  int mDeviceOrientation;
  int mDeviceConnection;

  /**
   * Method: VPTrackerEvent2(VPTrackerEventCode code, EventState eventState)<br>
   * @brief                 Constructor<br>
   * <br>
   * @param   code          The event code.<br>
   * @param   eventState    The state of the event.<br>
   */
  public VPTrackerEvent2(final VPTrackerEventCode code, final VPTrackerInterface2.EventState eventState) {
    this.mState = eventState;
    this.mCode = code;
    this.mTimestamp = System.currentTimeMillis();
  }

  /**
   * String getKey()<br>
   * @brief           returns a key based on the event code and some of the event data <br>
   */
  public String getKey() {
    // Starts from the enum name, then appends "|value" for each stored key above
    // APP_SECTION_SOURCE in ascending key order, since SparseArray iterates keys sorted. A
    // PAGE_VIEW with magazine "m", issue 7 and page 3 hashes "PAGE_VIEW|m|7|3" whatever its
    // duration or device data, so such events share a key.
    String eventKey = "" + this.mCode;
    for (int i = 0; i < this.mDataSparse.size(); i++) {
      int key = this.mDataSparse.keyAt(i);
      if (key > EventData.APP_SECTION_SOURCE.ordinal()) {
        eventKey += "|" + this.mDataSparse.get(key);
      }
    }
    // The MD5 digest gives a fixed-length key, whatever the number and length of the values.
    return VPUtilities.md5(eventKey);
  }

  /**
   * Method: String toString()<br>
   * @brief           returns a readable description of the event<br>
   */
  @Override
  public String toString() {
    // Keys appear as raw EventData ordinals, so "5=1200" is a duration of 1200 ms.
    return " EVENT | code: "+ this.mCode + ", timestamp: " + this.mTimestamp + " data: "+printSparseArray(this.mDataSparse);
  }

  private String printSparseArray(SparseArray<?> array) {

    StringBuilder b = new StringBuilder();
    b.append("{");
    for (int i = 0; i < array.size(); i++) {
      int key = array.keyAt(i);
      b.append(key + "=" + array.get(key) + " ");
    }
    b.append("}");
    return b.toString();
  }
  /**
   * void setDuration(long millis)<br>
   * @brief           sets the event duration <br>
   */
  public void setDuration(final long millis) {
    this.mDataSparse.put(EventData.DURATION.ordinal(), String.valueOf(millis));
  }

  public void setDuration(final String millisToString) {
    // The text is stored as given; unlike the long overload it does not check that the text is
    // numeric, and a null leaves any previous duration in place.
    this.mDataSparse.put(EventData.DURATION.ordinal(), millisToString);
  }

  /**
   * void setToggle(boolean value)<br>
   * @brief           sets the event toggle value <br>
   */
  public void setToggle(final boolean value) {
    this.mDataSparse.put(EventData.TOGGLE.ordinal(), String.valueOf(value));
  }

  /**
   * Method: void setResult(VPTrackerEventResult result)<br>
   * @brief             event result as success, fail or cancel<br>
   */
  public void setResult(final VPTrackerEventResult result) {
    // The ordinal goes into the map for serialization, and the enum is kept in mResult; a null
    // result throws before either is written.
    this.mDataSparse.put(EventData.RESULT.ordinal(), String.valueOf(result.ordinal()));
    this.mResult = result;
  }

  public void setAppSection(final VPAppSection appSection) {
    // A null section still records the key with an empty value, so the field is not missing from
    // the serialized line.
    String appSectionString = "";
    if (appSection != null) {
      appSectionString = String.valueOf(appSection.ordinal());
    }
    this.mDataSparse.put(EventData.APP_SECTION.ordinal(), appSectionString);
  }

  public void setAppSectionSource(final VPAppSection appSectionSource) {
    String appSectionSourceString = "";
    if (appSectionSource != null) {
      appSectionSourceString = String.valueOf(appSectionSource.ordinal());
    }
    this.mDataSparse.put(EventData.APP_SECTION_SOURCE.ordinal(), appSectionSourceString);
  }

  /**
   * Method: void setDeviceStatus()<br>
   * @brief             local device orientation, connection, location and logged user <br>
   */
  public void setDeviceStatus() {
    // Orientation
    final int orientationCode = VPUtilities.getDeviceOrientation();
    // The stored value equals orientationCode when it lies in 0..2, since getEnum and ordinal undo
    // each other; any other code throws from getEnum.
    this.mDataSparse.put(EventData.DEVICE_ORIENTATION.ordinal(), String.valueOf(VPTrackerDeviceOrientation.getEnum(orientationCode).ordinal()));
    // Connection
    final String connectionName = VPUtilities.getConnectionTypeName();
    VPTrackerDeviceConnection connection = VPTrackerDeviceConnection.UNKNOW;
    // Any name other than these three, including a different spelling, falls back to UNKNOW. The
    // name must not be null, because equals is called on it.
    if (connectionName.equals("WIFI")) {
      connection = VPTrackerDeviceConnection.WIFI;
    }
    else if (connectionName.equals("MOBILE")) {
      connection = VPTrackerDeviceConnection.MOBILE;
    }
    else if (connectionName.equals("NO_CONNECTION")) {
      connection = VPTrackerDeviceConnection.NO_CONNECTION;
    }
    this.mDataSparse.put(EventData.DEVICE_CONNECTION.ordinal(), String.valueOf(connection.ordinal()));


    // Location
    String locationProvider = LocationManager.NETWORK_PROVIDER;
    LocationManager locationManager = (LocationManager) VPApplication.staticContext.getSystemService(Context.LOCATION_SERVICE);
    Location lastKnownLocation = null;
    // Failures such as a missing location permission are only logged, and the event continues with
    // no location.
    try {
      lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
    } catch (Exception e) {
      XRLog.w("Exception: " + e.getMessage());
    }
    // With no known location, empty strings are stored, so the latitude and longitude keys are
    // present but blank.
    String latitude = "";
    String longitude = "";
    if (lastKnownLocation != null) {
      latitude = decimalFormat.format(lastKnownLocation.getLatitude());
      longitude = decimalFormat.format(lastKnownLocation.getLongitude());
    }
    this.mDataSparse.put(EventData.LATITUDE.ordinal(), latitude);
    this.mDataSparse.put(EventData.LONGITUDE.ordinal(), longitude);

    // User Status
    String userId = "";
    // An empty id marks a signed-out user; if a signed-in user's id is null, put skips it and the
    // USER key stays absent.
    if (VPApplication.getInstance().getUserManager().isUserLoggedIn()) {
      userId = VPApplication.getInstance().getUserManager().getUser().getId();
    }
    this.mDataSparse.put(EventData.USER.ordinal(), userId);
  }

  public void setDeviceOrientation(final VPTrackerDeviceOrientation orientation) {
    // Overrides the value from setDeviceStatus when called after it, since put replaces an
    // existing key.
    this.mDataSparse.put(EventData.DEVICE_ORIENTATION.ordinal(), String.valueOf(orientation.ordinal()));
  }

  public void setDeviceConnection(final VPTrackerDeviceConnection connection) {
    this.mDataSparse.put(EventData.DEVICE_CONNECTION.ordinal(), String.valueOf(connection.ordinal()));
  }

  public void setUser(final String userIdentifier) {
    this.mDataSparse.put(EventData.USER.ordinal(), userIdentifier);
  }

  public void setMagazine(final String magazineData) {
    // Null becomes "" so the MAGAZINE key, which takes part in getKey, is always recorded.
    String s = (magazineData == null) ? "" : magazineData;
    this.mDataSparse.put(EventData.MAGAZINE.ordinal(), s);
  }

  public void setIssue(final Long issueId) {
    // Null becomes "", while a value such as 42 becomes "42"; either way the ISSUE key joins
    // getKey.
    String issueIdToString = "";
    if (issueId != null) {
      issueIdToString = issueId.toString();
    }
    this.mDataSparse.put(EventData.ISSUE.ordinal(), issueIdToString);
  }

  public void setPage(final Long pageId) {
    String pageIdToString = "";
    if (pageId != null) {
      pageIdToString = pageId.toString();
    }
    this.mDataSparse.put(EventData.PAGE.ordinal(), pageIdToString);
  }

  public void setExtraData(final Long extraContentId, final int extracContentItemPosition, final VPTrackerExtraContentViewMode extraContentViewMode) {
    String extraContentIdToString = "";
    if (extraContentId != null) {
      extraContentIdToString = extraContentId.toString();
    }
    this.mDataSparse.put(EventData.EXTRA_CONTENT.ordinal(), extraContentIdToString);
    // The position is stored as a plain integer string with no range check, so -1 is sent as "-1".
    this.mDataSparse.put(EventData.EXTRA_CONTENT_ITEM.ordinal(), String.valueOf(extracContentItemPosition));
    // The view mode must not be null, because its ordinal is read; THUMBNAIL, for example, is
    // stored as "2".
    this.mDataSparse.put(EventData.EXTRA_CONTENT_ITEM_VIEW_MODE.ordinal(), String.valueOf(extraContentViewMode.ordinal()));
  }

  public void setExtraData(final Long extraContentId, final VPTrackerExtraContentViewMode extraContentViewMode) {
    String extraContentIdToString = "";
    if (extraContentId != null) {
      extraContentIdToString = extraContentId.toString();
    }
    this.mDataSparse.put(EventData.EXTRA_CONTENT.ordinal(), extraContentIdToString);
    this.mDataSparse.put(EventData.EXTRA_CONTENT_ITEM_VIEW_MODE.ordinal(), String.valueOf(extraContentViewMode.ordinal()));
  }

  public void setIssueSection(final String issueSectionIdentifier) {
    this.mDataSparse.put(EventData.ISSUE_SECTION.ordinal(), issueSectionIdentifier);
  }

  public void setArticleData(final String articleIdentifier, final String articleFragment) {
    this.mDataSparse.put(EventData.ARTICLE.ordinal(), articleIdentifier);
    this.mDataSparse.put(EventData.ARTICLE_FRAGMENT.ordinal(), articleFragment);
  }

  public void setArticleData(final String articleIdentifier) {
    this.mDataSparse.put(EventData.ARTICLE.ordinal(), articleIdentifier);
  }

  public void setItemData(final String item, final String itemType, final String itemAction) {
    this.mDataSparse.put(EventData.ITEM.ordinal(), item);
    this.mDataSparse.put(EventData.ITEM_TYPE.ordinal(), itemType);
    this.mDataSparse.put(EventData.ITEM_ACTION.ordinal(), itemAction);
  }

  public void setItemData(final String item) {
    this.mDataSparse.put(EventData.ITEM.ordinal(), item);
  }

  public void setPurchaseData(final String productSku, final String purchasePrice, final String purchaseCurrency,
      final VPTrackerStore store) {
    this.mDataSparse.put(EventData.PRODUCT_SKU.ordinal(), productSku);
    this.mDataSparse.put(EventData.PURCHASE_PRICE.ordinal(), purchasePrice);
    this.mDataSparse.put(EventData.PURCHASE_CURRENCY.ordinal(), purchaseCurrency);
    // The store must not be null, as its name is read; PLAY is stored as "play".
    this.mDataSparse.put(EventData.STORE.ordinal(), store.getName());
  }

  public void setCoupon(final String coupon) {
    this.mDataSparse.put(EventData.COUPON_TEXT.ordinal(), coupon);
  }

  public void setTextTool(final VPTrackerTextTool textTool) {
    this.mDataSparse.put(EventData.TEXT_TOOL.ordinal(), textTool.getName());
  }

  public void setText(final String text) {
    this.mDataSparse.put(EventData.TEXT.ordinal(), text);
  }

  public void setSharingProvider(final VPTrackerShareProvider shareProvider) {
    this.mDataSparse.put(EventData.PROVIDER.ordinal(), shareProvider.getName());
  }

  public void setSharingProvider(final String sharingProviderId) {
    this.mDataSparse.put(EventData.PROVIDER.ordinal(), sharingProviderId);
  }

  public void setBannerData(final String bannerCampaingId, final String bannerName, final VPTrackerBannerType bannerType,
      final VPTrackerBannerAction bannerAction, final String bannerActionDesc) {
    this.mDataSparse.put(EventData.BANNER_CAMPAIGN.ordinal(), bannerCampaingId);
    this.mDataSparse.put(EventData.BANNER_NAME.ordinal(), bannerName);
    // Stores the explicit banner code, not the ordinal, so VIEWER_FOOTER_FIXED is sent as "103".
    this.mDataSparse.put(EventData.BANNER_POSITION.ordinal(), String.valueOf(bannerType.getCode()));
    // The action is stored by ordinal, so URL is sent as "1".
    this.mDataSparse.put(EventData.BANNER_ACTION.ordinal(), String.valueOf(bannerAction.ordinal()));
    this.mDataSparse.put(EventData.BANNER_ACTION_DESCRIPTION.ordinal(), bannerActionDesc);
  }

  public void setBannerData(final String bannerCampaingId, final String bannerName, final VPTrackerBannerType bannerType) {
    this.mDataSparse.put(EventData.BANNER_CAMPAIGN.ordinal(), bannerCampaingId);
    this.mDataSparse.put(EventData.BANNER_NAME.ordinal(), bannerName);
    this.mDataSparse.put(EventData.BANNER_POSITION.ordinal(), String.valueOf(bannerType.getCode()));
  }

  /**
   * String getDataToString()<br>
   * @brief           code, timestamp and URL-encoded event data separated by commas, terminated by "/"<br>
   */
  public String getDataToString() {
    // For example, an APP_OPEN event with orientation PORTRAIT and connection WIFI serializes as
    // "1011,<timestamp>,1,2/". Values carry no labels, so a reader must know which keys were set,
    // in ascending ordinal order.
    String ret = String.format(Locale.US, "%d,%d", this.mCode.getCode(), this.mTimestamp);
    for (int i = 0; i < this.mDataSparse.size(); i++) {
      int key = this.mDataSparse.keyAt(i);
      String dt = "";
      try {
        // URL encoding turns ',' into %2C, '/' into %2F and spaces into '+', so separators and the
        // terminator never appear inside a value. If the exception were thrown, that value would
        // be left out of the line.
        dt = URLEncoder.encode(this.mDataSparse.get(key), "UTF-8");
        ret += ("," + dt);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    // The trailing '/' ends this event's record, which lets several records be joined without
    // ambiguity.
    ret += "/";
    return ret;
  }

  public VPTrackerEventCode getCode() {
    return mCode;
  }

  public VPTrackerInterface2.EventState getState() {
    return mState;
  }

  public String getEventData(EventData eventData) {
    // Returns null when the key was never set or only null was passed for it, and "" when a setter
    // stored an empty value.
    return mDataSparse.get(eventData.ordinal());
  }

  public VPTrackerEventResult getResult(){
    // Returns null unless setResult was called, even though state and code are always set.
    return this.mResult;
  }
}
