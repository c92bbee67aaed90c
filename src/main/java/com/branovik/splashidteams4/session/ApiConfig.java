/*
 * Holds the app's preference name, feature flags, a retry limit, a list of API operation names,
 * and the full URL for every server endpoint. Each URL is built once, when the class loads, by
 * joining a path onto serverRoot or one of the versioned API roots. After that, every URL is its
 * own string, so changing serverRoot alone changes nothing else. setServer therefore walks every
 * public field by reflection and swaps the old root prefix for the new one. Callers read the
 * static fields directly after that call.
 */
package com.branovik.splashidteams4.session;

public class ApiConfig {

    // Preferences Name
    public static String prefsName = "MyPref";
    /**
     * Null until setServer runs, and null again when setServer gets null or blank input; otherwise
     * it holds the trimmed self-hosted address.
     */
    public static String serverUrl ;
    public static boolean sessionEnabled = true;
    public static boolean offlineEnabled = true;
    /**
     * The fallback root for setServer. It starts out equal to serverRoot but is skipped during
     * rewriting, so it always holds the default root.
     */
    public static String baseUrl = "https://app.vault-service.example/";

    public static int retryLimit = 3 ;

    public enum ApiOperation {
        SIGN_IN,
        GET_ORGANIZATION_DETAILS,
        SIGN_UP,
        LOG_OUT,
        GOOGLE_USERNAME,
        GET_TEAM_RECORDS,
        GET_RECORD_DETAILS,
        GET_ORG_USERS,
        ADD_TEAM_MEMBER,
        GET_USER_RECORDS,
        UPDATE_TEAM_PERMISSION,
        UPDATE_MEMBER_PERMISSION,
        CREATE_TEAM,
        UPDATE_TEAM_NAME,
        DELETE_TEAM,
        GET_TEAM_DETAILS,
        ADD_USER_TO_TEAM,
        REMOVE_USER_FROM_TEAM,
        SEND_INVITE,
        DELETE_INVITE,
        UPDATE_TAGS,
        UPDATE_RECORD,
        CREATE_NEW_RECORD,
        DELETE_RECORD,
        LEAVE_ORG,
        UPDATE_USER_ROLE,
        UPDATE_RECORD_DETAILS,
        UPDATE_ATTACHMENTS,
        GET_ATTACHMENT_ID,
        GET_GOOGLE_CODE,
        REMOVE_ORG_USER,
        GET_ORG_RECORDS,
        UPDATE_ORG_ROLE,
        GET_USER_TEAMS,
        STORE_ORG_LOGO_NAME,
        GET_CSRF_TOKEN,
        CHANGE_PWD,
        UPDATE_ORG_LOGO,
        UPDATE_ORG_NAME,
        GET_ALL_TYPES,
        GET_TYPE_BY_ID,
        MOVE_TO_ORG,
        RESET_PWD,
        ICON_FINDER,
        FORGOT_PWD,
        GET_USER_PROFILE_PIC,
        SET_PROFILE_PIC,
        CLEAR_PROFILE_PIC,
        GET_LATEST_NOTIFICATION,
        GET_ALL_NOTIFICATION,
        MARk_AS_READ,
        TWO_FACTOR,
        CREATE_COMMENT,
        GET_ONE_TIME_LINK,
        EMAIL_ONE_TIME_LINK,
        GET_RECORD_ACTIVITY,
        MARK_FAVORITE,
        DELETE_FAVORITE,
        GET_ALL_RECORDS,
        GET_SEARCH_RECORDS,
        UPDATE_REC_LOGO,
        IMPORT_SPLASHID_REC,
        CREATE_NEW_TEMPLATE,
        EDIT_TEMPLATE,
        DELETE_TEMPLATE,
        MULTI_SHARE
    }

