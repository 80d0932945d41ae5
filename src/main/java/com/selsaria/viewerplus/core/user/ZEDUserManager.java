/*
 * Handles user login for the app by POSTing the caller's parameters plus fixed service fields to a
 * configured endpoint, then reading the XML reply with Simple XML. The username and password are
 * kept in the shared mUser field and in a private SharedPreferences file. The constructor restores
 * stored credentials first, so isUserLoggedIn can be true before any login call. login reports its
 * result through the inherited notifyLoginSuccess or notifyLoginFail. A failed login or logout
 * clears both the field and the stored preferences. Several account operations have empty bodies,
 * and getUserSessionToken returns null.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpRequestCallback;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.zeditcommons.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Abstraction layer between application's logic and the user Web Service.
 * <p />
 * It handles logged user's state.
 * <p />
 * Also it provides some static keys.
 */
public class ZEDUserManager extends AbstractVPUserManager {

    /**
     * Key used for Shared Preferences.
     */
    private static final String SHARED_PREFECENCES_KEY = "login_manager";

    /**
     * Keys inside the private "login_manager" preferences file. storeUserData writes the values
     * exactly as they came in the login params, and fetchUserData reads them back.
     */
    public static final String PREF_KEY_USERNAME = "username";
    public static final String PREF_KEY_PASSWORD = "password";

    /**
     * Login end-point.
     */
    private static final String loginEndPoint = "/user_check.php";

    /**
     * Key of the username parameter for login query.
     */
    public static final String PARAM_USERNAME = "username";

    /**
     * Key of the password parameter for login query.
     */
    public static final String PARAM_PASSWORD = "password";

    /**
     * Extra POST field names that login adds to every request, before the caller's own params.
     */
    private static final String PARAM_AUTH_USERNAME = "auth_username";
    private static final String PARAM_AUTH_PASSWORD = "auth_password";
    private static final String PARAM_SERVICE = "service";

    /**
     * The context is used for SharedPreferences and string resources. vpConf supplies the
     * user-management base URL that getLoginBaseURL reads.
     */
    protected Context mContext;
    protected VPConfiguration vpConf;

    /**
     * The current user, or null when logged out. isUserLoggedIn depends only on this being
     * non-null. fetchUserData and login set it; logout and failed logins clear it.
     */
    private VPUser mUser;

    /**
     * Constructor. Restores stored user credentials, if any.
     *
     * @param context Application's Context.
     */
    public ZEDUserManager(Context context) {
        super(context);

        this.mContext = context;
        // The configuration comes from the application singleton, so VPApplication must be set up
        // before a manager is built.
        this.vpConf = VPApplication.getInstance().getVPConfiguration();

        this.mUser = null;

        // Because credentials are restored here, a user stored by an earlier session counts as
        // logged in without any server check.
        fetchUserData();
    }

