/*
 * Manages the app's single signed-in account against a user-management web service. At
 * construction it restores stored credentials from SharedPreferences and, if present, starts a
 * login at once. Each remote operation follows one shape: a build method assembles a POST of
 * default device and app parameters plus the caller's, an AsyncTask executes it on the thread
 * pool, a handle method maps the JSON "status" into WebServiceStatusCodeResponse and updates mUser
 * in the background, and onPostExecute reports through the inherited notify callbacks.
 * getUserSessionToken spends a request budget and starts a background re-login once less than half
 * of it remains.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPJsonParser;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one mutable user, mUser, which background handlers replace and UI-thread callbacks and
 * callers read. The request budget fields are shared between the synchronized getUserSessionToken
 * and the login success path, which both lock on this instance.
 */
public class VPUserManager extends AbstractVPUserManager {

    /**
     * Name of the preferences file that storeUserData writes, fetchUserData reads and
     * deleteUserData clears. All three open it with mode 0, which is Context.MODE_PRIVATE.
     */
    protected static final String SHARED_PREFECENCES_KEY = "login_manager";
    /**
     * Keys for persisted user data. storeUserData writes each one and fetchUserData reads it back,
     * so a new key must be added to storeUserData, fetchUserData and deleteUserData together, or
     * logout will leave it behind.
     */
    public static final String PREF_KEY_USERNAME = "username";
    public static final String PREF_KEY_PASSWORD = "password";
    public static final String PREF_KEY_USER_ID = "user_id";
    public static final String PREF_KEY_PRIVACY = "privacy";
    public static final String PREF_KEY_PRIVACY_THIRD_PARTY = "privacy_third_party";
    public static final String PREF_KEY_SESSION_TOKEN = "session_token";
    public static final String PREF_KEY_AVAILABLE_REQUESTS_COUNTER = "available_requests_counter";
    public static final String PREF_KEY_MAX_REQUESTS_NUM = "max_requests_num";
    public static final String PREF_KEY_NAME = "name";
    protected static final String PREF_KEY_GENDER = "gender";
    protected static final String PREF_KEY_EMAIL = "email";
    protected static final String PREF_KEY_PHONE = "phone";
    protected static final String PREF_KEY_COUNTRY = "country";
    protected static final String PREF_KEY_PROVINCE = "province";
    protected static final String PREF_KEY_CITY = "city";
    protected static final String PREF_KEY_ADDRESS = "address";
    protected static final String PREF_KEY_BIRTHDATE = "birthdate";
    protected static final String PREF_KEY_RESPONSE_ZIP = "zip";

    /**
     * POST parameter names. PARAM_USERNAME, PARAM_PASSWORD, PARAM_NEW_PASSWORD and the privacy
     * names are also matched against the caller's parameter list after a success, to copy values
     * the server does not echo back.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_NEW_PASSWORD = "new_password";
    public static final String PARAM_OLD_PASSWORD = "old_password";
    public static final String PARAM_DESCRIPTOR = "descriptor";
    public static final String PARAM_COUPON = "coupon";
    public static final String PARAM_APP_NAME = "app_name";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_PLATFORM = "platform";
    public static final String PARAM_DOMAIN = "domain";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_PRIVACY = "privacy";
    public static final String PARAM_PRIVACY_THIRD_PARTY = "privacy3rd";
    public static final String PARAM_STORE = "store";
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_STAGING = "staging";
    public static final String PARAM_MAGAZINE_ID = "magazine_id";
    public static final String PARAM_PROVINCE = "prov";
    public static final String PARAM_PRESSDI_CODE = "pressdiCode";

    /**
     * Paths appended to the configured user-management base URL by the get*BaseURL methods. For a
     * base "B", login posts to "B/user/login".
     */
    private static final String loginEndPoint = "/user/login";
    private static final String signInEndPoint = "/user/register";
    private static final String sendCouponEndPoint = "/sendCoupon";
    private static final String editUserPasswordEndPoint = "/user/edit/password";
    private static final String editUserAccountEndPoint = "/user/edit/account";
    private static final String sendExternalSubscriptionEndPoint = "/sendExternalSubscription";

    /**
     * Keys read from the parsed JSON body. The "status" value is expected as a numeric string,
     * which is parsed with Integer.parseInt and mapped through
     * WebServiceStatusCodeResponse.valueOf(int).
     */
    protected static final String KEY_SERVER_RESPONSE_RESULT = "status";
    protected static final String KEY_SERVER_RESPONSE_SESSION_TOKEN = "session_token";
    protected static final String KEY_SERVER_RESPONSE_USER_ID = "userId";
    protected static final String KEY_SERVER_RESPONSE_USERNAME = "username";
    /**
     * Request header that carries the session token on the account-edit, coupon and
     * external-subscription calls. The login and sign-in handlers look for a response header under
     * the same name.
     */
    protected static final String KEY_SERVER_HEADER_SESSION_TOKEN = "session_token";
    protected static final String KEY_SERVER_RESPONSE_PRIVACY = "privacy";
    protected static final String KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY = "privacy3rd";
    protected static final String KEY_SERVER_RESPONSE_GENDER = "gender";
    protected static final String KEY_SERVER_RESPONSE_EMAIL = "email";
    protected static final String KEY_SERVER_RESPONSE_PHONE = "phone";
    protected static final String KEY_SERVER_RESPONSE_COUNTRY = "country";
    protected static final String KEY_SERVER_RESPONSE_PROVINCE = "province";
    protected static final String KEY_SERVER_RESPONSE_CITY = "city";
    protected static final String KEY_SERVER_RESPONSE_ADDRESS = "address";
    protected static final String KEY_SERVER_RESPONSE_BIRTHDATE = "birthdate";
    protected static final String KEY_SERVER_RESPONSE_ZIP = "zip";

    protected Context mContext;
    protected VPConfiguration vpConf;
    protected MyHttpClient mHttpClient;
    /**
     * Request budget consumed by getUserSessionToken. The starting value 1/1 means the first call
     * leaves the counter at 0, which is not below 1/2 = 0, and the second call leaves -1, which
     * does trigger a re-login.
     */
    protected int mMaxRequestsNum = 1;
    protected int mAvailableRequestsCounter = 1;
    /**
     * Volatile because handle*Response methods assign a new VPUser on AsyncTask worker threads
     * while the UI thread and other callers read it, so every reader sees the latest reference.
     */
    protected volatile VPUser mUser;