    /**
     * Initializers run in textual order, so serverRoot must come before the versioned roots, and
     * those before the URLs that use them. The fields are not final because setServer overwrites
     * them with Field.set, which would throw on a static final field.
     */
    public static String
            serverRoot          = "https://app.vault-service.example/",
            apiV1Url            = serverRoot + "api/v1/",
            apiV2Url            = serverRoot + "api/v2/",
            apiV3Url            = serverRoot + "api/v3/",
            imagesUrl           = serverRoot + "upload/images/",
            logosUrl            = serverRoot + "upload/logos/",
            loginUrl            = apiV1Url + "login",
            logoutUrl           = apiV1Url + "logout",
            organizationsUrl    = apiV1Url + "organizations",
            userStoreUrl        = apiV1Url + "users/store",
            teamPasswordsUrl    = apiV1Url + "passwords/team/" ,
            teamPasswordsV3Url  = apiV3Url + "passwords/team/" ,
            passwordRecordUrl   = apiV1Url + "passwords/record" ,
            activityRecordUrl   = apiV1Url + "activity/record/" ,
            passwordsToOrganizationUrl = apiV1Url + "passwords/to/organization",
            organizationUsersUrl = apiV1Url + "organizations/users/" ,
            userPasswordsUrl    = apiV1Url + "passwords/user" ,
            updatePasswordEditorsUrl = apiV1Url + "passwords/update/editors" ,
            updatePasswordTagsUrl = apiV1Url + "passwords/update/tags" ,
            updatePasswordFieldDetailUrl = apiV1Url + "passwords/update/detail/field" ,
            updatePasswordV2Url = apiV2Url + "passwords/update" ,
            updatePasswordTeamsUrl = apiV1Url + "passwords/update/teams" ,
            createTeamUrl       = apiV1Url + "teams/create" ,
            createTeamV2Url     = apiV2Url + "teams/create" ,
            updateTeamUrl       = apiV1Url + "teams/update" ,
            updateOrganizationNameUrl  = apiV1Url + "organizations/update/name" ,
            deleteTeamUrl      = apiV1Url + "teams/delete/" ,
            teamsUrl           = apiV1Url + "teams/" ,
            addTeamUserUrl     = apiV1Url + "teams/users/add",
            addTeamUserV2Url   = apiV2Url + "teams/users/add",
            createOneTimeLinkUrl = apiV1Url + "passwords/onetime/create",
            removeTeamUserUrl  = apiV1Url + "teams/users/remove",
            removeOrganizationUserUrl  = apiV1Url + "organizations/users/remove",
            resetPasswordUrl   = apiV1Url + "users/password/reset",
            organizationUserRoleUrl = apiV1Url + "organizations/user/role",
            inviteUserUrl      = apiV1Url + "users/invite",
            inviteUserV2Url    = apiV2Url + "users/invite",
            changePasswordUrl  = apiV1Url + "users/password/change",
            deleteInviteUrl    = apiV1Url + "users/invite/delete",
            askResetTryUrl     = apiV1Url + "users/ask/reset/try" ,
            deletePasswordUrl  = apiV1Url + "passwords/delete",
            storeOrganizationUrl = apiV1Url + "organizations/store",
            updateOrganizationLogoUrl = apiV1Url + "organizations/update/logo" ,
            updatePasswordIconV2Url = apiV2Url + "passwords/update/icon",
            latestNotificationsUrl = apiV1Url + "users/notifications/latest",
            allNotificationsUrl = apiV1Url + "users/notifications/all",
            markNotificationReadUrl = apiV1Url + "users/notifications/mark/read" ,
            userInfoUrl         = apiV1Url + "users/getinfo",
            updateProfileUrl    = apiV1Url + "users/profile/update",
            clearProfileUrl     = apiV1Url + "users/profile/clear",
            updatePasswordFieldUrl = apiV1Url + "passwords/update/field",
            passwordAttachmentsUrl = apiV1Url + "passwords/attachments",
            passwordAttachmentsV2Url = apiV2Url + "passwords/attachments",
            googlePasswordOauthUrl = apiV1Url + "oauth/google/password",
            createPasswordUrl = apiV1Url + "passwords/create",
            createPasswordV2Url = apiV2Url + "passwords/create",
            leaveOrganizationUrl = apiV1Url + "organizations/leave",
            teamUserRoleUrl 	= apiV1Url + "teams/users/role",
            googleOauthUrl 		= apiV1Url + "oauth/google",
            passwordFileUrl 	= apiV1Url + "passwords/file/",
            organizationPasswordsUrl = apiV1Url + "passwords/organization",
            teamUsersAllUrl 	= apiV1Url + "teams/users/all",
            sessionTokenUrl 	= apiV1Url + "session/token",
            allTypesV2Url 		= apiV2Url + "passwords/types/all",
            typesUrl 			= apiV2Url + "passwords/types/",
            newTypeUrl			= apiV2Url + "passwords/types/new",
            editTypeUrl 		= apiV2Url + "passwords/types/edit",
            deleteTypeUrl 		= apiV2Url + "passwords/types/delete/",
            userTypesUrl  		= apiV2Url + "passwords/types/user",
            organizationTypesUrl= apiV2Url + "passwords/types/organization",
            verifyChallengeUrl  = apiV1Url + "users/challenge/verify",
            newCommentUrl 		= apiV1Url + "passwords/comments/new",
            allRecordsV2Url 	= apiV2Url + "records/all",
            allRecordsV3Url 	= apiV3Url + "records/all",
            searchRecordsUrl 	= apiV3Url + "records/search",
            importSplashUrl 	= apiV2Url + "passwords/import/splsafe",
            organizationFullUrl = apiV1Url + "passwords/organization/full",
            userFullUrl 		= apiV1Url + "passwords/user/full",
            createFavoriteUrl 	= apiV1Url + "passwords/favorite/create",
            deleteFavoriteUrl   = apiV1Url + "passwords/favorite/delete",
            shareV2Url 		    = apiV2Url + "passwords/share"
            ;

    /**
     * Points every URL above at a server: the self-hosted one where it is set, else the default
     * root. The URLs keep their paths; only the root in front of them changes.
     */
    public static void setServer(String server) {
        // Blank or whitespace-only input counts as no server. Stored values are trimmed, so " host
        // " is kept as "host".
        serverUrl = (server == null || server.trim().length() == 0) ? null : server.trim();
        // A trailing slash is added so that paths join cleanly. For example, "host" becomes the
        // root "host/", and the login URL becomes "host/api/v1/login".
        String root = serverUrl == null ? baseUrl : (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/");
        // The old root is captured first because serverRoot is itself one of the fields rewritten
        // below. Every later field must still be matched against the prefix it had before the
        // call.
        String oldRoot = serverRoot;
        try {
            // getFields returns only public fields, including static ones. The boolean and int
            // fields, and strings that don't begin with the old root such as prefsName, are left
            // untouched.
            for (java.lang.reflect.Field field : ApiConfig.class.getFields()) {
                Object value = field.get(null);
                // Each field is rewritten from its own current value, not rebuilt from apiV1Url.
                // This means the order in which reflection visits the fields does not affect the
                // result.
                if (value instanceof String && ((String) value).startsWith(oldRoot) && !field.getName().equals("baseUrl")) {
                    // Only the prefix is replaced. With old root "A/" and new root "B/",
                    // "A/api/v2/records/all" becomes "B/api/v2/records/all", and serverRoot "A/"
                    // becomes "B/".
                    field.set(null, root + ((String) value).substring(oldRoot.length()));
                }
            }
        } catch (Exception e) {
            // A reflection failure stops the loop at that field. Fields already visited keep the
            // new root and the rest keep the old one.
            e.printStackTrace();
        }
    }
}
