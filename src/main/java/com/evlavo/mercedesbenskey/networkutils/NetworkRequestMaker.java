/*
 * Builds NetworkRequest objects for a remote mobile service, a push-registration endpoint, a CMS
 * endpoint and a service-map endpoint, but never sends them. Each query-based method resolves a
 * base URL through getServiceUrl, which asks ServiceUrlManager with a service name and a default
 * path. It then collects ordered name/value Pairs and hands them to NetworkRequest.setQuery under
 * a NetworkRequestCodes code. Fields set at construction (user and password, or a plate) feed many
 * of the queries, so the caller must pick the constructor that sets the fields a method reads. The
 * service-map requests differ: they use fixed URLs and a JSON body instead of a query, and do not
 * need a Context.
 */
package com.evlavo.mercedesbenskey.networkutils;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkRequestMaker {

    /**
     * Static, so all instances share it; of the methods here only makeServiceMapRequest reads it.
     */
    public static String EVLAVO_URL = "https://cms.service.example/servicemap/v1/list";

    // JSON Key Names
    private static final String PARAM_ACTION = "MethodId";
    /**
     * Keys for the credential, platform and command queries. PARAM_USERNAME and PARAM_PASSWORD are
     * also reused by the pin-code requests, which put a numeric user id and a current pin under
     * them.
     */
    private static final String PARAM_USERNAME = "UserName";
    private static final String PARAM_PASSWORD = "Password";
    private static final String PARAM_ACTION_ARG = "parameters";
    private static final String PARAM_CAR_ID = "platformId";
    private static final String PARAM_GET_ADDR = "GetAddress";
    private static final String PARAM_UUID = "UUID";
    /**
     * Key for the command identifier sent by makeNewPinCodeCheckRequest and
     * makeDisarmCheckRequest.
     */
    private static final String GUID = "GUID";

    //SMS Params
    private static final String SMS_PARAM_USERNAME = "UserName";
    /**
     * These keys hold the same text as PARAM_USERNAME and PARAM_PASSWORD, but only
     * makeSendSMSRequest uses them.
     */
    private static final String SMS_PARAM_PASSWORD = "Password";
    private static final String SMS_PARAM_TEL = "Tel";
    private static final String SMS_PARAM_TEXT = "Text";
    private static final String SMS_PARAM_APP_NAME = "SendingApplicationName";

    //Pin Code Params
    private static final String KEYBOARD_PASS = "KeyboardPassword";
    /**
     * CURRENT_PASS and NEW_PASS are used only by makePinCodeChangedUpdateRequest, while
     * KEYBOARD_PASS belongs to makeChangePinCodeRequest.
     */
    private static final String CURRENT_PASS = "CurrentPassword";
    private static final String NEW_PASS = "NewPassword";


    //Activation Params
    private static final String ACTIVATION_PARAM_PLATE = "Plate";
    private static final String ACTIVATION_PARAM_PHONE = "PhoneNumber";
    /**
     * The uuid argument of makeActivateOwnerRequest is sent under this key.
     */
    private static final String ACTIVATION_PARAM_UUID = "Key";
    private static final String ACTIVATION_PARAM_OTP_CODE = "OTPcode";

    private static final String ACTIVATION_PARAM_OWNER_PHONE = "OwnerPhoneNumber";
    /**
     * Carries the new driver's phone in makeAddSecondaryDriverRequest.
     */
    private static final String ACTIVATION_PARAM_DRIVER_PHONE = "DriverPhoneNumber";
    private static final String ACTIVATION_PARAM_DRIVER_UUID = "DriverKey";
    private static final String ACTIVATION_PARAM_DRIVER_FIRST_NAME = "FirstName";
    private static final String ACTIVATION_PARAM_DRIVER_LAST_NAME = "LastName";
    /**
     * Carries the caller's key or phone in makeMbkCommandRequest, makeAddSecondaryDriverRequest,
     * makeGetKnownDriversRequest and makeDeleteDriverRequest.
     */
    private static final String ACTIVATION_PARAM_DRIVER_UUID2 = "MBkey";

    private static final String USER_PARAM_INCLUDE_REJECTED = "IncludeRejected";
    /**
     * Key for the driver number that makeDeleteDriverRequest converts from an int.
     */
    private static final String USER_PARAM_DRIVER_ID = "DriverId";

    // Mobile service path, appended to the base URL from ServiceUrlManager
    private static final String MOBILE_SERVICE_PATH = "ituranmobileservice/mobileservice.asmx/";

    // Service map URLs
    private static final String PRODUCTION_URL = "https://cms.service.example/servicemap/v1/list";
    private static final String TEST_URL = "https://ccdev.service.example/servicemap/v1/list";

    //API Commands
    private static final String COMMAND_USER_CARS = MOBILE_SERVICE_PATH + "GetUserPlatforms?";
    /**
     * Each command is MOBILE_SERVICE_PATH plus a method name and a trailing '?'; for example,
     * COMMAND_USER_CARS is that path followed by "GetUserPlatforms?". The whole string goes to
     * ServiceUrlManager as the default path for the "mobileservice" name.
     */
    private static final String COMMAND_GET_CAR_COMMANDS = MOBILE_SERVICE_PATH + "GetPlatformCommands?";
    private static final String COMMAND_GET_COMMAND_RESULT = MOBILE_SERVICE_PATH + "PlatformGetRequestResult?";
    private static final String COMMAND_SEND_CAR_COMMAND = MOBILE_SERVICE_PATH + "PlatformSendCommand?";
    private static final String COMMAND_MBK_SEND_CAR_COMMAND = MOBILE_SERVICE_PATH + "MBKsendCommand?";
    private static final String COMMAND_SEND_SMS = MOBILE_SERVICE_PATH + "SendSMS?";
    private static final String COMMAND_DISARM = MOBILE_SERVICE_PATH + "MbkDisarm?";

    //Activation Commands
    private static final String ACTIVATION_CMD_CHECK_REIGSTRATION = MOBILE_SERVICE_PATH + "MBKcheckIfRegistered?";
    /**
     * The registration-check command above serves both makeCheckRegistrationRequest and
     * makeCheckOwnerApprovalRequest, which send the same query and differ only in request code.
     */
    private static final String ACTIVATION_CMD_ACTIVATE_OWNER = MOBILE_SERVICE_PATH + "MBKactivation?";
    private static final String ACTIVATION_CMD_CONFIRM_OTP = MOBILE_SERVICE_PATH + "MBKSerializationRequest?";
    private static final String ACTIVATION_CMD_ADD_DRIVER = MOBILE_SERVICE_PATH + "MBKaddSecodaryDriver?";

    //Pin Code Commands

    private static final String USER_CMD_UPDATE_PIN_CODE = MOBILE_SERVICE_PATH + "MBKUpdateKeyboardPassword?";
    private static final String USER_CMD_UPDATE_PIN_CODE_CHANGED = MOBILE_SERVICE_PATH + "ChangePassword?";
    /**
     * Shared by makeNewPinCodeCheckRequest and makeDisarmCheckRequest.
     */
    private static final String USER_CHECK_COMMAND_RESULT = MOBILE_SERVICE_PATH + "CheckCommandResult?";

    //User commands
    private static final String USER_CMD_GET_KNOWN_DRIVERS = MOBILE_SERVICE_PATH + "MBKgetApprovedDrivers?";
    private static final String USER_CMD_DELETE_DRIVER = MOBILE_SERVICE_PATH + "MBKdeleteDriver?";

    // Push Notifications
    private final String OPERATING_SYSTEM = "Android";
    /**
     * Unlike the constants around them, these are final instance fields, not static ones; each one
     * supplies a fixed value to makeRegisterToPushRequest.
     */
    private final String REGISTER_ACTION = "registerDevice";
    private final String APP_ID_FROM_FIREBASE = "PUSH_APP_ID_PLACEHOLDER";
    private final String PUSH_REG_APP_NAME = "mercedesbenskey";

    // Push Notifications Param Labels
    private static final String PUSH_REG_ACTION = "action";
    private static final String PUSH_REG_APP_NAME_LABEL = "app_name";
    private static final String PUSH_REG_APP_ID = "app_id";
    private static final String PUSH_REG_OS = "os";
    private static final String PUSH_REG_UUID = "uuid";
    private static final String PUSH_REG_TOKEN = "token";
    private static final String PUSH_REG_APP_VER = "app_ver";
    private static final String PUSH_REG_DEVICE_MODEL = "device_model";
    private static final String PUSH_REG_OS_VER = "os_ver";
    private static final String PUSH_REG_SOUND = "sound";
    private static final String PUSH_REG_USERNAME_LABEL = "username";
    private static final String PUSH_PHONE_TOKEN = "phone";
    /**
     * Default path passed with the "push" service name when resolving the registration URL.
     */
    private static final String REGISTER_PUSH_PATH = "ituranpush/api.php";

    // EULA API Parameters
    private static final String EULA_API_ACTION = "action";
    /**
     * Query keys for makeGetLastEulaRequest; the matching values follow.
     */
    private static final String EULA_API_TYPE = "type";
    private static final String EULA_API_BRAND_ID = "brandID";
    private static final String EULA_API_IS_JSON = "isJson";

    // EULA API Values
    private static final String EULA_CMS_ACTION = "getLastEula";
    private static final String EULA_CMS_TYPE = "regulations";
    /**
     * Passed as an Integer in a Pair rather than as a String; turning it into query text is left
     * to setQuery.
     */
    private static final int EULA_CMS_BRAND_ID = 26;

    // EULA API Path
    private static final String EULA_PATH = "cms/api.php";

    /**
     * Needed by getServiceUrl. No constructor checks it for null, so a null context fails only
     * when a query-based make method runs.
     */
    private Context mContext;

    /**
     * mUser and mPassword are set only by the credential constructor, and mPlate only by the plate
     * constructor; the rest stay null. The plate-based methods (pin change, registration,
     * activation, OTP, drivers) need the plate constructor. Methods built on getCredentials, and
     * makeMbkCommandRequest, need the credential one.
     */
    private String mUser, mPassword, mPlate;

    /**
     * Rejects a null or empty user or password. InvalidParameterException extends
     * IllegalArgumentException, so it is unchecked and callers need no try block.
     */
    public NetworkRequestMaker(String user, String password, Context context) {
        if (user == null || password == null || user.isEmpty() || password.isEmpty())
            throw new InvalidParameterException("Missing username or password!");
        mUser = user;
        mPassword = password;
        mContext = context;
    }

    /**
     * Same null-or-empty rule as the credential constructor, applied to the plate; user and
     * password stay null.
     */
    public NetworkRequestMaker(String plate, Context context) {
        if (plate == null || plate.isEmpty())
            throw new InvalidParameterException("Missing plate!");
        mPlate = plate;
        mContext = context;
    }

    /**
     * Suits methods that read no instance field besides the context. These are the pin check and
     * pin-changed update, makeDisarmCheckRequest, makeSendSMSRequest, the push and EULA requests,
     * and both service-map requests.
     */
    public NetworkRequestMaker(Context context) {
        mContext = context;
    }

    /**
     * Returns a new mutable list on every call, so each caller can append its own Pairs. Username
     * comes before password, and that order carries into the query.
     */
    private ArrayList<Pair> getCredentials() {
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(PARAM_USERNAME, mUser));
        queries.add(new Pair(PARAM_PASSWORD, mPassword));
        return queries;
    }
    
    /**
     * Get service URL from ServiceUrlManager with proper error handling
     */
    private String getServiceUrl(String serviceName, String defaultPath) {
        // Checked before ServiceUrlManager.getInstance is called, so a missing context gives this
        // message rather than failing inside the manager.
        if (mContext == null) {
            throw new RuntimeException("Context is required for dynamic URL resolution. Use constructor with context parameter.");
        }
        
        String serviceUrl = ServiceUrlManager.getInstance(mContext).getServiceUrl(serviceName, defaultPath);
        // A null result means the manager has no URL for the name. Throwing stops a request from
        // being built with a null URL. The exception is unchecked and reaches the callers of every
        // query-based method.
        if (serviceUrl != null) {
            return serviceUrl;
        }
        
        // If service URL is not available, throw exception to indicate initialization is required
        throw new RuntimeException("Unable to resolve service URL for: " + serviceName + 
                                  ". Ensure ServiceUrlManager is properly initialized.");
    }

    /**
     * The numeric user id is sent as text under the username key (42 becomes "42"), with the
     * current pin under the password key. The plate comes from mPlate. The StringBuilder only
     * copies baseUrl. This method shares REQUEST_CHANGE_PIN_CODE with the next two methods.
     */
    public NetworkRequest makeChangePinCodeRequest(int userId, String currentPin, String newPin, String uuid) {
        String baseUrl = getServiceUrl("mobileservice", USER_CMD_UPDATE_PIN_CODE);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(PARAM_USERNAME, Integer.toString(userId)));
        queries.add(new Pair(PARAM_PASSWORD, currentPin));
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(KEYBOARD_PASS, newPin));
        queries.add(new Pair(PARAM_UUID, uuid));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CHANGE_PIN_CODE, sb.toString());
        // setQuery declares UnsupportedEncodingException. Here it is printed and swallowed, so the
        // request is still returned in whatever state setQuery left it. Every query-based method
        // below repeats this pattern.
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the guid together with the same user-id and pin pair as makeChangePinCodeRequest, to
     * the shared check-result endpoint.
     */
    public NetworkRequest makeNewPinCodeCheckRequest(int userId, String currentPin, String guid) {
        String baseUrl = getServiceUrl("mobileservice", USER_CHECK_COMMAND_RESULT);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(PARAM_USERNAME, Integer.toString(userId)));
        queries.add(new Pair(PARAM_PASSWORD, currentPin));
        queries.add(new Pair(GUID, guid));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CHANGE_PIN_CODE, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike makeChangePinCodeRequest, the pins go under the CurrentPassword and NewPassword keys,
     * and no plate or uuid is sent.
     */
    public NetworkRequest makePinCodeChangedUpdateRequest(int userId, String currentPin, String newPin) {
        String baseUrl = getServiceUrl("mobileservice", USER_CMD_UPDATE_PIN_CODE_CHANGED);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(PARAM_USERNAME, Integer.toString(userId)));
        queries.add(new Pair(CURRENT_PASS, currentPin));
        queries.add(new Pair(NEW_PASS, newPin));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CHANGE_PIN_CODE, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Credentials first, then the flag as "true" or "false" via Boolean.toString.
     */
    public NetworkRequest makeUserCarsRequest(boolean getAddress) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_USER_CARS);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = getCredentials();
        queries.add(new Pair(PARAM_GET_ADDR, Boolean.toString(getAddress)));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_GET_USER_CARS, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The platform id becomes decimal text; for example, 7 is sent as "7" under platformId after
     * the credentials.
     */
    public NetworkRequest makeCarCommandsRequest(int platformId) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_GET_CAR_COMMANDS);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = getCredentials();
        queries.add(new Pair(PARAM_CAR_ID, Integer.toString(platformId)));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_GET_CAR_COMMANDS, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The query has the same shape as in makeCarCommandsRequest; only the endpoint and the request
     * code differ.
     */
    public NetworkRequest makeDisarmCommandRequest(int platformId) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_DISARM);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = getCredentials();
        queries.add(new Pair(PARAM_CAR_ID, Integer.toString(platformId)));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_DISARM, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends only the guid, with no credentials, so the context-only constructor is enough.
     */
    public NetworkRequest makeDisarmCheckRequest(String guid) {
        String baseUrl = getServiceUrl("mobileservice", USER_CHECK_COMMAND_RESULT);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(GUID, guid));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CHECK_DISARM_COMMAND, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * args is added as given, so a null args becomes a null Pair value. action and platformId are
     * converted to decimal text.
     */
    public NetworkRequest makeCommandRequest(int platformId, int action, String args) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_SEND_CAR_COMMAND);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = getCredentials();
        queries.add(new Pair(PARAM_CAR_ID, Integer.toString(platformId)));
        queries.add(new Pair(PARAM_ACTION, Integer.toString(action)));
        queries.add(new Pair(PARAM_ACTION_ARG, args));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_SEND_CAR_COMMAND, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The plate and key come from the arguments, not from mPlate. The platformId key carries
     * mUser, so this method relies on the credential constructor. Here args is an int, turned into
     * text, unlike the String args of makeCommandRequest.
     */
    public NetworkRequest makeMbkCommandRequest(String plate, String key, int action, int args) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_MBK_SEND_CAR_COMMAND);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, plate));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_UUID2, key));
        queries.add(new Pair(PARAM_CAR_ID, mUser));
        queries.add(new Pair(PARAM_ACTION, Integer.toString(action)));
        queries.add(new Pair(PARAM_ACTION_ARG, Integer.toString(args)));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_SEND_CAR_COMMAND, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * commandGuid is sent under the platformId key, after the credentials.
     */
    public NetworkRequest makeCommandResultRequest(String commandGuid) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_GET_COMMAND_RESULT);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = getCredentials();
        queries.add(new Pair(PARAM_CAR_ID, commandGuid));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_GET_COMMAND_RESULT, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The plate comes from mPlate and the phone from the argument. REQUEST_CHECK_REGISTRATION is
     * what separates the response from makeCheckOwnerApprovalRequest.
     */
    public NetworkRequest makeCheckRegistrationRequest(String phone) {
        String baseUrl = getServiceUrl("mobileservice", ACTIVATION_CMD_CHECK_REIGSTRATION);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_PHONE, phone));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CHECK_REGISTRATION, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Nothing here comes from the instance: the account values and the application name "mbk" are
     * fixed in code, and only the phone and text vary.
     */
    public NetworkRequest makeSendSMSRequest(String phone, String text) {
        String baseUrl = getServiceUrl("mobileservice", COMMAND_SEND_SMS);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(SMS_PARAM_USERNAME, "SMS_USERNAME_PLACEHOLDER"));
        queries.add(new Pair(SMS_PARAM_PASSWORD, "SMS_PASSWORD_PLACEHOLDER"));
        queries.add(new Pair(SMS_PARAM_TEL, phone));
        queries.add(new Pair(SMS_PARAM_TEXT, text));
        queries.add(new Pair(SMS_PARAM_APP_NAME, "mbk"));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_SEND_SMS, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Plate, phone and uuid are sent in that order; the uuid goes under the "Key" name.
     */
    public NetworkRequest makeActivateOwnerRequest(String phone, String uuid) {
        String baseUrl = getServiceUrl("mobileservice", ACTIVATION_CMD_ACTIVATE_OWNER);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_PHONE, phone));
        queries.add(new Pair(ACTIVATION_PARAM_UUID, uuid));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_ACTIVATE_OWNER, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the UTF-8 bytes as an unsigned big-endian number and prints it in lowercase hex,
     * zero-padded to at least 20 digits; for example, "AB" (bytes 0x41 0x42) gives
     * "00000000000000004142". Leading zero bytes vanish in the number. Longer input simply yields
     * more than 20 digits, and a null arg throws NullPointerException.
     */
    public String toHex(String arg) {
        return String.format("%020x", new BigInteger(1, arg.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Confirms an OTP for the plate from mPlate and the given phone; the code is sent unchanged
     * under OTPcode.
     */
    public NetworkRequest makeSendOtpCodeRequest(String phone, String otpCode) {
        String baseUrl = getServiceUrl("mobileservice", ACTIVATION_CMD_CONFIRM_OTP);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_PHONE, phone));
        queries.add(new Pair(ACTIVATION_PARAM_OTP_CODE, otpCode));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CONFIRM_OTP, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the same query to the same endpoint as makeCheckRegistrationRequest; only
     * REQUEST_CHECK_APPROVAL differs.
     */
    public NetworkRequest makeCheckOwnerApprovalRequest(String phone) {
        String baseUrl = getServiceUrl("mobileservice", ACTIVATION_CMD_CHECK_REIGSTRATION);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_PHONE, phone));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_CHECK_APPROVAL, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The owner's phone goes under MBkey and the new driver's phone under DriverPhoneNumber,
     * followed by the names. The plate comes from mPlate.
     */
    public NetworkRequest makeAddSecondaryDriverRequest(String userPhone, String driverPhone, String firstName, String lastName) {
        String baseUrl = getServiceUrl("mobileservice", ACTIVATION_CMD_ADD_DRIVER);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_UUID2, userPhone));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_PHONE, driverPhone));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_FIRST_NAME, firstName));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_LAST_NAME, lastName));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_ADD_DRIVER, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Despite the parameter name, the phone is sent under MBkey, alongside the plate from mPlate.
     */
    public NetworkRequest makeGetKnownDriversRequest(String driverPhone) {
        String baseUrl = getServiceUrl("mobileservice", USER_CMD_GET_KNOWN_DRIVERS);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_UUID2, driverPhone));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_GET_KNOWN_DRIVERS, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The int driver id becomes decimal text under DriverId; user goes under MBkey.
     */
    public NetworkRequest makeDeleteDriverRequest(int driverId, String user) {
        String baseUrl = getServiceUrl("mobileservice", USER_CMD_DELETE_DRIVER);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(ACTIVATION_PARAM_PLATE, mPlate));
        queries.add(new Pair(ACTIVATION_PARAM_DRIVER_UUID2, user));
        queries.add(new Pair(USER_PARAM_DRIVER_ID, Integer.toString(driverId)));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_DELETE_DRIVER, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The query is built before the URL is resolved, so if getServiceUrl throws, the list is
     * simply discarded. The resolved URL is used directly without a StringBuilder. userId is sent
     * under the "username" label.
     */
    public NetworkRequest makeRegisterToPushRequest(String deviceToken, String uuid, String userId, String appVer, String deviceModel, String osVer) {
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(PUSH_REG_ACTION, REGISTER_ACTION));
        queries.add(new Pair(PUSH_REG_APP_NAME_LABEL, PUSH_REG_APP_NAME));
        queries.add(new Pair(PUSH_REG_APP_ID, APP_ID_FROM_FIREBASE));
        queries.add(new Pair(PUSH_REG_OS, OPERATING_SYSTEM));
        queries.add(new Pair(PUSH_REG_UUID, uuid));
        queries.add(new Pair(PUSH_REG_TOKEN, deviceToken));
        queries.add(new Pair(PUSH_REG_APP_VER, appVer));
        queries.add(new Pair(PUSH_REG_DEVICE_MODEL, deviceModel));
        queries.add(new Pair(PUSH_REG_OS_VER, osVer));
        queries.add(new Pair(PUSH_REG_SOUND, ""));
        queries.add(new Pair(PUSH_REG_USERNAME_LABEL, userId));
        String baseUrl = getServiceUrl("push", REGISTER_PUSH_PATH);
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REGISTER_PUSH, baseUrl);
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The brand id and isJson values are an Integer and a Boolean inside raw Pairs, unlike the
     * String values elsewhere; setQuery decides their text form.
     */
    public NetworkRequest makeGetLastEulaRequest() {
        String baseUrl = getServiceUrl("cms", EULA_PATH);
        StringBuilder sb = new StringBuilder(baseUrl);
        ArrayList<Pair> queries = new ArrayList<>();
        queries.add(new Pair(EULA_API_ACTION, EULA_CMS_ACTION));
        queries.add(new Pair(EULA_API_TYPE, EULA_CMS_TYPE));
        queries.add(new Pair(EULA_API_BRAND_ID, EULA_CMS_BRAND_ID));
        queries.add(new Pair(EULA_API_IS_JSON, true));
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_EULA_DATA, sb.toString());
        try {
            result.setQuery(queries);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public NetworkRequest makeServiceMapRequest() {
        // EVLAVO_URL is public and not final, so this reads whatever value it holds at call time.
        // Its starting value is the same as PRODUCTION_URL.
        return createServiceMapRequest(EVLAVO_URL);
    }

    /**
     * true selects PRODUCTION_URL and false selects TEST_URL. Neither reads EVLAVO_URL, so
     * reassigning that field has no effect here.
     */
    public NetworkRequest makeServiceMapRequestForEnvironment(boolean isProduction) {
        String servicemapUrl = isProduction ? PRODUCTION_URL : TEST_URL;
        return createServiceMapRequest(servicemapUrl);
    }

    /**
     * The body gives the app id, version, OS name and SDK level as a string; for example, SDK_INT
     * 33 becomes "33". No query is set, so there is no encoding exception path. A JSONException is
     * printed, and the body is still sent with the keys put so far. No context is used.
     */
    private NetworkRequest createServiceMapRequest(String baseUrl) {
        JSONObject body = new JSONObject();
        try {
            body.put("app", "com.evlavo.mercedesbenskey");
            body.put("version", "3.4.0");
            body.put("os", "android");
            body.put("os_version", Integer.toString(Build.VERSION.SDK_INT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkRequest result = new NetworkRequest(NetworkRequestCodes.REQUEST_SERVICE_MAP, baseUrl);
        result.setBody(body.toString());
        return result;
    }

}
