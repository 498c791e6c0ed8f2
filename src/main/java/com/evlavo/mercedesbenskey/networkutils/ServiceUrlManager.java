package com.evlavo.mercedesbenskey.networkutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.evlavo.mercedesbenskey.MyApp;
import com.evlavo.mercedesbenskey.handlers.PreferencesHandler;
import com.evlavo.mercedesbenskey.interfaces.ServerCommResultCallback;
import com.evlavo.mercedesbenskey.networkutils.models.ServiceConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServiceUrlManager that manages both base URLs and prefixes for services.
 */
public class ServiceUrlManager {

    private static final String TAG = "ServiceUrlManager";

    // Service names - these should match what the API returns
    public static final String SERVICE_CMS = "cms";
    public static final String SERVICE_PUSH = "push";
    public static final String SERVICE_MOBILE_SERVICE = "mobileservice";
    public static final String SERVICE_REST = "rest";

    // Environment constants
    private static final String ENV_QA = "qa";
    private static final String ENV_PRODUCTION = "production";

    // SharedPreferences keys
    private static final String PREF_SERVICE_MAP_CACHE = "service_map_cache";
    private static final String PREF_SELECTED_ENVIRONMENT = "selected_environment";

    // Configuration
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 5000; // 5 seconds

    /**
     * volatile lets the double-checked locking in getInstance(Context) publish a fully built
     * instance.
     */
    private static volatile ServiceUrlManager instance;
    private final Context context;
    private Map<String, ServiceConfig> serviceMap;
    private boolean isInitialized = false;

    private ServiceUrlManager(Context context) {
        this.context = context;
        this.serviceMap = new HashMap<>();
        // This fills serviceMap from the saved response if it parses, but leaves isInitialized
        // false. getServiceUrl still returns null until an initialize call or a fetch succeeds.
        loadCachedServices();
    }