    /**
     * Order matters here: mContext and vpConf must be set before fetchUserData reads preferences,
     * and fetchUserData must run before internalLogin, which does nothing when no stored user was
     * restored.
     */
    public VPUserManager(Context context) {
        super(context);

        mContext = context;
        vpConf = VPApplication.getInstance().getVPConfiguration();
        mHttpClient = new MyHttpClient(true);
        mUser = null;

        // Read stored user, if present, and do login
        fetchUserData();
        internalLogin();
    }

    /**
     * Re-sends the username and password held by mUser, which come either from fetchUserData or
     * from the request params copied in handleLoginResponse. Only the POST is started here; the
     * outcome arrives later through the login task's callbacks.
     */
    protected void internalLogin() {
        XRLog.d("internalLogin");

        if (mUser != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(VPUserManager.PARAM_USERNAME, mUser.getUsername()));
            params.add(new BasicNameValuePair(VPUserManager.PARAM_PASSWORD, mUser.getPassword()));
            XRLog.d("login with username: " + mUser.getUsername());
            login(params);
        } else {
            XRLog.d("cannot do internalLogin: user is null");
        }
    }

    /**
     * Runs the login asynchronously on the thread pool, so several logins, for example from
     * repeated getUserSessionToken calls, can be in flight at once, each replacing mUser on
     * success.
     */
    @Override
    public void login(List<NameValuePair> params) {
        XRLog.d("Login request...");

        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... arg0) {
                // Building, executing and parsing all happen off the UI thread.
                // handleLoginResponse may replace mUser and write preferences here, before
                // onPostExecute runs.
                MyHttpRequest request = buildLoginRequest(params);
                XRLog.d("Login request: " + request);
                MyHttpResponse response = mHttpClient.executeRequest(request);
                XRLog.d("Login Response: " + response);
                WebServiceStatusCodeResponse result = handleLoginResponse(params, response);
                return result;
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse result) {
                // A null result means executeRequest gave back no response at all, so the failure
                // is reported with the generic network_error string rather than a server status.
                if (result == null) {
                    XRLog.w("login request fail");
                    String failMessage = mContext.getResources().getString(R.string.network_error);
                    notifyLoginFail(failMessage, result);
                } else if (result == WebServiceStatusCodeResponse.SUCCESS) {
                    // Locks the same monitor as the synchronized getUserSessionToken so the reset
                    // cannot interleave with a decrement. After this reset the 101st later token
                    // request leaves 200 - 101 = 99, which is below 200 / 2 = 100, and starts the
                    // next re-login. handleLoginResponse has already persisted the counters, so
                    // the stored values are the ones from before this reset.
                    synchronized (VPUserManager.this) {
                        mAvailableRequestsCounter = 200;
                        mMaxRequestsNum = 200;
                    }
                    XRLog.d("login success!");
                    notifyLoginSuccess();

                } else {
                    // getDescription returns a string resource id, so any status that reached
                    // here, including UNKNOW_ERROR for unrecognized codes, yields a localized
                    // message. The logout that follows clears mUser and every stored key.
                    String failMessage = mContext.getResources().getString(result.getDescription());
                    XRLog.d("login fail! reason: " + failMessage);
                    notifyLoginFail(failMessage, result);
                    // The request got a response but the login failed, so log out to clear
                    // the stored user data
                    logout();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds the default parameters first and the caller's second, so on the wire device fields
     * precede username and password. The null check only matters for a subclass whose
     * getDefaultHeaderParams returns null, because this class always returns a map.
     */
    protected MyHttpRequest buildLoginRequest(List<NameValuePair> params) {
        MyHttpRequest request = MyHttpRequest.getNewInstance(getLoginBaseURL(),
                MyHttpRequest.MyHttpRequestType.POST);
        request.addPostParams(getDefaultPostParams());
        request.addPostParams(params);

        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null)
            request.addHeaderParams(headerParams);

        return request;
    }

    /**
     * Returns null when there is no response. It returns UNKNOW_ERROR when the body is missing or
     * has no "status", and otherwise the mapped status. Only HTTP 200 together with SUCCESS builds
     * a new user. For example, HTTP 200 with {"status":"102"} returns BAD_CREDENTIALS and leaves
     * mUser as it was.
     */
    protected WebServiceStatusCodeResponse handleLoginResponse(List<NameValuePair> params,
            MyHttpResponse response) {
        WebServiceStatusCodeResponse loginStatus;

        if (response == null) {
            loginStatus = null;
        } else {
            loginStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            XRLog.d("login request status code: " + httpResponseStatusCode);
            String responseString = response.getResponseBodyToString();

            if (responseString != null) {
                XRLog.d("login Raw response: " + responseString);
                HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser
                        .jsonToMap(responseString);
                String loginStatusCodeString = (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

                if (loginStatusCodeString != null) {
                    int loginStatusCodeValue = Integer.parseInt(loginStatusCodeString);
                    // Codes that match no constant fall back to UNKNOW_ERROR. For example, "999"
                    // maps to UNKNOW_ERROR and "104" maps to MAX_DEVICES_REACHED.
                    loginStatus = WebServiceStatusCodeResponse.valueOf(loginStatusCodeValue);
                }

                if (httpResponseStatusCode == 200
                        && loginStatus == WebServiceStatusCodeResponse.SUCCESS) {

                    // Get session token, can be contained within headers or body
                    String sessionTokenValue;
                    // The token is taken from the response header when one is present; the body's
                    // session_token is consulted only when no such header exists.
                    Header sessionTokenHeader = response
                            .getFirstHeader(KEY_SERVER_RESPONSE_SESSION_TOKEN);

                    // From headers
                    if (sessionTokenHeader != null) {
                        sessionTokenValue = sessionTokenHeader.getValue();
                        XRLog.d("session token received in headers");

                    } else {
                        // From body
                        sessionTokenValue = (String) responseJson
                                .get(KEY_SERVER_RESPONSE_SESSION_TOKEN);
                        XRLog.d("session token from body");
                    }

                    String userIdValue = (String) responseJson.get(KEY_SERVER_RESPONSE_USER_ID);
                    String usernameValue = (String) responseJson.get(KEY_SERVER_RESPONSE_USERNAME);
                    // Boolean.parseBoolean yields true only for the text "true" in any letter
                    // case, so a missing or differently spelled privacy flag is stored as false.
                    boolean hasAcceptedPrivacyValue = Boolean.parseBoolean((String) responseJson
                            .get(KEY_SERVER_RESPONSE_PRIVACY));
                    boolean hasAcceptedThirdPartyValue = Boolean.parseBoolean((String) responseJson
                            .get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));

                    String gender = (String) responseJson.get(KEY_SERVER_RESPONSE_GENDER);
                    String email = (String) responseJson.get(KEY_SERVER_RESPONSE_EMAIL);
                    String phone = (String) responseJson.get(KEY_SERVER_RESPONSE_PHONE);
                    String birthdate = (String) responseJson.get(KEY_SERVER_RESPONSE_BIRTHDATE);
                    String country = (String) responseJson.get(KEY_SERVER_RESPONSE_COUNTRY);
                    String city = (String) responseJson.get(KEY_SERVER_RESPONSE_CITY);
                    String province = (String) responseJson.get(KEY_SERVER_RESPONSE_PROVINCE);
                    String address = (String) responseJson.get(KEY_SERVER_RESPONSE_ADDRESS);
                    String zip = (String) responseJson.get(KEY_SERVER_RESPONSE_ZIP);

                    // Construct user object
                    mUser = new VPUser();
                    mUser.setId(userIdValue);
                    mUser.setHasAcceptedPrivacy(hasAcceptedPrivacyValue);
                    mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyValue);
                    mUser.setSessionToken(sessionTokenValue);
                    if (VPStringUtilities.checkString(gender, 1)) {
                        mUser.setGender(gender);
                    }
                    if (VPStringUtilities.checkString(email, 1)) {
                        mUser.setEmail(email);
                    }
                    if (VPStringUtilities.checkString(phone, 1)) {
                        mUser.setPhone(phone);
                    }
                    if (VPStringUtilities.checkString(birthdate, 1)) {
                        mUser.setBirthdate(birthdate);
                    }
                    if (VPStringUtilities.checkString(country, 1)) {
                        mUser.setCountry(country);
                    }
                    if (VPStringUtilities.checkString(city, 1)) {
                        mUser.setCity(city);
                    }
                    if (VPStringUtilities.checkString(province, 1)) {
                        mUser.setProvince(province);
                    }
                    if (VPStringUtilities.checkString(address, 1)) {
                        mUser.setAddress(address);
                    }
                    if (VPStringUtilities.checkString(zip, 1)) {
                        mUser.setZip(zip);
                    }
                    // Retrieve password and username from request data
                    for (NameValuePair httpPostParam : params) {
                        if (httpPostParam.getName().equals(VPUserManager.PARAM_PASSWORD)) {
                            mUser.setPassword(httpPostParam.getValue());
                        }
                        if (httpPostParam.getName().equals(VPUserManager.PARAM_USERNAME)) {
                            mUser.setUsername(httpPostParam.getValue());
                        }
                    }
                    // Use the username returned by the server as name, only when it is not
                    // empty
                    if (VPStringUtilities.checkString(usernameValue, 1)) {
                        mUser.setName(usernameValue);
                    }
                    // Save data locally
                    storeUserData();
                }

                // Keep the raw response body
                loginStatus.setData(responseString);
            }
        }
        return loginStatus;
    }

    /**
     * Catalog authorizations are deleted using the user id before mUser is cleared, because the id
     * is no longer reachable afterwards. The stored keys are removed before listeners are
     * notified.
     */
    @Override
    public void logout() {
        XRLog.d("logout");
        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        if (catalog != null && mUser != null && mUser.getId() != null) {
            catalog.deleteAuthorizationsWhereAuthId(mUser.getId());
        }
        mUser = null;
        deleteUserData();
        notifyLogoutSuccess();
    }

    /**
     * Registers a new account asynchronously. Unlike login, a failed sign-in does not log out, and
     * a successful one leaves the request budget untouched.
     */
    @Override
    public void signIn(final List<NameValuePair> params) {
        XRLog.d("Sign in REQUEST...");

        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

            // Filled by handleSignInResponse with the coupon's message, if any.
            StringBuilder couponStatusMessage = new StringBuilder();

            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... p) {
                MyHttpRequest request = buildSignInRequest(params);
                MyHttpResponse response = mHttpClient.executeRequest(request);
                WebServiceStatusCodeResponse result = handleSignInResponse(couponStatusMessage,
                        params, response);
                return result;
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse result) {
                if (result == null) {
                    XRLog.w("sign in request fail");
                    String failMessage = mContext.getResources().getString(R.string.network_error);
                    notifySignInFail(failMessage);
                } else if (result == WebServiceStatusCodeResponse.SUCCESS) {
                    XRLog.d("signIn success!");
                    notifySignInSuccess(couponStatusMessage.toString());
                } else {
                    String failMessage = mContext.getResources().getString(result.getDescription());
                    XRLog.w("signIn fail! reason: " + failMessage);
                    notifySignInFail(failMessage);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Merges the caller's params into the default list and adds the list once; the resulting order
     * matches buildLoginRequest.
     */
    protected MyHttpRequest buildSignInRequest(List<NameValuePair> params) {
        MyHttpRequest request = MyHttpRequest.getNewInstance(getSignInBaseURL(),
                MyHttpRequest.MyHttpRequestType.POST);
        List<NameValuePair> httpPostParams = getDefaultPostParams();
        httpPostParams.addAll(params);
        request.addPostParams(httpPostParams);

        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null)
            request.addHeaderParams(headerParams);

        return request;
    }

    /**
     * Do handle sign in response, return the status of sign in call not the status of user created
     * coupon
     */
    protected WebServiceStatusCodeResponse handleSignInResponse(StringBuilder couponStatusMessage,
            List<NameValuePair> requestParams, MyHttpResponse response) {
        WebServiceStatusCodeResponse signInStatus;

        if (response == null) {
            signInStatus = null;
        } else {
            signInStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            XRLog.d("Sign in request status code: " + httpResponseStatusCode);
            String responseString = response.getResponseBodyToString();

            if (responseString != null) {
                XRLog.d("sign in Raw response: " + responseString);
                HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser
                        .jsonToMap(responseString);
                String signInStatusCodeString = (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);
                if (signInStatusCodeString != null) {
                    int signInStatusCodeValue = Integer.parseInt(signInStatusCodeString);
                    signInStatus = WebServiceStatusCodeResponse.valueOf(signInStatusCodeValue);
                }
                if (httpResponseStatusCode == 200
                        && signInStatus == WebServiceStatusCodeResponse.SUCCESS) {

                    // Get session token
                    String sessionTokenValue = null;
                    Header sessionTokenHeader = response
                            .getFirstHeader(KEY_SERVER_RESPONSE_SESSION_TOKEN);
                    if (sessionTokenHeader != null) {
                        sessionTokenValue = sessionTokenHeader.getValue();
                        XRLog.d("session token received in headers");
                    }

                    // Construct user object
                    mUser = new VPUser();
                    mUser.setId((String) responseJson.get(KEY_SERVER_RESPONSE_USER_ID));
                    mUser.setUsername((String) responseJson.get(KEY_SERVER_RESPONSE_USERNAME));
                    mUser.setSessionToken(sessionTokenValue);
                    // Retrieve password and privacy choices from request data
                    for (NameValuePair httpPostParam : requestParams) {
                        if (httpPostParam.getName().equals(VPUserManager.PARAM_PASSWORD)) {
                            mUser.setPassword(httpPostParam.getValue());
                        }
                        if (httpPostParam.getName().equals(VPUserManager.PARAM_PRIVACY)) {
                            mUser.setHasAcceptedPrivacy(Boolean.parseBoolean(httpPostParam
                                    .getValue()));
                        }
                        if (httpPostParam.getName().equals(VPUserManager.PARAM_PRIVACY_THIRD_PARTY)) {
                            mUser.setHasAcceptedThirdPartyPrivacy(Boolean
                                    .parseBoolean(httpPostParam.getValue()));
                        }
                    }

                    // Store user data
                    storeUserData();

                    // Resolve coupon status message. WARNING: we return the status of sign in
                    // operation not the coupon one.
                    String couponStatusCodeString = (String) responseJson.get("couponStatus");
                    // A coupon failure does not change the returned status. For example, HTTP 200
                    // with status "0" and couponStatus "201" returns SUCCESS and appends the
                    // coupon_expired message for the success callback.
                    if (couponStatusCodeString != null) {
                        int couponStatusCodeValue = Integer.parseInt(couponStatusCodeString);
                        WebServiceStatusCodeResponse couponStatus = WebServiceStatusCodeResponse
                                .valueOf(couponStatusCodeValue);
                        // Enum compareTo compares declaration order, so a nonzero result means any
                        // constant other than SUCCESS, including UNKNOW_ERROR for an unrecognized
                        // coupon code.
                        if (couponStatus.compareTo(WebServiceStatusCodeResponse.SUCCESS) != 0) {
                            couponStatusMessage.append(mContext.getResources().getString(
                                    couponStatus.getDescription()));
                        }
                    }
                }
            }
        }
        return signInStatus;
    }

    /**
     * Requires a non-null mUser, because buildEditUserPasswordRequest dereferences it. Without a
     * user the fail callback gets a fixed English message instead of a string resource, and no
     * request is made.
     */
    @Override
    public void editUserPassword(final List<NameValuePair> params) {
        XRLog.d("Edit user password REQUEST...");

        if (!isUserLoggedIn()) {
            XRLog.d("User is not logged in");
            notifyEditUserPasswordFail("You have to login in order to complete this request");
        } else {

            new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

                @Override
                protected WebServiceStatusCodeResponse doInBackground(Void... p) {
                    MyHttpRequest request = buildEditUserPasswordRequest(params);
                    MyHttpResponse response = mHttpClient.executeRequest(request);
                    WebServiceStatusCodeResponse result = handleEditUserPasswordResponse(params,
                            response);
                    return result;
                }

                @Override
                protected void onPostExecute(WebServiceStatusCodeResponse result) {
                    if (result == null) {
                        XRLog.w("edit user password fail");
                        String failMessage = mContext.getResources().getString(
                                R.string.network_error);
                        notifyEditUserPasswordFail(failMessage);
                    } else if (result == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("edit user password success!");
                        notifyEditUserPasswordSuccess();
                    } else {
                        String failMessage = mContext.getResources().getString(
                                result.getDescription());
                        XRLog.w("edit user password fail! reason: " + failMessage);
                        notifyEditUserPasswordFail(failMessage);
                    }

                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Identifies the user by the stored username, added before the caller's params, which are
     * expected to carry the old and new passwords. No session token header is attached, so this
     * call does not spend the request budget.
     */
    protected MyHttpRequest buildEditUserPasswordRequest(List<NameValuePair> params) {

        // Post request params
        List<NameValuePair> httpPostParams = getDefaultPostParams();
        httpPostParams.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
        httpPostParams.addAll(params);

        MyHttpRequest request = MyHttpRequest.getNewInstance(getEditUserPasswordBaseURL(),
                MyHttpRequest.MyHttpRequestType.POST);
        request.addPostParams(httpPostParams);

        // Header params
        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null)
            request.addHeaderParams(headerParams);

        return request;
    }

    /**
     * On HTTP 200 with SUCCESS, the first PARAM_NEW_PASSWORD value sent becomes the stored
     * password, so the next internalLogin uses it. If no such param was sent, the old password is
     * stored again unchanged.
     */
    protected WebServiceStatusCodeResponse handleEditUserPasswordResponse(
            List<NameValuePair> requestPostParams, MyHttpResponse response) {
        WebServiceStatusCodeResponse editUserPasswordStatus;

        if (response == null) {
            editUserPasswordStatus = null;
        } else {
            editUserPasswordStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();

            XRLog.d("Edit user password request status code: " + httpResponseStatusCode);

            String responseString = response.getResponseBodyToString();

            if (responseString != null) {
                XRLog.d("sign in Raw response: " + responseString);
                HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser
                        .jsonToMap(responseString);
                String editUserPasswordStatusCodeString = (String) responseJson
                        .get(KEY_SERVER_RESPONSE_RESULT);

                if (editUserPasswordStatusCodeString != null) {
                    int editUserPasswordStatusCodeValue = Integer
                            .parseInt(editUserPasswordStatusCodeString);
                    editUserPasswordStatus = WebServiceStatusCodeResponse
                            .valueOf(editUserPasswordStatusCodeValue);
                }

                if (httpResponseStatusCode == 200
                        && editUserPasswordStatus == WebServiceStatusCodeResponse.SUCCESS) {

                    // Retrieve new password from request data
                    for (NameValuePair httpPostParam : requestPostParams) {
                        if (httpPostParam.getName().equals(VPUserManager.PARAM_NEW_PASSWORD)) {
                            mUser.setPassword(httpPostParam.getValue());
                            break;
                        }
                    }
                    // Save
                    storeUserData();
                }
            }
        }
        return editUserPasswordStatus;
    }

    /**
     * Same guard as editUserPassword: without a logged-in user the fail callback receives a fixed
     * English message and no request is made.
     */
    @Override
    public void editUserAccount(final List<NameValuePair> params) {
        XRLog.d("Edit user account REQUEST...");

        if (!isUserLoggedIn()) {
            XRLog.w("User is not logged in");
            notifyEditUserAccountFail("You have to login in order to complete this request");
        } else {

            new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

                @Override
                protected WebServiceStatusCodeResponse doInBackground(Void... p) {
                    MyHttpRequest request = buildEditUserAccountRequest(params);
                    MyHttpResponse response = mHttpClient.executeRequest(request);
                    WebServiceStatusCodeResponse result = handleEditUserAccountResponse(params,
                            response);
                    return result;
                }

                @Override
                protected void onPostExecute(WebServiceStatusCodeResponse result) {
                    if (result == null) {
                        XRLog.w("edit user account fail");
                        String failMessage = mContext.getResources().getString(
                                R.string.network_error);
                        notifyEditUserAccountFail(failMessage);
                    } else if (result == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("edit user account success!");
                        notifyEditUserAccountSuccess();
                    } else {
                        String failMessage = mContext.getResources().getString(
                                result.getDescription());
                        XRLog.w("edit user account fail! reason: " + failMessage);
                        notifyEditUserAccountFail(failMessage);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adds user_id before the caller's params. The session token header is set after the default
     * headers; fetching it through getUserSessionToken decrements the request budget and may start
     * a re-login.
     */
    protected MyHttpRequest buildEditUserAccountRequest(List<NameValuePair> params) {

        // Post request params
        List<NameValuePair> httpPostParams = getDefaultPostParams();
        httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
        httpPostParams.addAll(params);

        MyHttpRequest request = MyHttpRequest.getNewInstance(getEditUserAccountBaseURL(),
                MyHttpRequest.MyHttpRequestType.POST);
        request.addPostParams(httpPostParams);

        // Header params
        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null)
            request.addHeaderParams(headerParams);
        request.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, getUserSessionToken());

        return request;
    }

    /**
     * Only the two privacy flags are taken from a successful response and then persisted; other
     * profile fields in mUser are left as they were. A flag missing from the response parses to
     * false.
     */
    protected WebServiceStatusCodeResponse handleEditUserAccountResponse(
            List<NameValuePair> parameters, MyHttpResponse response) {
        WebServiceStatusCodeResponse editUserAccountStatus;

        if (response == null) {
            editUserAccountStatus = null;
        } else {
            editUserAccountStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();

            XRLog.d("Edit user account request status code: " + httpResponseStatusCode);

            String responseString = response.getResponseBodyToString();

            if (responseString != null) {
                XRLog.d("edit account Raw response: " + responseString);
                HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser
                        .jsonToMap(responseString);
                String editUserAccountStatusCodeString = (String) responseJson
                        .get(KEY_SERVER_RESPONSE_RESULT);

                if (editUserAccountStatusCodeString != null) {
                    int editUserAccountStatusCodeValue = Integer
                            .parseInt(editUserAccountStatusCodeString);
                    editUserAccountStatus = WebServiceStatusCodeResponse
                            .valueOf(editUserAccountStatusCodeValue);
                }

                if (httpResponseStatusCode == 200
                        && editUserAccountStatus == WebServiceStatusCodeResponse.SUCCESS) {
                    // Retrieve edited values from response
                    boolean hasAcceptedPrivacyValue = Boolean.parseBoolean((String) responseJson
                            .get(KEY_SERVER_RESPONSE_PRIVACY));
                    boolean hasAcceptedThirdPartyValue = Boolean.parseBoolean((String) responseJson
                            .get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));

                    // Update user data
                    mUser.setHasAcceptedPrivacy(hasAcceptedPrivacyValue);
                    mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyValue);
                    // Save
                    storeUserData();
                }
            }
        }
        return editUserAccountStatus;
    }

    /**
     * Same guard and callback pattern as the other authenticated calls; it differs in that
     * handleSendCouponResponse treats a 200 with no status as success.
     */
    @Override
    public void sendCoupon(final List<NameValuePair> params) {
        XRLog.d("Send coupon REQUEST...");

        if (!isUserLoggedIn()) {
            XRLog.w("User is not logged in");
            notifySendCouponFail("You have to login in order to complete this request");
        } else {

            new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

                @Override
                protected WebServiceStatusCodeResponse doInBackground(Void... p) {
                    MyHttpRequest request = buildSendCouponRequest(params);
                    MyHttpResponse response = mHttpClient.executeRequest(request);
                    WebServiceStatusCodeResponse result = handleSendCouponResponse(response);
                    return result;
                }

                @Override
                protected void onPostExecute(WebServiceStatusCodeResponse result) {
                    if (result == null) {
                        XRLog.w("send coupon fail");
                        String failMessage = mContext.getResources().getString(
                                R.string.network_error);
                        notifySendCouponFail(failMessage);
                    } else if (result == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("send coupon success!");
                        notifySendCouponSuccess();
                    } else {
                        String failMessage = mContext.getResources().getString(
                                result.getDescription());
                        XRLog.w("send coupon fail! reason: " + failMessage);
                        notifySendCouponFail(failMessage);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The default list already contains a store entry, so the request carries two store values:
     * the configured store string first, then "coupon". No default headers are added, so this
     * request has no staging header, and fetching the token spends one unit of the request budget.
     */
    protected MyHttpRequest buildSendCouponRequest(List<NameValuePair> params) {

        // Post request params
        List<NameValuePair> httpPostParams = getDefaultPostParams();
        httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
        httpPostParams.add(new BasicNameValuePair(PARAM_STORE, "coupon"));
        httpPostParams.addAll(params);

        MyHttpRequest request = MyHttpRequest.getNewInstance(getSendCouponBaseURL(),
                MyHttpRequest.MyHttpRequestType.POST);
        request.addPostParams(httpPostParams);
        request.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, getUserSessionToken());

        return request;
    }

    /**
     * Do handle send coupon response, return the coupon status the server answers (success when an
     * HTTP 200 answer carries none)
     */
    protected WebServiceStatusCodeResponse handleSendCouponResponse(MyHttpResponse response) {
        // Examples: HTTP 200 with {"status":"203"} returns COUPON_NOT_FOUND. HTTP 200 with {}
        // returns SUCCESS. HTTP 500 with {} returns UNKNOW_ERROR, and no response at all returns
        // null.
        WebServiceStatusCodeResponse status;

        if (response == null) {
            status = null;
        } else {
            status = WebServiceStatusCodeResponse.UNKNOW_ERROR;
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            XRLog.d("Send coupon request status code: " + httpResponseStatusCode);
            String responseString = response.getResponseBodyToString();

            if (responseString != null) {
                XRLog.d("send coupon Raw response: " + responseString);
                HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser
                        .jsonToMap(responseString);
                String sendCouponStatusCodeString = (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

                if (sendCouponStatusCodeString != null) {
                    int sendCouponStatusCodeValue = Integer.parseInt(sendCouponStatusCodeString);
                    status = WebServiceStatusCodeResponse.valueOf(sendCouponStatusCodeValue);
                }

                if (httpResponseStatusCode == 200 && sendCouponStatusCodeString == null) {
                    status = WebServiceStatusCodeResponse.SUCCESS;
                }
            }
        }
        return status;
    }

    /**
     * The caller's map must supply email, the province key "prov", the code key "pressdiCode",
     * store and magazine_id. Without a logged-in user it fails immediately with a fixed English
     * message.
     */
    @Override
    public void sendExternalSubscription(final HashMap<String, String> parameters) {

        if (!isUserLoggedIn()) {
            XRLog.w("User is not logged in");
            notifySendExternalSubscriptionFail("You have to login in order to complete this request");
        } else {

            new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {

                @Override
                protected WebServiceStatusCodeResponse doInBackground(Void... p) {
                    MyHttpRequest request = buildSendExternalSubscriptionRequest(parameters);
                    MyHttpResponse response = mHttpClient.executeRequest(request);
                    WebServiceStatusCodeResponse result = handleSendExternalSubscriptionResponse(response);
                    return result;
                }

                @Override
                protected void onPostExecute(WebServiceStatusCodeResponse result) {
                    if (result == null) {
                        XRLog.w("send external subscription fail");
                        String failMessage = mContext.getResources().getString(
                                R.string.network_error);
                        notifySendExternalSubscriptionFail(failMessage);
                    } else if (result == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("send external subscription success!");
                        notifySendExternalSubscriptionSuccess();
                    } else {
                        String failMessage = mContext.getResources().getString(
                                result.getDescription());
                        XRLog.w("send external subscription fail! reason: " + failMessage);
                        notifySendExternalSubscriptionFail(failMessage);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected MyHttpRequest buildSendExternalSubscriptionRequest(HashMap<String, String> parameters) {

        // Descriptor: email, province and PressDi code as JSON
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_EMAIL, parameters.get(PARAM_EMAIL));
            json.put(PARAM_PROVINCE, parameters.get(PARAM_PROVINCE));
            json.put(PARAM_PRESSDI_CODE, parameters.get(PARAM_PRESSDI_CODE));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Post request params
        List<NameValuePair> httpPostParams = getDefaultPostParams();
        // The store value from the caller's map follows the default store entry, so the POST again
        // carries two store values. A missing store or magazine_id entry is sent with a null
        // value.
        httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
        httpPostParams.add(new BasicNameValuePair(PARAM_STORE, parameters.get(PARAM_STORE)));
        httpPostParams.add(new BasicNameValuePair(PARAM_MAGAZINE_ID, parameters
                .get(PARAM_MAGAZINE_ID)));
        httpPostParams.add(new BasicNameValuePair(PARAM_DESCRIPTOR, json.toString()));

        MyHttpRequest request = MyHttpRequest.getNewInstance(getSendExternalSubscriptionBaseURL(),
                MyHttpRequest.MyHttpRequestType.POST);
        request.addPostParams(httpPostParams);
        request.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, getUserSessionToken());

        return request;
    }

    /**
     * Unlike the coupon handler, the HTTP code is not consulted, and a body without status yields
     * UNKNOW_ERROR even on HTTP 200. For example, {"status":"302"} returns
     * PRESSDI_CODE_ALREADY_USED whatever the HTTP code.
     */
    protected WebServiceStatusCodeResponse handleSendExternalSubscriptionResponse(
            MyHttpResponse response) {
        WebServiceStatusCodeResponse status;

        if (response == null) {
            status = null;
        } else {
            status = WebServiceStatusCodeResponse.UNKNOW_ERROR;
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            XRLog.d("Send external subscription request status code: " + httpResponseStatusCode);
            String responseString = response.getResponseBodyToString();

            if (responseString != null) {
                XRLog.d("send external subscription Raw response: " + responseString);
                HashMap<String, Object> responseJson = (HashMap<String, Object>) VPJsonParser
                        .jsonToMap(responseString);
                String sendExternalSubscriptionStatusCodeString = (String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

                if (sendExternalSubscriptionStatusCodeString != null) {
                    int sendExternalSubscriptionStatusCodeValue = Integer
                            .parseInt(sendExternalSubscriptionStatusCodeString);
                    status = WebServiceStatusCodeResponse.valueOf(sendExternalSubscriptionStatusCodeValue);
                }
            }
        }
        return status;
    }

    @Override
    public VPUser getUser() {
        return mUser;
    }

    @Override
    public synchronized String getUserSessionToken() {
        XRLog.d("getUserSessionToken | availableRequestCounter: " + mAvailableRequestsCounter
                + " | maxRequests: " + mMaxRequestsNum);
        mAvailableRequestsCounter--;
        /**
         * Do a background login if the available requests counter drop under half of initial
         * requests number
         */
        if (mAvailableRequestsCounter < (mMaxRequestsNum / 2)) {
            internalLogin();
        }

        // Reads the volatile field once into a local, so a logout on another thread between the
        // null check and the getter cannot cause a null dereference.
        VPUser user = mUser;
        return (user != null) ? user.getSessionToken() : null;
    }

    @Override
    public boolean isUserLoggedIn() {
        return (mUser != null);
    }

    /**
     * At this point we are sure that user is logged successfully, and credentials should be fine.
     * The user credentials and data are stored locally
     */
    protected void storeUserData() {
        if (mUser != null) {
            XRLog.d("storeUserData");

            SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY,
                    0);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(PREF_KEY_USERNAME, mUser.getUsername());
            editor.putString(PREF_KEY_PASSWORD, mUser.getPassword());
            editor.putString(PREF_KEY_USER_ID, mUser.getId());
            editor.putBoolean(PREF_KEY_PRIVACY, mUser.hasAcceptedPrivacy());
            editor.putBoolean(PREF_KEY_PRIVACY_THIRD_PARTY, mUser.hasAcceptedThirdPartyPrivacy());
            editor.putString(PREF_KEY_SESSION_TOKEN, mUser.getSessionToken());
            editor.putInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, mAvailableRequestsCounter);
            editor.putInt(PREF_KEY_MAX_REQUESTS_NUM, mMaxRequestsNum);
            editor.putString(PREF_KEY_NAME, mUser.getName());
            editor.putString(PREF_KEY_GENDER, mUser.getGender());
            editor.putString(PREF_KEY_EMAIL, mUser.getEmail());
            editor.putString(PREF_KEY_PHONE, mUser.getPhone());
            editor.putString(PREF_KEY_BIRTHDATE, mUser.getBirthdate());
            editor.putString(PREF_KEY_COUNTRY, mUser.getCountry());
            editor.putString(PREF_KEY_CITY, mUser.getCity());
            editor.putString(PREF_KEY_PROVINCE, mUser.getProvince());
            editor.putString(PREF_KEY_ADDRESS, mUser.getAddress());
            editor.putString(PREF_KEY_RESPONSE_ZIP, mUser.getZip());

            editor.commit();
        }
    }

    /**
     * Removes every key storeUserData writes, regardless of whether mUser is set, and commits
     * synchronously, so a fetchUserData afterwards restores no user.
     */
    protected void deleteUserData() {
        XRLog.d("removeUserData");

        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, 0);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(PREF_KEY_USERNAME);
        editor.remove(PREF_KEY_PASSWORD);
        editor.remove(PREF_KEY_USER_ID);
        editor.remove(PREF_KEY_PRIVACY);
        editor.remove(PREF_KEY_PRIVACY_THIRD_PARTY);
        editor.remove(PREF_KEY_SESSION_TOKEN);
        editor.remove(PREF_KEY_AVAILABLE_REQUESTS_COUNTER);
        editor.remove(PREF_KEY_MAX_REQUESTS_NUM);
        editor.remove(PREF_KEY_NAME);
        editor.remove(PREF_KEY_GENDER);
        editor.remove(PREF_KEY_EMAIL);
        editor.remove(PREF_KEY_PHONE);
        editor.remove(PREF_KEY_BIRTHDATE);
        editor.remove(PREF_KEY_COUNTRY);
        editor.remove(PREF_KEY_CITY);
        editor.remove(PREF_KEY_PROVINCE);
        editor.remove(PREF_KEY_ADDRESS);
        editor.remove(PREF_KEY_RESPONSE_ZIP);

        editor.commit();
    }

    /**
     * Read local data in order to retrieve user credential and session token to resume last login
     * made.
     */
    private void fetchUserData() {
        XRLog.d("fetchUserData");
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, 0);

        String username = preferences.getString(PREF_KEY_USERNAME, null);
        String password = preferences.getString(PREF_KEY_PASSWORD, null);
        String userId = preferences.getString(PREF_KEY_USER_ID, null);
        boolean hasAcceptedPrivacy = preferences.getBoolean(PREF_KEY_PRIVACY, false);
        boolean hasAcceptedThirdPartyPrivacy = preferences.getBoolean(PREF_KEY_PRIVACY_THIRD_PARTY,
                false);
        String sessionToken = preferences.getString(PREF_KEY_SESSION_TOKEN, null);
        int availableRequestsCounter = preferences.getInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, 1);
        int maxAvailableRequests = preferences.getInt(PREF_KEY_MAX_REQUESTS_NUM, 1);
        String name = preferences.getString(PREF_KEY_NAME, null);
        String gender = preferences.getString(PREF_KEY_GENDER, null);
        String email = preferences.getString(PREF_KEY_EMAIL, null);
        String phone = preferences.getString(PREF_KEY_PHONE, null);
        String birthdate = preferences.getString(PREF_KEY_BIRTHDATE, null);
        String country = preferences.getString(PREF_KEY_COUNTRY, null);
        String city = preferences.getString(PREF_KEY_CITY, null);
        String province = preferences.getString(PREF_KEY_PROVINCE, null);
        String address = preferences.getString(PREF_KEY_ADDRESS, null);
        String zip = preferences.getString(PREF_KEY_RESPONSE_ZIP, null);

        if (username != null && password != null) {
            mUser = new VPUser();
            mUser.setUsername(username);
            mUser.setPassword(password);
            mUser.setId(userId);
            mUser.setHasAcceptedPrivacy(hasAcceptedPrivacy);
            mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyPrivacy);
            mUser.setSessionToken(sessionToken);
            if (VPStringUtilities.checkString(name, 1)) {
                mUser.setName(name);
            }
            if (VPStringUtilities.checkString(gender, 1)) {
                mUser.setGender(gender);
            }
            if (VPStringUtilities.checkString(email, 1)) {
                mUser.setEmail(email);
            }
            if (VPStringUtilities.checkString(phone, 1)) {
                mUser.setPhone(phone);
            }
            if (VPStringUtilities.checkString(birthdate, 1)) {
                mUser.setBirthdate(birthdate);
            }
            if (VPStringUtilities.checkString(country, 1)) {
                mUser.setCountry(country);
            }
            if (VPStringUtilities.checkString(city, 1)) {
                mUser.setCity(city);
            }
            if (VPStringUtilities.checkString(province, 1)) {
                mUser.setProvince(province);
            }
            if (VPStringUtilities.checkString(address, 1)) {
                mUser.setAddress(address);
            }
            if (VPStringUtilities.checkString(zip, 1)) {
                mUser.setZip(zip);
            }

            mAvailableRequestsCounter = availableRequestsCounter;
            mMaxRequestsNum = maxAvailableRequests;
        }
    }

    /**
     * Plain concatenation with no separator handling, so the configured base must not end with a
     * slash for the paths to join with a single one.
     */
    public String getLoginBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();
        return (baseURL + loginEndPoint);
    }

    public String getSignInBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();
        return (baseURL + signInEndPoint);
    }

    public String getSendCouponBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();
        return (baseURL + sendCouponEndPoint);
    }

    public String getEditUserPasswordBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();
        return (baseURL + editUserPasswordEndPoint);
    }

    public String getEditUserAccountBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();
        return (baseURL + editUserAccountEndPoint);
    }

    public String getSendExternalSubscriptionBaseURL() {
        String baseURL = vpConf.getUserManagementBaseUrl();
        return (baseURL + sendExternalSubscriptionEndPoint);
    }

    /**
     * Builds a new list on every call, which lets build methods append to it without affecting
     * other requests. The platform is sent as the literal "and", and the store is taken from the
     * configuration.
     */
    protected List<NameValuePair> getDefaultPostParams() {
        List<NameValuePair> httpPostParams = new ArrayList<NameValuePair>();
        httpPostParams.add(new BasicNameValuePair(PARAM_APP_NAME, vpConf.getAppId()));
        httpPostParams.add(new BasicNameValuePair(PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId()));
        httpPostParams.add(new BasicNameValuePair(PARAM_PLATFORM, "and"));
        httpPostParams.add(new BasicNameValuePair(PARAM_DOMAIN, vpConf.getDomain()));
        httpPostParams.add(new BasicNameValuePair(PARAM_APP_VERSION, VPUtilities
                .getAppVersionName()));
        httpPostParams.add(new BasicNameValuePair(PARAM_DEVICE_MODEL, VPUtilities.getDeviceModel()));
        httpPostParams.add(new BasicNameValuePair(PARAM_STORE, vpConf.getStore().getWSStoreString()));
        return httpPostParams;
    }

    /**
     * Always returns a non-null map holding "staging" set to "true" or "false" from the
     * configuration, and logs the mode at info level on every request that uses default headers.
     */
    protected Map<String, String> getDefaultHeaderParams() {
        Map<String, String> headerParams = new HashMap<String, String>();
        // "staging" header, sent on every request with the current staging mode
        String s = "false";
        if (vpConf.isStagingModeEnabled()) {
            s = "true";
        }
        XRLog.i("********************** ATTENZIONE: STAGING MODE " + s + " **********************");
        headerParams.put(PARAM_STAGING, s);
        return headerParams;
    }

    /**
     * Returns null when the entity is null or getContent throws one of the caught exceptions, so
     * callers must handle a null stream.
     */
    protected InputStream getResponseContent(HttpEntity httpEntity) {
        InputStream is = null;
        if (httpEntity != null) {
            try {
                is = httpEntity.getContent();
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

    /**
     * Maps numeric server status codes to constants carrying a localized description resource.
     * Codes are grouped by range: 1xx for user errors, 2xx for coupon errors and 3xx for
     * external-subscription errors.
     */
    public enum WebServiceStatusCodeResponse {
        UNKNOW_ERROR(-1, R.string.unknow_error), SUCCESS(0, R.string.success),

        /* User status codes */
        USERNAME_ALREADY_USED(101, R.string.username_already_used), BAD_CREDENTIALS(102,
                R.string.bad_credentials), INTERNAL_SERVER_ERROR(103,
                R.string.internal_server_error), MAX_DEVICES_REACHED(104,
                R.string.max_devices_reached), INVALID_SESSION_TOKEN(105,
                R.string.invalid_session_token), UNACTIVE(107, R.string.unactive_user),

        /* Coupon status codes */
        COUPON_EXPIRED(201, R.string.coupon_expired), COUPON_ALREADY_USED(202,
                R.string.coupon_already_used), COUPON_NOT_FOUND(203, R.string.coupon_not_found), STORE_ERROR(
                204, R.string.store_error),

        /* External subscription PressDi status codes */
        PRESSDI_CODE_INVALID_PARAMETERS(301, R.string.unknow_error), PRESSDI_CODE_ALREADY_USED(302,
                R.string.pressdi_code_already_used), PRESSDI_CODE_NOT_FOUND(303,
                R.string.pressdi_code_not_found), ;

        /**
         * Mutable state on a shared constant: a value set through setData is visible to every
         * later holder of that constant until it is overwritten.
         */
        protected String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        protected final int code;
        protected final int descriptionRes;

        WebServiceStatusCodeResponse(int code, int descriptionRes) {
            this.code = code;
            this.descriptionRes = descriptionRes;
        }

        public int getCode() {
            return code;
        }

        public int getDescription() {
            return descriptionRes;
        }

        /**
         * This int overload sits beside the compiler-generated valueOf(String). It scans the
         * constants in declaration order and returns the first code match, so 0 maps to SUCCESS.
         * Any unmatched code, such as 106, returns UNKNOW_ERROR, as does -1.
         */
        public static WebServiceStatusCodeResponse valueOf(int codeValue) {
            WebServiceStatusCodeResponse statusCode = UNKNOW_ERROR;
            for (WebServiceStatusCodeResponse response : WebServiceStatusCodeResponse.values()) {
                if (response.getCode() == codeValue) {
                    statusCode = response;
                    break;
                }
            }
            return statusCode;
        }
    }
}