    @Override
    public void login(List<NameValuePair> params) {

        // The URL is the configured base URL plus the login end-point, built afresh on each call.
        MyHttpRequest request = MyHttpRequest.getNewInstance(getLoginBaseURL(), MyHttpRequest.MyHttpRequestType.POST);

        request.addPostParam(PARAM_AUTH_USERNAME, "YOUR_AUTH_USERNAME");
        request.addPostParam(PARAM_AUTH_PASSWORD, "YOUR_AUTH_PASSWORD");
        request.addPostParam(PARAM_SERVICE, "YOUR_SERVICE_ID");

        // Add parameters
        request.addPostParams(params);

        XRLog.d("Login request...");

        // login returns at once. The outcome reaches listeners only through the notify calls made
        // inside this callback.
        request.executeAsyncRequest(new MyHttpRequestCallback() {

            @Override
            public void onRequestSuccess(MyHttpResponse response) {
                // Starts as UNKNOW_ERROR and stays so in these cases: a null response or body, XML
                // that fails to parse, a server status other than 0 to 2, or an HTTP code other
                // than 200, 403 and 204.
                WebServiceStatusCodeResponse loginStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;

                if (response != null) {
                    // Level 1 status
                    int httpResponseStatusCode = response.getStatusLine().getStatusCode();

                    XRLog.d("login request status code: " + httpResponseStatusCode);

                    // Analize web sevice's response body
                    String responseString = response.getResponseBodyToString();
                    if (responseString != null) {
                        if (httpResponseStatusCode == 200) {
                            UserCheckResponse user = UserCheckResponse.parseXML(mContext, responseString);

                            if (user != null) {
                                // Level 2 status
                                int loginStatusCode = user.status;
                                // Server status 0 maps to INACTIVE_USER, and 1 or 2 map to
                                // SUCCESS. For example, HTTP 200 with status 2 in the body logs
                                // in, while status 5 stays an unknown error.
                                if (loginStatusCode == 0) {
                                    loginStatus = WebServiceStatusCodeResponse.INACTIVE_USER;
                                }else if ((loginStatusCode == 1) || (loginStatusCode == 2)) {
                                    loginStatus = WebServiceStatusCodeResponse.SUCCESS;
                                }

                                // A user is built and stored for any parsed reply, even one that
                                // is not a success. In that case the failure branch below nulls it
                                // and deletes the preferences again, so only successful logins
                                // leave credentials on the device.
                                mUser = new VPUser();

                                // The purchased contents are handed to the base class before
                                // success is decided, so an inactive user's list is set too.
                                setCustomerPurchasedItems(user.contents);

                                // Save username and password!
                                for (NameValuePair param : params) {
                                    // The username param fills both the username and the id, and
                                    // the password param fills the password. If a param is absent,
                                    // that field is never set on the new VPUser.
                                    if (param.getName().equals(PARAM_USERNAME)) {
                                        mUser.setUsername(param.getValue());
                                        mUser.setId(param.getValue());
                                    }else if (param.getName().equals(PARAM_PASSWORD)) {
                                        mUser.setPassword(param.getValue());
                                    }
                                }

                                storeUserData();
                            }

                        }else if (httpResponseStatusCode == 403) {
                            loginStatus = WebServiceStatusCodeResponse.BAD_CREDENTIALS;
                        }else if (httpResponseStatusCode == 204) {
                            loginStatus = WebServiceStatusCodeResponse.BAD_CREDENTIALS;
                        }
                    }
                }

                if (loginStatus == WebServiceStatusCodeResponse.SUCCESS) {
                    // Login success!
                    XRLog.d("login success!");

                    notifyLoginSuccess();
                }else {
                    // Login fail :(
                    String failMessage = mContext.getResources().getString(loginStatus.getDescription());

                    XRLog.w("login fail! reason: " + failMessage);

                    notifyLoginFail(failMessage, null);

                    // This also clears credentials restored at startup, so a failed re-login
                    // leaves the user logged out.
                    mUser = null;
                    deleteUserData();
                }

            }

            @Override
            public void onRequestError(MyHttpResponse httpResponse) {
                XRLog.w("login request fail");

                // On a network error neither mUser nor the stored preferences change, so a user
                // restored earlier stays logged in.
                String failMessage = mContext.getResources().getString(R.string.network_error);

                notifyLoginFail(failMessage, null);
            }

        });
    }

    @Override
    public void signIn(List<NameValuePair> parameters) {

    }

    @Override
    public void logout() {
        XRLog.d("logout");

        mUser = null;
        deleteUserData();
    }

    @Override
    public void editUserPassword(List<NameValuePair> parameters) {

    }

    @Override
    public void editUserAccount(List<NameValuePair> parameters) {

    }

    @Override
    public void sendCoupon(List<NameValuePair> parameters) {

    }

    @Override
    public void sendExternalSubscription(HashMap<String, String> attributes) {

    }

    @Override
    public VPUser getUser() {
        return mUser;
    }

    @Override
    public String getUserSessionToken() {
        // There is no session token for this service, so the result is always null.
        return null;
    }

    @Override
    public boolean isUserLoggedIn() {
        return mUser != null ? true : false;
    }

    // STORE DATA ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Store user credentials on device.
     */
    private void storeUserData() {
        // Does nothing while no user is set. commit writes to disk before returning.
        if (mUser != null) {
            XRLog.d("storeUserData");

            SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(PREF_KEY_USERNAME, mUser.getUsername());
            editor.putString(PREF_KEY_PASSWORD, mUser.getPassword());

            editor.commit();
        }
    }