    /**
     * Get singleton instance with context
     */
    public static ServiceUrlManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ServiceUrlManager.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton holds no Activity.
                    // The context passed on later calls is ignored.
                    instance = new ServiceUrlManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Get existing instance
     */
    public static ServiceUrlManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ServiceUrlManager must be initialized with context first");
        }
        return instance;
    }

    /**
     * Set the environment (QA/Production) to use for API calls
     */
    public void setEnvironment(String environment) {
        SharedPreferences prefs = PreferencesHandler.getSettings(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SELECTED_ENVIRONMENT, environment);
        // apply writes to disk asynchronously, but reads through prefs see the new value at once.
        editor.apply();

        // clearCache below sets isInitialized false, so getServiceUrl returns null until a fetch
        // for the new environment succeeds.
        MyApp.addLog(TAG, "Environment set to: " + environment);

        // Clear cache to force re-fetch with new environment
        clearCache();
    }

    /**
     * Get the currently selected environment
     */
    public String getCurrentEnvironment() {
        SharedPreferences prefs = PreferencesHandler.getSettings(context);
        String environment = prefs.getString(PREF_SELECTED_ENVIRONMENT, null);

        // fetchServiceMap treats any saved value other than exactly "production" as QA.
        if (environment != null) {
            MyApp.addLog(TAG, "Using saved environment: " + environment);
            return environment;
        }

        // Default to production
        MyApp.addLog(TAG, "Using build config default environment: " + ENV_PRODUCTION);
        return ENV_PRODUCTION;
    }

    /**
     * Initialize service manager - fetch from API first
     */
    public void initialize(ServiceUrlCallback callback) {
        MyApp.addLog(TAG, "Initializing service map - fetching from API first");

        // Always try to fetch from API first
        fetchServiceMap(0, new ServiceUrlCallback() {
            @Override
            public void onSuccess() {
                MyApp.addLog(TAG, "Service map fetched successfully from API");
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                // serviceMap here holds the cache loaded at construction or the last successful
                // parse from these attempts. Only a response with every required service replaces
                // it.
                MyApp.addLog(TAG, "API fetch failed, trying cached data: " + error);

                // If API fails, try to use cached data
                if (!serviceMap.isEmpty() && hasAllRequiredServices()) {
                    MyApp.addLog(TAG, "Using cached service map as fallback");
                    isInitialized = true;
                    if (callback != null) callback.onSuccess();
                } else {
                    MyApp.addLog(TAG, "No valid cached data available");
                    if (callback != null) callback.onError("Failed to fetch from API and no valid cached data available: " + error);
                }
            }
        });
    }

    /**
     * Initialize service manager from cache only
     */
    public void initializeFromCacheOnly(ServiceUrlCallback callback) {
        MyApp.addLog(TAG, "Initializing service map from cache only");

        if (!serviceMap.isEmpty() && hasAllRequiredServices()) {
            MyApp.addLog(TAG, "Valid cached service map already loaded");
            isInitialized = true;
            if (callback != null) callback.onSuccess();
        } else {
            // Try to load from cache
            loadCachedServices();

            // loadCachedServices replaces serviceMap only if the saved response holds every
            // required service.
            if (!serviceMap.isEmpty() && hasAllRequiredServices()) {
                MyApp.addLog(TAG, "Successfully initialized from cached service map with " + serviceMap.size() + " services");
                isInitialized = true;
                if (callback != null) callback.onSuccess();
            } else {
                MyApp.addLog(TAG, "No valid cached service data available");
                if (callback != null) callback.onError("No valid cached service data available. Please ensure services are fetched at least once.");
            }
        }
    }

    /**
     * Get complete service URL (base + prefix + path)
     */
    public String getServiceUrl(String serviceName, String path) {
        // This returns null rather than throwing, both before initialization and for names outside
        // cms, push and mobileservice.
        if (!isInitialized) {
            MyApp.addLog(TAG, "Service manager not initialized for: " + serviceName);
            return null;
        }

        ServiceConfig config = serviceMap.get(serviceName);
        if (config == null) {
            MyApp.addLog(TAG, "Service not found in map: " + serviceName);
            return null;
        }

        return config.buildUrl(path);
    }

    /**
     * Fetch service map from API with retry logic
     */
    private void fetchServiceMap(int attemptNumber, ServiceUrlCallback callback) {
        MyApp.addLog(TAG, "Fetching service map, attempt: " + (attemptNumber + 1));

        try {
            // Get current environment and make request for that environment
            String currentEnvironment = getCurrentEnvironment();
            boolean isProduction = ENV_PRODUCTION.equals(currentEnvironment);

            MyApp.addLog(TAG, "Using " + (isProduction ? "production" : "QA") + " environment for service map");

            NetworkRequestMaker requestMaker = new NetworkRequestMaker(context);
            NetworkRequest request = requestMaker.makeServiceMapRequestForEnvironment(isProduction);

            NetworkCommTask networkTask = new NetworkCommTask(request, new ServerCommResultCallback() {
                @Override
                public void onServerCommResult(int requestStatus, NetworkRequestCodes requestType, String answer) {
                    // Status 0 is the only success. Any other status, a parse failure or a missing
                    // service all take the retry path.
                    if (requestStatus == ServerCommResultCallback.STATUS_SUCCESS) {
                        // Parsing replaces serviceMap and the saved cache only with a map that has
                        // every required service. A response missing one leaves both as they were.
                        if (parseAndCacheServiceMap(answer)) {
                            // Verify we have all required services
                            if (hasAllRequiredServices()) {
                                isInitialized = true;
                                if (callback != null) callback.onSuccess();
                            } else {
                                handleFetchFailure(attemptNumber, callback);
                            }
                        } else {
                            handleFetchFailure(attemptNumber, callback);
                        }
                    } else {
                        handleFetchFailure(attemptNumber, callback);
                    }
                }
            });

            networkTask.execute();

        } catch (Exception e) {
            // An exception while building or starting the request counts as one failed attempt and
            // is retried the same way.
            MyApp.addLog(TAG, "Error creating service map request: " + e.getMessage());
            handleFetchFailure(attemptNumber, callback);
        }
    }

    /**
     * Handle fetch failure with retry logic
     */
    private void handleFetchFailure(int attemptNumber, ServiceUrlCallback callback) {
        // With MAX_RETRY_ATTEMPTS at 3, attempts 0, 1 and 2 run. That is three requests and two 5
        // s waits, so onError comes at least about 10 s after the first request, plus the request
        // times.
        if (attemptNumber < MAX_RETRY_ATTEMPTS - 1) {
            // Retry with delay
            MyApp.addLog(TAG, "Retrying service map fetch in " + RETRY_DELAY_MS + "ms, attempt " + (attemptNumber + 2));
            // new Handler() binds to the Looper of the thread running this code, and throws if
            // that thread has none.
            new Handler().postDelayed(() -> fetchServiceMap(attemptNumber + 1, callback), RETRY_DELAY_MS);
        } else {
            // Max retries reached
            MyApp.addLog(TAG, "All service map fetch attempts failed after " + MAX_RETRY_ATTEMPTS + " retries");
            if (callback != null) callback.onError("Service map fetch failed after " + MAX_RETRY_ATTEMPTS + " attempts");
        }
    }

    /**
     * Parse and cache the service map response
     * Returns true if parsing was successful
     */
    private boolean parseAndCacheServiceMap(String responseJson) {
        try {
            // Any JSONException rejects the whole response and leaves serviceMap and the cache as
            // they were, including one from a single entry missing name or base_url.
            JSONObject response = new JSONObject(responseJson);
            JSONArray services = response.getJSONArray("services");

            Map<String, ServiceConfig> newServiceMap = new HashMap<>();

            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);

                // Names are lowercased so "CMS" matches the constants. If two entries share a
                // name, the later one wins.
                String name = service.getString("name").toLowerCase();
                String baseUrl = service.getString("base_url");
                // optString gives "" when prefix is absent, and buildUrl treats that as no prefix.
                String prefix = service.optString("prefix");

                // Only include services we care about
                if (isSupportedService(name)) {
                    ServiceConfig config = new ServiceConfig(name, baseUrl, prefix);

                    newServiceMap.put(name, config);
                }
            }

            // Only a map with all three required services replaces the one in use and the cache.
            if (newServiceMap.containsKey(SERVICE_CMS) && newServiceMap.containsKey(SERVICE_PUSH)
                    && newServiceMap.containsKey(SERVICE_MOBILE_SERVICE)) {
                // The raw response text is cached, not the filtered map, so unsupported entries
                // are parsed and dropped again on every load.
                serviceMap = newServiceMap;

                // Cache the response
                cacheServiceMap(responseJson);
                return true;
            } else {
                MyApp.addLog(TAG, "Required services missing in response");
                return false;
            }

        } catch (JSONException e) {
            MyApp.addLog(TAG, "Error parsing service map response: " + e.getMessage());
            return false;
        }
    }

    /**
     * Load cached service map
     */
    private void loadCachedServices() {
        SharedPreferences prefs = PreferencesHandler.getSettings(context);
        String cachedResponse = prefs.getString(PREF_SERVICE_MAP_CACHE, null);

        if (cachedResponse != null) {
            // A successful parse of the cached text also writes the same text back through
            // cacheServiceMap.
            if (parseAndCacheServiceMap(cachedResponse)) {
                MyApp.addLog(TAG, "Loaded cached service map with " + serviceMap.size() + " services");
            }
        }
    }

    /**
     * Cache service map response for offline use
     */
    private void cacheServiceMap(String responseJson) {
        SharedPreferences prefs = PreferencesHandler.getSettings(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SERVICE_MAP_CACHE, responseJson);
        editor.apply();

        MyApp.addLog(TAG, "Service map cached");
    }

    /**
     * Check if service is supported
     */
    private boolean isSupportedService(String name) {
        // "rest" is not listed, so SERVICE_REST never enters serviceMap.
        return SERVICE_CMS.equals(name) ||
                SERVICE_PUSH.equals(name) ||
                SERVICE_MOBILE_SERVICE.equals(name);
    }

    /**
     * Clear service cache
     */
    public void clearCache() {
        SharedPreferences prefs = PreferencesHandler.getSettings(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_SERVICE_MAP_CACHE);
        editor.apply();

        // The map is emptied in place; the saved environment is kept.
        serviceMap.clear();
        isInitialized = false;

        MyApp.addLog(TAG, "Service map cache cleared");
    }

    /**
     * Check if service manager is initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Check if we have all required services
     */
    private boolean hasAllRequiredServices() {
        return serviceMap.containsKey(SERVICE_CMS) &&
                serviceMap.containsKey(SERVICE_PUSH) &&
                serviceMap.containsKey(SERVICE_MOBILE_SERVICE);
    }

    /**
     * Fetch service map from a specific environment
     */
    public void fetchServiceMapFromEnvironment(boolean isProduction, ServiceUrlCallback callback) {
        // This makes a single attempt with no retry. It uses isProduction as given rather than the
        // saved environment, yet writes the same serviceMap and cache that fetchServiceMap uses.
        MyApp.addLog(TAG, "Fetching service map from " + (isProduction ? "production" : "QA") + " environment");

        try {
            NetworkRequestMaker requestMaker = new NetworkRequestMaker(context);
            NetworkRequest request = requestMaker.makeServiceMapRequestForEnvironment(isProduction);

            NetworkCommTask networkTask = new NetworkCommTask(request, new ServerCommResultCallback() {
                @Override
                public void onServerCommResult(int requestStatus, NetworkRequestCodes requestType, String answer) {
                    if (requestStatus == ServerCommResultCallback.STATUS_SUCCESS) {
                        if (parseAndCacheServiceMap(answer)) {
                            // Verify we have all required services
                            if (hasAllRequiredServices()) {
                                isInitialized = true;
                                if (callback != null) callback.onSuccess();
                            } else {
                                if (callback != null) callback.onError("Missing required services in response");
                            }
                        } else {
                            if (callback != null) callback.onError("Failed to parse service map response");
                        }
                    } else {
                        if (callback != null) callback.onError("Network request failed with status: " + requestStatus);
                    }
                }
            });

            networkTask.execute();

        } catch (Exception e) {
            MyApp.addLog(TAG, "Error creating service map request: " + e.getMessage());
            if (callback != null) callback.onError("Error creating service map request: " + e.getMessage());
        }
    }

    /**
     * Refresh service map from API (with fallback to cached URLs)
     */
    public void refreshServiceMap(ServiceUrlCallback callback) {
        // On failure isInitialized keeps its previous value, and onSuccess still runs while the
        // cached URLs are in use; without them the error is reported.
        fetchServiceMap(0, new ServiceUrlCallback() {
            @Override
            public void onSuccess() {
                MyApp.addLog(TAG, "Service map refreshed successfully");
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                MyApp.addLog(TAG, "Service map refresh failed, continuing with cached URLs: " + error);
                // Don't fail completely - continue with cached URLs
                if (callback != null) {
                    if (isInitialized) callback.onSuccess(); else callback.onError(error);
                }
            }
        });
    }

    /**
     * Callback interface for service URL operations
     */
    public interface ServiceUrlCallback {
        void onSuccess();
        void onError(String error);
    }
}
