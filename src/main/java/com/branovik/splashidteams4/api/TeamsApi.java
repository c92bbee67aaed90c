/*
 * Wraps each server call the app makes in a method that builds a JSON or multipart body, sends it
 * through HttpApiClient, and turns the reply into model objects with ResponseParser or the small
 * parsers at the end of the class. Most methods start a new Thread and report back through
 * ApiCallback from that worker thread: onDataReceived for parsed data, onSuccess or onFailure for
 * message-based outcomes, and onError for thrown exceptions. A few methods run on the caller's
 * thread and return or call back directly. Shared state lives outside the class in
 * TeamsIDApplication.token, ApiConfig.serverUrl, SessionPrefs and the TeamsDatabase offline cache.
 */
package com.branovik.splashidteams4.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Addon;
import com.branovik.splashidteams4.model.ApiResult;
import com.branovik.splashidteams4.model.Comment;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Editor;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.model.Notification;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.model.SharedItem;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.splashidteams4.screens.TeamsIDApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can serve any number of calls; every method creates its own
 * HttpApiClient and ResponseParser, and concurrent calls share only the static session state they
 * read or write.
 */
public class TeamsApi {

    /**
     * Signs in on a worker thread and delivers the Detail parsed by parseLogin under SIGN_IN. If
     * the server rejects the session token, it fetches a new token, stores it and calls itself
     * again, which starts another thread. A failure while fetching that token is reported through
     * onError with the original exception wrapped.
     */
    public void signIn(final String email, final String password, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                JSONObject parmList = new JSONObject();
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    // The body of this first session-token GET is discarded; only the retry path
                    // below parses a token out of a reply from the same URL.
                    httpApiClient.getRequest(ApiConfig.sessionTokenUrl,context);

                    parmList.put("email", email.trim());
                    parmList.put("password", password.trim());
                    // The shared static token is cleared before the login post, so the post is
                    // sent without a token left over from an earlier session; the retry path below
                    // is the only place in this method that sets it again.
                    TeamsIDApplication.token = null;
                    String response = httpApiClient.postRequest(ApiConfig.loginUrl, parmList,context);
                    // When the client returns null, no callback fires at all, so a caller waiting
                    // on this operation gets no signal for that case; the same holds for every
                    // fetch here that is guarded this way.
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        Detail user = responseParser.parseLogin(response);
                        // The raw response body is passed as the message argument here, whereas
                        // most fetches in this class pass an empty string.
                        callback.onDataReceived(ApiConfig.ApiOperation.SIGN_IN, 0, response, user);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    // Only this exact error text triggers a token refresh and retry; any other
                    // RequestException goes straight to onError with the exception unchanged.
                    if(e.getErrorMessage().equals("Missing or invalid token")) {
                        try {
                            HttpApiClient httpApiRetryClient = new HttpApiClient();
                            String getSessionTokenResp = httpApiRetryClient.getRequest(ApiConfig.sessionTokenUrl,context);
                            ResponseParser tokenParser = new ResponseParser();
                            // Stores the fresh token in the static application field, which later
                            // requests read, before signing in again.
                            TeamsIDApplication.token = tokenParser.parseSessionToken(getSessionTokenResp);
                            // The recursive call starts a new thread and returns at once, so this
                            // thread ends while the retry runs on its own; the retry's outcome
                            // arrives through the same callback.
                            signIn(email, password, callback, context);
                        } catch(RequestException retryException) {
                            retryException.printStackTrace();
                            // Both retry-failure branches report the first exception e, wrapped,
                            // rather than the exception raised while fetching the token.
                            callback.onError(ApiConfig.ApiOperation.SIGN_IN, new RequestException(e));                        }
                        catch(Exception getError) {
                            getError.printStackTrace();
                            callback.onError(ApiConfig.ApiOperation.SIGN_IN, new RequestException(e));
                        }
                    }
                    else
                        callback.onError(ApiConfig.ApiOperation.SIGN_IN, e);

                } catch (Exception e) {
                    // Any other exception, such as a JSONException while building the body, is
                    // wrapped in a RequestException so callers receive one error type.
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SIGN_IN, new RequestException(e));
                }
            }
        };
        // The method returns as soon as the thread starts; all results come through the callback
        // on the worker thread, not the caller's.
        thread.start();

    }

    /**
     * Logs out on a worker thread. When the server replies, local session data and offline mode
     * are cleared whatever the status, but the stored cookie is reset only when the status is
     * success, which is also the case that selects onSuccess over onFailure under LOG_OUT.
     */
    public void signOut(final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Copies the self-hosted server from preferences into the static
                    // ApiConfig.serverUrl before the logout request and before clearSession runs,
                    // so the value later written under TempSelfHosted is the one read here.
                    ApiConfig.serverUrl = SessionPrefs.getSelfHostedServer(context);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.logoutUrl,context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // parseStatusCode yields the status text; a null status would throw at
                        // equalsIgnoreCase after the session has already been cleared, ending in
                        // onError.
                        String status = responseParser.parseStatusCode(response);
                        // clear session details after logout
                        SessionPrefs.clearSession(context);
                        // Offline mode is switched off along with the session, so later fetches in
                        // this class stop writing replies into the offline database until it is
                        // turned on again.
                        SessionPrefs.setOfflineMode(context,false);

                        if(status.equalsIgnoreCase("success")) {
                            // clear old cookie.
                            SessionPrefs.saveCookie(context, null);
                            // The success callback carries an empty message; a non-success status
                            // text is passed unchanged to onFailure.
                            callback.onSuccess(ApiConfig.ApiOperation.LOG_OUT, 0, "");
                        }else
                            callback.onFailure(ApiConfig.ApiOperation.LOG_OUT, 0, status);

                    }
                    // This write sits outside the null check, so it happens even when the logout
                    // response was null; commit writes synchronously and returns only after the
                    // preference is stored.
                    SharedPreferences.Editor settingsEditor = context.getSharedPreferences(ApiConfig.prefsName, Context.MODE_PRIVATE).edit();
                    settingsEditor.putString("TempSelfHosted", ApiConfig.serverUrl);
                    settingsEditor.commit();
                } catch (RequestException e) {

                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SIGN_IN, e);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SIGN_IN, new RequestException(e));
                }
            }
        };
        thread.start();

    }

    /**
     * Loads the organization, marks whether the signed-in email is among its owner emails, and
     * reports it under GET_ORGANIZATION_DETAILS; an organization parsed with an error goes to
     * onFailure with its message instead.
     */
    public void getOrganizationDetails(final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.organizationsUrl, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        Organization organization = responseParser.parseOrganization(response);
                        if(organization.hasError())
                            callback.onFailure(ApiConfig.ApiOperation.GET_ORGANIZATION_DETAILS,0, organization.getMessage());
                        else {
                            // Ownership is a plain contains test of the session email against the
                            // owner email list, so the strings must match exactly; with no owner
                            // list the owner flag is left as parsed.
                            if(organization.getOwnerEmails() != null )
                                organization.setOwner( organization.getOwnerEmails().contains(SessionPrefs.getEmailId(context)));
                            callback.onDataReceived(ApiConfig.ApiOperation.GET_ORGANIZATION_DETAILS, 0, "", organization);
                        }
                        // Store organization details in offline db.
                        if(SessionPrefs.isOfflineMode(context)){
                            // The stored user's key is passed to saveProfile together with the raw
                            // JSON; one TeamsDatabase instance reads the user and a second one
                            // writes the profile.
                            Credentials credentials = new TeamsDatabase(context).loadUser();
                            if(credentials != null) {
                                new TeamsDatabase(context).saveProfile(response, credentials.getKey());
                            }
                        }
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORGANIZATION_DETAILS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORGANIZATION_DETAILS, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Fetches one team's records as a TreeMap from a group key to a document list and reports it
     * under GET_TEAM_RECORDS.
     */
    public void getTeamRecords(final String teamId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                // Thread.run on a subclass created without a Runnable does nothing, so this super
                // call has no effect; the same holds for the other run methods here that begin
                // with it.
                super.run();

                try {
                   String response ="";
                    HttpApiClient httpApiClient = new HttpApiClient();
                        // A non-empty self-hosted server selects the older team endpoint; an empty
                        // or absent one selects the V3 endpoint. For team id 7 the request path is
                        // the chosen base URL followed directly by 7.
                        if (SessionPrefs.getSelfHostedServer(context) != null && SessionPrefs.getSelfHostedServer(context).length() > 0) {
                             Log.i("== getTeamRecords If V1", "==If V1");
                            response = httpApiClient.getRequest(ApiConfig.teamPasswordsUrl + teamId, context);
                        } else {
                            Log.i("==ELSE V3", "==ELSE V3");
                            response = httpApiClient.getRequest(ApiConfig.teamPasswordsV3Url + teamId, context);
                        }
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // parseRecordMap returns a TreeMap, so the groups reach the callback
                        // sorted by key in natural String order.
                        TreeMap<String, ArrayList<Document>> recordMap = responseParser.parseRecordMap(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_TEAM_RECORDS, 0, "", recordMap);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_TEAM_RECORDS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_TEAM_RECORDS, new RequestException(e));
                }
            }

        };
        thread.start();
    }

    /**
     * Fetches the organization-wide records and reports them under GET_ORG_RECORDS, using the same
     * record-map parser as the team, all-records and search calls.
     */
    public void getOrgRecords(final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.organizationPasswordsUrl, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        TreeMap<String, ArrayList<Document>> recordMap = responseParser.parseRecordMap(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_ORG_RECORDS, 0, "", recordMap);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORG_RECORDS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORG_RECORDS, new RequestException(e));
                }
            }

        };
        thread.start();
    }


    /**
     * Fetches every record visible to the user and reports the grouped map under GET_ALL_RECORDS.
     */
    public void getAllRecords(final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    String response = "" ;
                    HttpApiClient httpApiClient = new HttpApiClient();
                    // Same server choice as getTeamRecords: a non-empty self-hosted server uses
                    // the V2 list URL, otherwise the V3 one, and the log line includes the full V2
                    // URL.
                    if(SessionPrefs.getSelfHostedServer(context) != null && SessionPrefs.getSelfHostedServer(context).length()>0){
                        Log.i("== getAllRecords If V2", "==If V2=="+ApiConfig.allRecordsV2Url);
                        response = httpApiClient.getRequest(ApiConfig.allRecordsV2Url, context);
                    }else{
                        Log.i("==ELSE V3", "==ELSE V3");
                        response = httpApiClient.getRequest(ApiConfig.allRecordsV3Url, context);
                    }
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        TreeMap<String, ArrayList<Document>> recordMap = responseParser.parseRecordMap(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_ALL_RECORDS, 0, "", recordMap);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORG_RECORDS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORG_RECORDS, new RequestException(e));
                }
            }

        };
        thread.start();
    }

    /**
     * Searches records by text, optionally limited to one team, and returns the matches in the
     * same record-map form as the list calls.
     */
    public void searchRecords(final ApiCallback callback, final Context context, final String query, final String team) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response;
                    // The query is URL-encoded as UTF-8, so "a b&c" is sent as a+b%26c, while the
                    // team value is appended as given; a null team leaves out the team parameter
                    // entirely.
                    if(team!=null)
                        response = httpApiClient.getRequest(ApiConfig.searchRecordsUrl+"?query="+URLEncoder.encode(query, "UTF-8")+"&team="+team, context);
                    else
                        response = httpApiClient.getRequest(ApiConfig.searchRecordsUrl+"?query="+URLEncoder.encode(query, "UTF-8"), context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        TreeMap<String, ArrayList<Document>> recordMap = responseParser.parseRecordMap(response);
                        // Unlike the other record-map calls, the message argument here is the
                        // literal SEARCH instead of an empty string.
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_SEARCH_RECORDS, 0, "SEARCH", recordMap);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_RECORD_DETAILS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_RECORD_DETAILS, new RequestException(e));
                }
            }

        };
        thread.start();
    }

    /**
     * Loads one record's full details by posting its numeric id and whether it belongs to the
     * organization, reports the parsed Document under GET_RECORD_DETAILS, then caches the raw
     * reply when offline mode is on.
     */
    public void getRecordDetails(final String recordId, final boolean isOrgRecord, final String sharedBy, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                JSONObject parmList = new JSONObject();

                try {
                    // recordId must be a decimal integer string: "15" becomes 15 in the body,
                    // while "abc" throws NumberFormatException before any request is sent and ends
                    // in onError.
                    parmList.put("id", Integer.parseInt(recordId));
                    parmList.put("is_organization", isOrgRecord);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.passwordRecordUrl, parmList, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // parseRecord is given null for both of its extra arguments here.
                        Document document = responseParser.parseRecord(response, null, null);
                        // The callback runs before the offline save below, so the caller may
                        // receive the record before it is cached.
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_RECORD_DETAILS, 0, "", document);
                        // Store records in offline db.
                        if(SessionPrefs.isOfflineMode(context)){
                            Credentials credentials = new TeamsDatabase(context).loadUser();
                            if(credentials != null) {
                                // saveRecords is given the raw JSON, the stored user's key, the
                                // organization flag, false for its fourth argument, and the
                                // context.
                                new ResponseParser().saveRecords(response, credentials.getKey(), isOrgRecord, false, context);
                            }
                        }
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_RECORD_DETAILS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_RECORD_DETAILS, new RequestException(e));
                }
            }

        };
        thread.start();
    }


    /**
     * Loads the activity entries for a record by appending its id to the activity URL and reports
     * the parsed Addon list under GET_RECORD_ACTIVITY.
     */
    public void getRecordActivity(final String recordId,final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();



                HttpApiClient httpApiClient = new HttpApiClient();
                String response = null;
                try {
                    // The client is created outside the try, but the request itself is inside it,
                    // so request failures still reach the callbacks below.
                    response = httpApiClient.getRequest(ApiConfig.activityRecordUrl+recordId, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        ArrayList<Addon> addon = responseParser.parseAddons(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_RECORD_ACTIVITY, 0, "", addon);

                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_RECORD_ACTIVITY, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_RECORD_ACTIVITY, new RequestException(e));
                }
            }

        };
        thread.start();
    }

    /**
     * Posts a Google sign-in code with the master password and a login flag, and reports the
     * Detail from parseAuthResponse under GOOGLE_USERNAME. It shares the token-refresh retry of
     * signIn and also turns a reply whose status is error into a RequestException.
     */
    public void googleLogin(final String google_token, final String master_password, final boolean isLogin, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("google_code", google_token);
                    parmList.put("password", master_password);
                    parmList.put("is_login", isLogin);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.googlePasswordOauthUrl, parmList,context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // The user is parsed before the status check; if parsing an error reply
                        // throws, the exception goes to the catches below and the status check is
                        // never reached.
                        Detail user = responseParser.parseAuthResponse(response);
                        // handle error message
                        ResponseParser.ResponseStatus responseStatus = parseErrorStatus(response);
                        if(responseStatus!=null ) {
                            if(responseStatus.status!=null && responseStatus.status.equalsIgnoreCase("error")){
                                // Thrown inside the same try, this is handled by the
                                // RequestException catch below exactly like a failed request,
                                // including the token-text comparison.
                                throw new RequestException(1026, responseStatus.message,"");
                            }

                        }
                        callback.onDataReceived(ApiConfig.ApiOperation.GOOGLE_USERNAME, 0, "", user);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    if(e.getErrorMessage().equals("Missing or invalid token")) {
                        try {
                            HttpApiClient httpApiRetryClient = new HttpApiClient();
                            String getSessionTokenResp = httpApiRetryClient.getRequest(ApiConfig.sessionTokenUrl,context);
                            ResponseParser tokenParser = new ResponseParser();
                            TeamsIDApplication.token = tokenParser.parseSessionToken(getSessionTokenResp);
                            // The recursive call starts a fresh thread with the same arguments
                            // after the refreshed token has been stored in the static field.
                            googleLogin(google_token, master_password,isLogin, callback,context);
                        } catch(RequestException retryException) {
                            retryException.printStackTrace();
                            callback.onError(ApiConfig.ApiOperation.GOOGLE_USERNAME, new RequestException(e));
                        }
                        catch(Exception getError) {
                            getError.printStackTrace();
                            callback.onError(ApiConfig.ApiOperation.GOOGLE_USERNAME, new RequestException(e));
                        }
                    }
                    else
                        callback.onError(ApiConfig.ApiOperation.GOOGLE_USERNAME, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GOOGLE_USERNAME, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Lists the organization's users, parsed into Member objects, and reports them under
     * GET_ORG_USERS.
     */
    public void getOrgUsers(final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.organizationUsersUrl, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        ArrayList<Member> users = responseParser.parseUsers(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_ORG_USERS, 0, "", users);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORG_USERS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ORG_USERS, new RequestException(e));
                }
            }

        };
        thread.start();
    }

    /**
     * Creates a team with a name and a member list; success is decided by matching the reply
     * message, not a status field.
     */
    public void createTeam(final String name, final ArrayList<Integer> userIds,final ArrayList<Integer>isAdminUserIds, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();

                    parmList.put("name", name);

                    JSONArray jsonArray=new JSONArray();
                    // userIds and isAdminUserIds are parallel lists, entry i of each forming one
                    // member. Ids [4, 9] with flags [1, 0] give members
                    // [{user_id:4,is_admin:1},{user_id:9,is_admin:0}]; a shorter flag list throws
                    // IndexOutOfBoundsException and ends in onError.
                    for(int i=0;i<userIds.size();i++){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id",userIds.get(i));
                        jsonObject.put("is_admin",isAdminUserIds.get(i));
                        jsonArray.put(jsonObject);
                    }
                    parmList.put("members",jsonArray);


                    HttpApiClient httpApiClient = new HttpApiClient();

                    String response = httpApiClient.postRequest(ApiConfig.createTeamV2Url, parmList,context);
                    // parseMessage returns null for a reply with neither a response nor a message
                    // key, and equalsIgnoreCase on that null throws NullPointerException, which
                    // the generic catch reports through onError; every method here that compares
                    // its output without a null check follows this path.
                    String message = parseMessage(response);
                    // Success needs this exact text, ignoring case; any other message goes to
                    // onFailure unchanged.
                    if (message.equalsIgnoreCase("Team created successfully")) {
                        callback.onSuccess(ApiConfig.ApiOperation.CREATE_TEAM, 0, message);
                    } else
                        callback.onFailure(ApiConfig.ApiOperation.CREATE_TEAM, 0, message);

                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_TEAM, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_TEAM, new RequestException(e));
                }
            }
        };
       thread.start();
    }

    /**
     * Creates a record template from a shared flag, a name and a caller-built fields array,
     * passing the reply message to onSuccess or onFailure according to parseResult.
     */
    public void createTemplate(final int shared, final String name, final JSONArray fields, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("shared", shared);
                    parmList.put("name", name);
                    parmList.put("fields", fields);

                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.newTypeUrl, parmList, context);
                    // parseResult returns null when the reply lacks a status key; isSuccess on
                    // that null then throws NullPointerException, which is reported through
                    // onError.
                    ApiResult apiResult = parseResult(response);
                    if(apiResult.isSuccess())
                        callback.onSuccess(ApiConfig.ApiOperation.CREATE_NEW_TEMPLATE, 0, apiResult.getMessage());
                    else
                        callback.onFailure(ApiConfig.ApiOperation.CREATE_NEW_TEMPLATE, 0, apiResult.getMessage());
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_NEW_TEMPLATE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_NEW_TEMPLATE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the same body as createTemplate plus type_id naming the template to change, posted to
     * the edit URL and reported under EDIT_TEMPLATE.
     */
    public void editTemplate(final int typeId, final int shared, final String name, final JSONArray fields,
                             final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("type_id", typeId);
                    parmList.put("shared", shared);
                    parmList.put("name", name);
                    parmList.put("fields", fields);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.editTypeUrl, parmList, context);
                    ApiResult apiResult = parseResult(response);
                    if(apiResult.isSuccess())
                        callback.onSuccess(ApiConfig.ApiOperation.EDIT_TEMPLATE, 0, apiResult.getMessage());
                    else
                        callback.onFailure(ApiConfig.ApiOperation.EDIT_TEMPLATE, 0, apiResult.getMessage());
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.EDIT_TEMPLATE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.EDIT_TEMPLATE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Deletes a template on the server and, only after the server reports success, removes it from
     * the local database as well.
     */
    public void deleteTemplate(final int typeId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    HttpApiClient httpApiClient = new HttpApiClient();
                    // The template id travels in the URL path, so the JSON body is empty.
                    String response = httpApiClient.postRequest(ApiConfig.deleteTypeUrl+typeId, parmList, context);
                    ApiResult apiResult = parseResult(response);

                    if(apiResult.isSuccess()) {
                        // delete type record in database
                        new TeamsDatabase(context).deleteTemplate(typeId+"");
                        callback.onSuccess(ApiConfig.ApiOperation.DELETE_TEMPLATE, 0, apiResult.getMessage());
                    }else
                        callback.onFailure(ApiConfig.ApiOperation.DELETE_TEMPLATE, 0, apiResult.getMessage());
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_TEMPLATE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_TEMPLATE, new RequestException(e));
                }
            }
        };
        thread.start();
    }


    /**
     * Shares several records in one request by nesting the three arrays under an add object,
     * giving a body like {"add":{"record_ids":[...],"teams":[...],"editors":[...]}}; the arrays
     * are passed through as the caller built them.
     */
    public void multiShareRecords(final JSONArray records, final JSONArray teams, final JSONArray editors,final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject addObject = new JSONObject();
                    addObject.put("record_ids", records);
                    addObject.put("teams", teams);
                    addObject.put("editors", editors);

                    JSONObject parmList = new JSONObject();
                    parmList.put("add", addObject);


                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.shareV2Url, parmList, context);
                    ApiResult apiResult = parseResult(response);

                    if(apiResult.isSuccess())
                        callback.onSuccess(ApiConfig.ApiOperation.MULTI_SHARE, 0, apiResult.getMessage());
                    else
                        callback.onFailure(ApiConfig.ApiOperation.MULTI_SHARE, 0, apiResult.getMessage());
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.MULTI_SHARE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.MULTI_SHARE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Renames a team; success is the exact message Team updated successfully, ignoring case.
     */
    public void updateTeamName(final String name, final String teamId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("name", name);
                    // teamId must parse as an integer, so "7" is sent as 7 and a non-numeric id
                    // ends in onError before any request.
                    parmList.put("team_id", Integer.parseInt(teamId));
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.updateTeamUrl, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Team updated successfully")) {
                        callback.onSuccess(ApiConfig.ApiOperation.UPDATE_TEAM_NAME, 0, message);
                    } else
                        callback.onFailure(ApiConfig.ApiOperation.UPDATE_TEAM_NAME, 0, message);
                }  catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_TEAM_NAME, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_TEAM_NAME, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Loads one team as an Item by appending the id to the teams URL and reports it under
     * GET_TEAM_DETAILS.
     */
    public void getTeamDetails(final String teamId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.teamsUrl+teamId, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        Item item =responseParser.parseTeam(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_TEAM_DETAILS, 0, "", item);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_TEAM_DETAILS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_TEAM_DETAILS, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on the caller's thread and returns the preview URL that parseIconPreviewUrl picks from
     * an icon search, or null when the parser yields none or anything throws. On Android's main
     * thread the connection raises NetworkOnMainThreadException, which the catch also turns into
     * null, so callers need a background thread.
     */
    public String searchIcons(String domain, Context context) {
        try {
             // The domain is inserted into the query as given; the remaining parameters ask for up
             // to ten flat, non-vector, non-premium icons of at least 128 pixels.
             String urlStr = "https://api.iconfinder.com/v2/icons/search?query="+domain+"&count=10&vector=0&premium=0&minimum_size=128&style=flat" +
                     "&access_token=YOUR_ICONFINDER_ACCESS_TOKEN";
            URL url = new URL(urlStr);
            // This request goes straight through HttpURLConnection rather than HttpApiClient's
            // request methods; the client is used only to read the body into a String.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            HttpApiClient httpApiClient = new HttpApiClient();
            String response = httpApiClient.readStream(inputStream);
            ResponseParser responseParser = new ResponseParser();
            String previewUrl = responseParser.parseIconPreviewUrl(response);
            if(previewUrl != null) {
                return previewUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the same search as searchIcons but returns the whole list from parseIconPreviewUrls,
     * or null on any exception or a null list.
     */
    public ArrayList<String> searchIconList(String domain, Context context) {
        try {
            String urlStr = "https://api.iconfinder.com/v2/icons/search?query="+domain+"&count=10&vector=0&premium=0&minimum_size=128&style=flat" +
                    "&access_token=YOUR_ICONFINDER_ACCESS_TOKEN";
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            HttpApiClient httpApiClient = new HttpApiClient();
            String response = httpApiClient.readStream(inputStream);
            ResponseParser responseParser = new ResponseParser();
            ArrayList<String> urls = responseParser.parseIconPreviewUrls(response);
            if(urls != null) {
                return urls;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds members to an existing team using the same parallel user and admin-flag lists as
     * createTeam, plus team_id, posted to the V2 add URL.
     */
    public void addUsersToTeam(final int teamId,final ArrayList<Integer> users,final ArrayList<Integer>isAdminUsers, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();

                    JSONArray jsonArray=new JSONArray();
                    for(int i=0;i<users.size();i++){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id",users.get(i));
                        jsonObject.put("is_admin",isAdminUsers.get(i));
                        jsonArray.put(jsonObject);
                    }
                    parmList.put("team_id", teamId);
                    parmList.put("members", jsonArray);

                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.addTeamUserV2Url, parmList, context);
                    String message = parseMessage(response);
                    // Any of three reply messages, compared ignoring case, counts as success;
                    // every other message goes to onFailure.
                    if (message.equalsIgnoreCase("User added successfully")||message.equalsIgnoreCase("Team settings updated")||message.equalsIgnoreCase("Team updated updated"))
                        callback.onSuccess(ApiConfig.ApiOperation.ADD_USER_TO_TEAM, 0, message);
                     else
                        callback.onFailure(ApiConfig.ApiOperation.ADD_USER_TO_TEAM, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.ADD_USER_TO_TEAM, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.ADD_USER_TO_TEAM, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Asks for a one-time link to a record, optionally emailed to the given addresses, and passes
     * the parsed link to onSuccess.
     */
    public void requestOneTimeLink(final String recordId, final List<String> emails, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    // recordId is sent as a JSON string here, not parsed to a number as
                    // getRecordDetails does.
                    parmList.put("record_id", recordId);
                    JSONArray jsonArray = new JSONArray();
                    for(int i=0;i<emails.size();i++)
                        jsonArray.put(emails.get(i));
                    // The addresses go out as a JSON array under email, so an empty list sends [].
                    parmList.put("email", jsonArray);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.createOneTimeLinkUrl, parmList, context);
                    ResponseParser responseParser = new ResponseParser();
                    String link = responseParser.parseLink(response);
                    ApiConfig.ApiOperation operation;
                    if (emails.size() == 0)
                        operation = ApiConfig.ApiOperation.GET_ONE_TIME_LINK;
                    else
                        operation = ApiConfig.ApiOperation.EMAIL_ONE_TIME_LINK;
                    // There is no failure branch: whatever parseLink returns, null included, goes
                    // to onSuccess.
                    callback.onSuccess(operation, 0, link);

                } catch (RequestException e) {
                    e.printStackTrace();
                    ApiConfig.ApiOperation operation;
                    if (emails.size() == 0)
                        operation = ApiConfig.ApiOperation.GET_ONE_TIME_LINK;
                    else
                        operation = ApiConfig.ApiOperation.EMAIL_ONE_TIME_LINK;
                    callback.onError(operation, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    ApiConfig.ApiOperation operation;
                    if (emails.size() == 0)
                        operation = ApiConfig.ApiOperation.GET_ONE_TIME_LINK;
                    else
                        operation = ApiConfig.ApiOperation.EMAIL_ONE_TIME_LINK;
                    callback.onError(operation, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Downloads a record's attachment to a local path through downloadFile and, on success,
     * reports that path as the message under GET_ATTACHMENT_ID.
     */
    public void downloadAttachment(final String recordId, final String fileName, final String path, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String url = ApiConfig.passwordFileUrl+recordId;
                    boolean result = httpApiClient.downloadFile(url, path, context);
                    // A false result from downloadFile becomes onFailure with a fixed user-facing
                    // message rather than onError.
                    if (result) {
                        callback.onSuccess(ApiConfig.ApiOperation.GET_ATTACHMENT_ID, 0, path);
                    }else
                        callback.onFailure(ApiConfig.ApiOperation.GET_ATTACHMENT_ID, 0, "Download failed please try again later.");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ATTACHMENT_ID, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Invites an email address to the organization with an admin flag and an optional list of
     * teams given either as Items or as id strings.
     */
    public void sendInvite(final boolean is_admin,final String email, final ArrayList<Item> items, final List<String> teamIds,final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("invite_email", email);
                    // Booleans become 1 or 0, so a Google-apps session with is_admin true sends
                    // google_apps 1 and is_admin 1.
                    parmList.put("google_apps", (SessionPrefs.isGoogleApp(context) ? 1 : 0));
                    parmList.put("is_admin", (is_admin ? 1 : 0));
                    // items wins when both lists are given. A non-empty list becomes an array of
                    // integer ids, an empty list sends teams as JSON null, and when both lists are
                    // null the teams key is left out.
                    if (items != null) {
                        if (items.size() > 0) {
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < items.size(); i++)
                                jsonArray.put(Integer.parseInt(items.get(i).getId()));
                            parmList.put("teams", jsonArray);
                        } else {
                            parmList.put("teams", JSONObject.NULL);
                        }
                    }else if(teamIds != null){
                        if (teamIds.size() > 0) {
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < teamIds.size(); i++)
                                jsonArray.put(Integer.parseInt(teamIds.get(i)));
                            parmList.put("teams", jsonArray);
                        } else {
                            parmList.put("teams", JSONObject.NULL);
                        }
                    }

                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.inviteUserUrl, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Invitation successfully sent"))
                        callback.onSuccess(ApiConfig.ApiOperation.SEND_INVITE, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.SEND_INVITE, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SEND_INVITE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SEND_INVITE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Variant of sendInvite that sends each team as an object carrying its own admin flag, posted
     * to the V2 invite URL.
     */
    public void sendInviteWithTeamIds(final boolean is_admin,final String email, final List<Integer> teamIds, final List<Integer> isTeamAdmins,final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("invite_email", email);
                    parmList.put("google_apps", (SessionPrefs.isGoogleApp(context) ? 1 : 0));
                    parmList.put("is_admin", (is_admin ? 1 : 0));
                    if (teamIds != null) {
                        if (teamIds.size() > 0) {
                            JSONArray jsonArray = new JSONArray();
                            // teamIds and isTeamAdmins are parallel: teams [5, 8] with flags [1,
                            // 0] give [{id:5,is_admin:1},{id:8,is_admin:0}].
                            for (int i = 0; i <teamIds.size(); i++){
                                JSONObject jsonObject=new JSONObject();
                                jsonObject.put("id",teamIds.get(i));
                                jsonObject.put("is_admin", isTeamAdmins.get(i));
                                jsonArray.put(jsonObject);
                            }
                            parmList.put("teams", jsonArray);

                        } else {
                            // Unlike sendInvite, an empty list sends an empty array rather than
                            // JSON null; a null list still omits the key.
                            parmList.put("teams", new JSONArray());
                        }
                    }
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.inviteUserV2Url, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Invitation successfully sent"))
                        callback.onSuccess(ApiConfig.ApiOperation.SEND_INVITE, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.SEND_INVITE, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SEND_INVITE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SEND_INVITE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Changes the password by posting the current and the new one, deciding the outcome from the
     * parsed status field rather than a message text.
     */
    public void changePassword(final String currPassword, final String newPassword, final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("current_password", currPassword);
                    parmList.put("password", newPassword);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.changePasswordUrl, parmList, context);
                    ResponseParser responseParser = new ResponseParser();
                    ResponseParser.ResponseStatus responseStatus = responseParser.parseStatus(response);
                    // On success onSuccess gets an empty message; otherwise the parsed message
                    // goes to onFailure. A null status throws here and is reported through
                    // onError.
                    if (responseStatus.status.equalsIgnoreCase("success"))
                        callback.onSuccess(ApiConfig.ApiOperation.CHANGE_PWD, 0, "");
                    else
                        callback.onFailure(ApiConfig.ApiOperation.CHANGE_PWD, 0, responseStatus.message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CHANGE_PWD, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CHANGE_PWD, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Requests a password reset for an email; only the message Email was sent to organization
     * creator counts as success.
     */
    public void forgotPassword(final String email,final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("email", email);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.askResetTryUrl, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Email was sent to organization creator"))
                        callback.onSuccess(ApiConfig.ApiOperation.FORGOT_PWD, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.FORGOT_PWD, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.FORGOT_PWD, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.FORGOT_PWD, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Posts a caller-built JSON body to the V2 update URL unchanged, so the caller supplies every
     * field name and value.
     */
    public void updateRecord(final JSONObject jsonParam, final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                   HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.updatePasswordV2Url, jsonParam, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Record updated successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.UPDATE_RECORD, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.UPDATE_RECORD, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_RECORD, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_RECORD, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Adds, replaces or deletes an attachment on a record with one multipart post to the V2
     * attachments URL.
     */
    public void updateAttachments(final String recordId, final String id, final boolean isRemove, final String path, final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    MultipartEntity entity;
                    // A fixed boundary string is given to the entity in browser-compatible mode;
                    // the other multipart methods in this class use the same string.
                    final String boundaryString = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
                    entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundaryString, null);
                    // Parts are optional: attachment_id only when id is non-null, delete=true only
                    // when isRemove is set, and file only when path is non-null, while record_id
                    // is always sent.
                    if (id != null)
                        entity.addPart("attachment_id", new StringBody(id));

                    if(isRemove)
                        entity.addPart("delete", new StringBody("true"));

                    entity.addPart("record_id", new StringBody(recordId));

                    if (path != null) {
                        File file = new File(path);
                        entity.addPart("file", new FileBody(file));
                    }

                    String response = httpApiClient.postMultipart(entity, ApiConfig.passwordAttachmentsV2Url, context);
                    String message = parseMessage(response);
                    // This check guards against a null message; success is any of the created,
                    // updated or deleted messages.
                    if (message!=null && (message.equalsIgnoreCase("Attachment created successfully") || message.equalsIgnoreCase("Attachment updated successfully") || message.equalsIgnoreCase("Attachment deleted successfully")))
                        callback.onSuccess(ApiConfig.ApiOperation.UPDATE_ATTACHMENTS, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.UPDATE_ATTACHMENTS, 0, message);
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_ATTACHMENTS, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_ATTACHMENTS, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Sets a record's icon either from a local file or from a URL string, sending it under the
     * same image part name in both cases.
     */
    public void updateRecordLogo(final String recordId,final String icon, final boolean isUrl, final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    MultipartEntity entity;
                    final String boundaryString = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
                    entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundaryString, null);
                    entity.addPart("record_id", new StringBody(recordId));

                    // isUrl false treats icon as a file path and uploads the file; isUrl true
                    // sends the text itself as the image field.
                    if (!isUrl) {
                        File file = new File(icon);
                        entity.addPart("image", new FileBody(file));
                    } else
                        entity.addPart("image", new StringBody(icon));
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postMultipart(entity, ApiConfig.updatePasswordIconV2Url, context);
                    String message = parseMessage(response);
                    if (message!=null && message.equalsIgnoreCase("Icon updated successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.UPDATE_REC_LOGO, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.UPDATE_REC_LOGO, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_REC_LOGO, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.UPDATE_REC_LOGO, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the user's profile with parseProfile, reports it under GET_USER_PROFILE_PIC, and in
     * offline mode saves the raw reply through saveSettings with the stored user's key.
     */
    public void getUserProfilePic(final ApiCallback callback, final Context context){
        Thread thread = new Thread() {
            public void run() {
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.userInfoUrl, context);
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        Detail detail = responseParser.parseProfile(response);
                        // As in getRecordDetails, the callback fires before the offline save, so
                        // data can reach the caller before it is stored.
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_USER_PROFILE_PIC, 0, "", detail);
                        //Store account info in offline database.
                        if(SessionPrefs.isOfflineMode(context)){
                            Credentials credentials = new TeamsDatabase(context).loadUser();
                            if(credentials != null) {
                                new TeamsDatabase(context).saveSettings(response, credentials.getKey());
                            }
                        }
                    }
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_USER_PROFILE_PIC, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_USER_PROFILE_PIC, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Uploads a profile picture for userId from either a file path or an in-memory Bitmap.
     */
    public void setProfilePic(final String userId, final String image, final Bitmap imageBitmap, final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    MultipartEntity entity;

                    final String boundaryString = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
                    entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundaryString, null);
                    entity.addPart("user_id", new StringBody(userId));
                    // A file path takes precedence; the bitmap is used only when image is null,
                    // and with both null only user_id is posted.
                    if (image != null) {
                        File file = new File(image);
                        entity.addPart("image", new FileBody(file));
                    } else if (imageBitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The bitmap is compressed to JPEG at quality 100 into memory, and the
                        // full byte array is held before the upload starts.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byte_arr = stream.toByteArray();

                        // The part's file name is File_ followed by the current time in
                        // milliseconds, with a png extension.
                        String file_name =  String.format("File_%d.png", new Date().getTime());

                        entity.addPart("image", new ByteArrayBody(byte_arr, file_name));
                    }

                    String response = httpApiClient.postMultipart(entity, ApiConfig.updateProfileUrl, context);
                    String message = parseMessage(response);
                    if (message!=null && message.equalsIgnoreCase("User profile has been updated"))
                        callback.onSuccess(ApiConfig.ApiOperation.SET_PROFILE_PIC,0,message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.SET_PROFILE_PIC,0,message);
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SET_PROFILE_PIC,e);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.SET_PROFILE_PIC,new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Removes the profile picture by posting confirm set to 1; success uses the same reply message
     * as setProfilePic.
     */
    public void clearProfilePic(final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("confirm", 1);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.clearProfileUrl, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("User profile has been updated"))
                        callback.onSuccess(ApiConfig.ApiOperation.CLEAR_PROFILE_PIC, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.CLEAR_PROFILE_PIC, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CLEAR_PROFILE_PIC, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CLEAR_PROFILE_PIC, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the latest notifications for the signed-in user.
     */
    public void fetchUpdates(final ApiCallback callback, final Context context) {
        // Differs from getAllNotifications only in the URL and the operation tag; both parse with
        // parseNotifications and pass the context through.
        Thread thread = new Thread(){
            public void run() {
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.latestNotificationsUrl, context);
                    if (response != null) {
                        ArrayList<Notification> notifications = new ResponseParser().parseNotifications(response, context);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_LATEST_NOTIFICATION, 0, "", notifications);
                    }
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_LATEST_NOTIFICATION, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_LATEST_NOTIFICATION, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the full notification list under GET_ALL_NOTIFICATION, parsed the same way as
     * fetchUpdates.
     */
    public void getAllNotifications(final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            public void run() {
                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.getRequest(ApiConfig.allNotificationsUrl, context);
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        ArrayList<Notification> notifications = responseParser.parseNotifications(response, context);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_ALL_NOTIFICATION, 0, "", notifications);
                    }
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ALL_NOTIFICATION, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ALL_NOTIFICATION, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Adds a record to favorites. With a null recordId, JSONObject.put removes the key, so the
     * body is sent without record_id.
     */
    public void markFavorite(final Integer recordId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            public void run() {
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("record_id", recordId);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.createFavoriteUrl, jsonParam, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Record added to favorites successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.MARK_FAVORITE, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.MARK_FAVORITE, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.MARK_FAVORITE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.MARK_FAVORITE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the same request as markFavorite but on the caller's thread, and the reply is not
     * examined: any return without an exception counts as onSuccess with an empty message.
     */
    public void markFavoriteSync(final Integer recordId, final ApiCallback callback, final Context context) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("record_id", recordId);
            HttpApiClient httpApiClient = new HttpApiClient();
            httpApiClient.postRequest(ApiConfig.createFavoriteUrl, jsonParam, context);
            callback.onSuccess(ApiConfig.ApiOperation.MARK_FAVORITE, 0, "");
        } catch (RequestException e) {
            e.printStackTrace();
            callback.onError(ApiConfig.ApiOperation.MARK_FAVORITE, e);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ApiConfig.ApiOperation.MARK_FAVORITE, new RequestException(e));
        }
    }

    /**
     * Removes a record from favorites; success is the exact removal message, ignoring case.
     */
    public void deleteFavorite(final Integer recordId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            public void run() {
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("record_id", recordId);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.deleteFavoriteUrl, jsonParam, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Record removed from favorites successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.DELETE_FAVORITE, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.DELETE_FAVORITE, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_FAVORITE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_FAVORITE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a new record from a type, description, reminder, favorite flag, note, tags, parallel
     * field lists, editors and teams, posts it to the V2 create URL, and passes the new record id
     * to onSuccess.
     */
    public void createRecord(final int typeId, final String desc, final String remindAt, final boolean favorite,
                             final ArrayList<String> labels, final ArrayList<String> values, final ArrayList<Integer> fieldTypes,final String note,
                             final ArrayList<String> tags, final ArrayList<SharedItem> sharedTeams,
                             final ArrayList<Editor> editors, final ApiCallback callback, final Context context, final String jsonString) {
        Thread thread = new Thread() {
            public void run() {
                super.run();
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("type_id", typeId);
                    jsonParam.put("description", desc);
                    String fieldJson = "";
                    // A null remindAt is sent as an empty string so the key is always present.
                    jsonParam.put("remind_at", remindAt == null ? "" : remindAt);
                    jsonParam.put("note", note);
                    jsonParam.put("favorite", favorite ? 1: 0);

                    // Tags are joined with commas and no spaces: ["work","bank"] becomes
                    // "work,bank", and an empty list sends "". tags.size() is read here before any
                    // null test, so a null tags list throws and ends in onError.
                    if(tags.size() > 0) {
                        for (int i = 0; i < tags.size(); i ++){
                            fieldJson = fieldJson + tags.get(i) + (i == tags.size() - 1 ? "" : ",");
                        }
                        jsonParam.put("tags", fieldJson);
                    }else
                        jsonParam.put("tags", "");

                    JSONArray jArray = new JSONArray();
                    fieldJson = "";
                    // labels, values and fieldTypes are parallel, entry i of each forming one
                    // field, so values and fieldTypes must be at least as long as labels.
                    for (int i = 0; i < labels.size(); i++) {
                        JSONObject json = new JSONObject();
                        // Field type 1 becomes password and 2 becomes secret, both with mask 1;
                        // any other code, such as 0, becomes text with mask 0.
                        json.put("type", (fieldTypes.get(i) == 1 ? "password" : fieldTypes.get(i) == 2 ? "secret" : "text" ));
                        json.put("label", labels.get(i));
                        json.put("value", values.get(i));
                        json.put("mask", (fieldTypes.get(i) == 1 || fieldTypes.get(i) == 2 ? 1 : 0));
                        jArray.put(json);
                    }
                    jsonParam.put("field",jArray);

                    if(editors != null && editors.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < editors.size(); i++) {
                            // Each editor contributes its user id when set, otherwise its id,
                            // parsed as an integer, so an editor with user id "12" sends 12.
                            jsonArray.put(Integer.parseInt(editors.get(i).getUserId() !=null? editors.get(i).getUserId() : editors.get(i).getId()));
                        }
                        jsonParam.put("editors", jsonArray);
                    }else{
                        // Null or empty editor and team lists are sent as empty arrays, so both
                        // keys are always present in the body.
                        jsonParam.put("editors", new JSONArray());
                    }
                    if(sharedTeams != null && sharedTeams.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < sharedTeams.size(); i++) {
                            jsonArray.put(Integer.parseInt(sharedTeams.get(i).getId()));
                        }
                        jsonParam.put("teams", jsonArray);
                    }else{
                        jsonParam.put("teams", new JSONArray());
                    }
                    if(tags != null && tags.size() > 0) {
                        for (int i = 0; i < tags.size(); i ++){
                            fieldJson = fieldJson + tags.get(i) + (i == tags.size() - 1 ? "" : ",");
                        }
                        jsonParam.put("tags", fieldJson);
                    }else
                        jsonParam.put("tags", "");

                    if((sharedTeams == null || sharedTeams.size() == 0) && (editors == null || editors.size() == 0)) {
                    }

                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.createPasswordV2Url, jsonParam, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Record successfully added")) {
                        // parseRecordId returns 0 when the reply has no record_id, and that 0 is
                        // what onSuccess then receives as its number argument.
                        int recordId = parseRecordId(response);
                        callback.onSuccess(ApiConfig.ApiOperation.CREATE_NEW_RECORD, recordId, message);
                    }
                    else
                        callback.onFailure(ApiConfig.ApiOperation.CREATE_NEW_RECORD, 0, message);
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_NEW_RECORD,e);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_NEW_RECORD,new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Deletes a record by id on a worker thread; record_id is sent as a string and success is the
     * exact Record deleted successfully message.
     */
    public void deleteRecord(final String recId, final ApiCallback callback, final Context context) {
        Thread thread = new Thread() {
            public void run() {
                super.run();
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("record_id", recId);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.deletePasswordUrl, jsonParam, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Record deleted successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.DELETE_RECORD, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.DELETE_RECORD, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_RECORD, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_RECORD, new RequestException(e));
                }
            }
        };
        thread.start();
    }
    /**
     * Same request and outcome rules as deleteRecord, but run on the caller's thread, so the
     * callback fires before this method returns.
     */
    public void deleteRecordSync(final String recId, final ApiCallback callback, final Context context) {
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("record_id", recId);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.deletePasswordUrl, jsonParam, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Record deleted successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.DELETE_RECORD, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.DELETE_RECORD, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_RECORD, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.DELETE_RECORD, new RequestException(e));
                }
            }

    /**
     * Posts a comment or a reply to a record and delivers the comment list parsed from the reply
     * under CREATE_COMMENT.
     */
    public void createComment(final String recId,final int replyTo,final String comment,final ArrayList<Integer> notifyTo,final ArrayList<Integer> taggedTo, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){

            public void run() {
                super.run();

                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("record_id", recId);
                    jsonParam.put("reply_to", replyTo);
                    jsonParam.put("comment", comment);
                    // notify_to and tagged_teams are sent only for non-null lists; an empty list
                    // sends [].
                    if(notifyTo != null){
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < notifyTo.size(); i++) {
                            jsonArray.put(notifyTo.get(i));
                        }
                        jsonParam.put("notify_to", jsonArray);
                    }

                    if(taggedTo != null){
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < taggedTo.size(); i++) {
                            jsonArray.put(taggedTo.get(i));
                        }
                        jsonParam.put("tagged_teams", jsonArray);
                    }

                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.newCommentUrl, jsonParam, context);
                    // The reply is parsed once and reused: any status other than success throws a
                    // RequestException carrying the reply's message, which the catch below reports
                    // through onError, and invalid JSON throws JSONException, reported the same
                    // way.
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.optString("status").equals("success"))
                        throw new RequestException(1026, parseMessage(response), "");
                    ResponseParser responseParser = new ResponseParser();
                    ArrayList<Comment> comments = responseParser.parseComments(jsonObject);
                    // The success message handed to the callback is fixed text, not read from the
                    // reply.
                    callback.onDataReceived(ApiConfig.ApiOperation.CREATE_COMMENT, 0, "Comment added successfully", comments);
                }catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_COMMENT,e);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.CREATE_COMMENT,new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Loads all record templates, saves them with saveTemplates, then reports them under
     * GET_ALL_TYPES; the save call is made first and whether or not offline mode is on.
     */
    public void getAllTypes(final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){
            public void run() {
                super.run();

                try {
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response  = httpApiClient.getRequest(ApiConfig.allTypesV2Url, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        ArrayList<Settings> types = responseParser.parseRecordTypes(response);
                        // Store all password templates in the local database.
                        new TeamsDatabase(context).saveTemplates(types, context);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_ALL_TYPES, 0, "", types);
                    }
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ALL_TYPES, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_ALL_TYPES, new RequestException(e));
                }
            }

        };
        thread.start();
    }

    /**
     * Returns the reply's response field if present, else its message field, else null; invalid
     * JSON also gives null. For {"response":"A","message":"B"} the result is A.
     */
    String parseMessage(String response) {

        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.has("response")) {
                return jObj.getString("response");
            } else if (jObj.has("message")) {
                return jObj.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reads record_id as an int; a missing key or invalid JSON gives 0, so 0 also stands for no
     * id. getInt coerces numeric strings, so "25" is read as 25.
     */
    int parseRecordId(String response) {

        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.has("record_id")) {
                return jObj.getInt("record_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
    Parses the status and message of an error response.
     */
    ResponseParser.ResponseStatus parseErrorStatus(String response) {
        ResponseParser responseParser = new ResponseParser();

        // ResponseStatus is an inner class of ResponseParser, so it is created through a parser
        // instance with the .new syntax.
        ResponseParser.ResponseStatus responseStatus = responseParser.new ResponseStatus();
        try {
            JSONObject jObj = new JSONObject(response);
            // Only replies with a response key produce a result; status is filled when present and
            // otherwise keeps the object's default, while any other reply or invalid JSON returns
            // null.
            if (jObj.has("response")) {
                responseStatus.message = jObj.getString("response");
                if(jObj.has("status"))
                    responseStatus.status = jObj.getString("status");
                return responseStatus;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exchanges a Google authorization code for a verified user, adds the stored Google id token
     * when SessionPrefs has one, and reports parseVerification's Detail under GET_GOOGLE_CODE.
     */
    public void getGoogleCode(final String apiToken, final String code, final String email, final String name, final String user_id, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){

            public void run() {
                JSONObject jsonParam = new JSONObject();
                try {
                    // The id token comes from preferences, not from the apiToken argument; when
                    // none is stored the id_token key is omitted.
                    if (SessionPrefs.getGoogleCode(context) != null) {
                        jsonParam.put("id_token", SessionPrefs.getGoogleCode(context));
                    }
                    jsonParam.put("code", code);
                    // is_mobile is always sent as 1 from this method.
                    jsonParam.put("is_mobile", 1);
                    jsonParam.put("name", name);
                    jsonParam.put("email", email);
                    jsonParam.put("user_id", user_id);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.googleOauthUrl, jsonParam, context);
                    if(response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        Detail user = responseParser.parseVerification(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.GET_GOOGLE_CODE, 0, "", user);
                    }
                }  catch (RequestException e) {
                    callback.onError(ApiConfig.ApiOperation.GET_GOOGLE_CODE, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.GET_GOOGLE_CODE, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    // Fetch organization details
    public String fetchOrganization(Context context) {
        // Runs on the caller's thread and returns the raw body, which is null if the client
        // returns null; any exception gives an empty string instead.
        try{
            HttpApiClient httpApiClient = new HttpApiClient();
            String response = httpApiClient.getRequest(ApiConfig.organizationsUrl,context);
            return response;
        } catch (RequestException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Fetch settings details
    public String fetchSettings(Context context) {
        // Same pattern as fetchOrganization against the full organization URL, returning the raw
        // body or an empty string.
        try{
            HttpApiClient httpApiClient = new HttpApiClient();
            String response = httpApiClient.getRequest(ApiConfig.organizationFullUrl,context);
            return response;
        } catch (RequestException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Fetch account info details
    public String fetchAccountInfo(Context context) {
        // Same pattern against the full user URL; an empty body and a failure both reach the
        // caller as an empty string.
        try{
            HttpApiClient httpApiClient = new HttpApiClient();
            String response = httpApiClient.getRequest(ApiConfig.userFullUrl,context);
            return response;
        } catch (RequestException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Verify two factor
    public void verifyTwoFactor(final String token, final  String code, final int trustedDevice, final ApiCallback callback, final Context context) {
        // Sends the challenge token, digit code and trusted-device flag; when the message is
        // exactly Verification completed the reply is parsed with parseLogin, the parser signIn
        // uses, and delivered under TWO_FACTOR.
        Thread thread = new Thread(){

            public void run() {
                super.run();

                try {
                    JSONObject parmList = new JSONObject();
                    parmList.put("challenge_token", token);
                    parmList.put("digit_code", code);
                    parmList.put("trust_signature", trustedDevice);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.verifyChallengeUrl, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Verification completed")) {
                        ResponseParser responseParser = new ResponseParser();
                        Detail user = responseParser.parseLogin(response);
                        callback.onDataReceived(ApiConfig.ApiOperation.TWO_FACTOR, 0, message, user);
                    }
                    else
                        callback.onFailure(ApiConfig.ApiOperation.TWO_FACTOR, 0, message);
                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.TWO_FACTOR, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.TWO_FACTOR, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Posts an email and password under the import keys and reports success only for the message
     * Records imported successfully.
     */
    public void importSplashIdRecords(final String email, final String password, final ApiCallback callback, final Context context) {
        Thread thread = new Thread(){

            public void run() {
                super.run();

                try{
                    JSONObject parmList = new JSONObject();
                    parmList.put("splashid_email", email);
                    parmList.put("splashid_pwd", password);
                    HttpApiClient httpApiClient = new HttpApiClient();
                    String response = httpApiClient.postRequest(ApiConfig.importSplashUrl, parmList, context);
                    String message = parseMessage(response);
                    if (message.equalsIgnoreCase("Records imported successfully"))
                        callback.onSuccess(ApiConfig.ApiOperation.IMPORT_SPLASHID_REC, 0, message);
                    else
                        callback.onFailure(ApiConfig.ApiOperation.IMPORT_SPLASHID_REC, 0, message);

                } catch (RequestException e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.IMPORT_SPLASHID_REC, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ApiConfig.ApiOperation.IMPORT_SPLASHID_REC, new RequestException(e));
                }
            }
        };
        thread.start();
    }

    /**
     * Maps a reply that has a status key to an ApiResult: success is true only for exactly
     * lowercase success, and the message comes from response, else message. For
     * {"status":"Success","message":"ok"} success is false since equals is case sensitive; no
     * status key or invalid JSON returns null.
     */
    ApiResult parseResult(String response) {

        try {
            ApiResult result = new ApiResult();
            JSONObject jObj = new JSONObject(response);
            if (jObj.has("status")) {
                String status = jObj.getString("status");
                result.setSuccess(status.equals("success"));
                if(jObj.has("response"))
                    result.setMessage(jObj.getString("response"));
                else if(jObj.has("message"))
                    result.setMessage(jObj.getString("message"));
                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