    /**
     * Remove user credentials from device.
     */
    private void deleteUserData() {
        XRLog.d("removeUserData");

        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Only the two credential keys are removed; any other entries in the file stay.
        editor.remove(PREF_KEY_USERNAME);
        editor.remove(PREF_KEY_PASSWORD);
        editor.commit();
    }

    // FETCH DATA ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Read user credentials from device.
     */
    private void fetchUserData() {
        XRLog.d("fetchUserData");

        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);

        String username = preferences.getString(PREF_KEY_USERNAME, null);
        String password = preferences.getString(PREF_KEY_PASSWORD, null);

        // Only the username decides whether a user is restored. The password can be null if it was
        // stored that way.
        if (username != null) {
            mUser = new VPUser();
            mUser.setUsername(username);
            mUser.setId(username);
            mUser.setPassword(password);
        }
    }

    // UTILS ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get login end-point.
     *
     * @return the full login URL.
     */
    public String getLoginBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();

        // Plain concatenation with no separator added: a base of "x" gives "x/user_check.php".
        return baseURL + loginEndPoint;
    }

    /**
     * Returns the entity's content stream, or null when the entity is null or getContent throws.
     * Closing the stream is left to the caller.
     */
    protected InputStream getResponseContent(HttpEntity entity) {
        InputStream is = null;

        if (entity != null) {
            try {
                is = entity.getContent();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return is;
    }

    @Override
    public String getParamUserIdKey() {
        // A fixed key for the user-id parameter. login does not read it; login looks for
        // PARAM_USERNAME instead.
        return "msisdn";
    }

    private static class ContentCode {

        @Element
        public String contentCode;

        @Element
        public String credit_cost;

        @Element
        public String download_date;
    }

    /**
     * Mapped from the root of the login reply. Under Simple's defaults every annotated element is
     * required, so a reply missing one fails to parse.
     */
    @Root
    private static class UserCheckResponse {

        @Element
        public int status;

        @Element
        public String user;

        @Element
        public String service;

        @Element
        public String subdate;

        @Element
        public int credit;

        /**
         * Plain string entries, passed on as-is to setCustomerPurchasedItems.
         */
        @ElementList
        public List<String> contents;

        /**
         * Returns null instead of throwing on any parse failure, and login treats null as an
         * unknown error.
         */
        public static final UserCheckResponse parseXML(Context ctx, String xml) {
            Serializer serial = new Persister();
            UserCheckResponse levelRead = null;
            try {
                levelRead = (UserCheckResponse)serial.read(UserCheckResponse.class, xml);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return levelRead;
        }
    }

    /**
     * Pairs a numeric code with a message resource. These codes do not match the server's status
     * values: SUCCESS has code 0, while server status 0 maps to INACTIVE_USER.
     */
    public enum WebServiceStatusCodeResponse {

        UNKNOW_ERROR(-1, R.string.unknow_error),
        SUCCESS(0, R.string.success),
        INACTIVE_USER(1, R.string.inactive_user),

        BAD_CREDENTIALS(403, R.string.bad_credentials),
        INTERNAL_SERVER_ERROR(500, R.string.internal_server_error);

        private final int code;
        private final int descriptionRes;

        private WebServiceStatusCodeResponse(int code, int descriptionRes) {
            this.code        = code;
            this.descriptionRes = descriptionRes;
        }

        public int getCode() {
            return code;
        }

        public int getDescription() {
            return descriptionRes;
        }

        /**
         * A linear search that returns the first constant whose code matches, or UNKNOW_ERROR
         * otherwise. valueOf(403) gives BAD_CREDENTIALS and valueOf(200) gives UNKNOW_ERROR. This
         * overloads the built-in valueOf(String).
         */
        public static WebServiceStatusCodeResponse valueOf(int value) {

            WebServiceStatusCodeResponse status;
            status = UNKNOW_ERROR;

            for (WebServiceStatusCodeResponse wsc : values()) {
                if (wsc.code == value) {
                    status = wsc;
                    break;

                }
            }

            return status;
        }

    }

}
