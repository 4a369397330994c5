package com.obrorio.android.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.IndexedJsonString;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * <h1>JavaScript Brain</h1>
 * <p>
 * Encapsulates ability to calculate current flow and config state options
 * on client side and notifies listeners if any changes happened. Do all the work
 *
 */
public class Brain implements AssetsManager.OnAssetUpdatedListener {
    private final static String CALCULATE_CURRENT_FLOW_OUTPUT = "output";
    // brain function names
    private static final String FUNC_GET_CURRENT_FLOW = "get_current_flow_android";
    private static final String FUNC_ON_STATE_CHANGE = "on_state_change_android";
    // arguments for getting current flow
    private static final String[] FUNC_GET_CURRENT_FLOW_ARGS = {
            "[{\"config\":  ",
            ",\"event\": {       \"name\" : ",
            ",        \"info\" :{               \"info\":  ",
            "           }       }",
            "}]"
    };
    private static final String[] FUNC_GET_ON_STATE_CHANGE_ARGS = {
            "[{\"config\":  ",
            "}]"
    };
    private static final int JS_TIMEOUT_MS = 2000;
    private static final String ASSET_ID = "event_handler_js";
    private static final String ON_STATE_CHANGE_CONFIG = "config";
    private static final String ON_STATE_CHANGE_DIRTY_EVENTS = "dirty_events";
    private WebView webView;
    private WebView loadingWebView;
    private String jsonStringSystemInfo = "";
    private SystemInfo systemInfo;
    private BrainConfig config;
    private AssetsManager assetsManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private byte[] script;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Parameters by callback id, read by JS through getInputParams; entries are removed when the
     * call finishes.
     */
    private volatile HashMap<String, String> callbackParams = new HashMap<>();
    private Context ctx;
    /**
     * Responses by callback id; every access holds the Brain monitor, which also guards
     * wait/notifyAll.
     */
    private Map<String, String> response = new HashMap<>();

    private StateExtendedParamsConfig stateExtendedParamsConfig;

    /**
     * This function generates args for `get_current_flow_android` method call
     */
    private static String generateCurrentFlowArgs(String jsonStringMergedConfig, String eventName,
            String jsonStringEventInfo, String jsonStringSystemInfo) {
        StringBuilder ret = new StringBuilder();
        // use this stringbuilder to avoid string joining
        ret.append(FUNC_GET_CURRENT_FLOW_ARGS[0]).
           append(jsonStringMergedConfig).
           append(FUNC_GET_CURRENT_FLOW_ARGS[1]).
           append("\"").
           append(IndexedJsonString.escapeString(eventName)). // ensure event name does not break arguments list
           append("\"").
           append(FUNC_GET_CURRENT_FLOW_ARGS[2]).
           append(jsonStringEventInfo).
           append(FUNC_GET_CURRENT_FLOW_ARGS[3]);

        // A JSON object of 5 characters or fewer has no field to merge, e.g. "{}" (2 chars) or ""
        // (0); anything longer is taken as "{...}" whose braces are stripped below.
        if (jsonStringSystemInfo.length() > 5) { // string not empty and not "{}"

            //always add comma before system info, since it's always followed by at least one field
            ret.append(',');

            // append system info, to be merged with event info
            ret.append(jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length() - 1));
        }
        ret.append(FUNC_GET_CURRENT_FLOW_ARGS[4]);
        return ret.toString();
    }

    /**
     * This function generates args for `on_state_change_android` method call
     */
    private static String generateOnStateChangeParams(String jsonStringMergedConfig, String jsonStringSystemInfo) {
        StringBuilder ret = new StringBuilder();
        // Produces [{"config": <merged>, <system-info fields>}].
        ret.append(FUNC_GET_ON_STATE_CHANGE_ARGS[0]).
           append(jsonStringMergedConfig);

        if (jsonStringSystemInfo.length() > 5) { // string not empty and not "{}"

            //always add comma before system info, since it's always followed by at least one field
            ret.append(',');

            // append system info, to be merged with event info
            ret.append(jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length() - 1));
        }
        ret.append(FUNC_GET_ON_STATE_CHANGE_ARGS[1]);
        return ret.toString();
    }

    /***
     * Creates Brain with given assets manager
     */
    public Brain(Context ctx, AssetsManager assetsManager) {
        getObrorioThread().check();
        logger.d("create");
        this.ctx = ctx;
        this.assetsManager = assetsManager;
        if (assetsManager == null) {
            logger.e("No assetsManager were provided, should have never happen");
        } else {
            assetsManager.subscribeOnAssetUpdated(ASSET_ID, this);
            if (assetsManager.hasDownloadedAsset(ASSET_ID)) {
                // An asset downloaded before this subscription is loaded right away, since no
                // update event will come for it.
                onUpdated(ASSET_ID);
            }
        }
    }

    /**
     * Returns ObrorioThread
     */
    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /***
     * Persists Brain's config
     */
    public void setConfig(BrainConfig config, StateExtendedParamsConfig eapiConfig) {
        getObrorioThread().check();

        // Cloned so later changes to the caller's object do not affect the config that JS sees.
        this.config = config.cloneConfig();

        // Calls into JS only when the extended-params config is new or changed; the first call
        // always triggers it because the stored value starts null. eapiConfig must not be null.
        if (stateExtendedParamsConfig == null || !stateExtendedParamsConfig.equals(eapiConfig)) {
            this.stateExtendedParamsConfig = eapiConfig.cloneConfig();
            // something changed after init
            // let's send it to JS
            onStateChange();
        }
    }

    /**
     * Sets system info which will be used in Brain calculations
     * @param systemInfo Platform-specific system info
     */
    public void setSystemInfo(SystemInfo systemInfo) {
        getObrorioThread().check();
        this.systemInfo = systemInfo;

        // convert system info object to a json string
        JSONObject obj = new JSONObject();
        try {
            obj.put("osName", systemInfo.getOsType());
            obj.put("sdkVersion", systemInfo.getSdkVerion());
            obj.put("osVersion", systemInfo.getOsVersion());
        } catch (JSONException e) {
            logger.e(e);
        }
        // If a put fails, the fields that succeeded are still kept, and the string may then come
        // out as "{}".
        jsonStringSystemInfo = obj.toString();
    }

    private void initWebView() {
        getObrorioThread().check();
        // A WebView must be created on the main thread; when called from another thread the init
        // is posted to the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doInitWebView();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doInitWebView();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private synchronized void doInitWebView() {
        logger.d("init webview");
        // The new page loads into loadingWebView while the current webView keeps serving calls;
        // the swap happens only after the script reports ready.
        loadingWebView = new WebView(ctx);

        loadingWebView.getSettings().setJavaScriptEnabled(true);
        loadingWebView.getSettings().setDomStorageEnabled(true);

        loadingWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage msg) {
                String sourceId;
                if (msg.sourceId() == null) {
                    sourceId = "null";
                } else {
                    sourceId = msg.sourceId();
                }

                // JS prefixes info-level messages with "I "; shorter messages cannot hold the
                // prefix and are logged at debug.
                if (msg.message().length() < 2) {
                    // it is not clear what is that - "I" logs or "V" logs
                    logger.d("message too short JS: " + msg.message() + " at " + msg.lineNumber() + ", " +
                            sourceId);
                } else if (msg.message().substring(0, 2).equals("I ")) {
                    // Log "I" JS messages
                    logger.i("JS: " + msg.message().substring(2) + " at " + msg.lineNumber() + ", " +
                            sourceId);
                } else {
                    // Log "V" messages from JS
                    logger.d("JS: " + msg.message() + " at " + msg.lineNumber() + ", " + sourceId);
                }
                // Returning true marks the message as handled, so the default console output is
                // suppressed.
                return true;
            }
        });

        loadingWebView.addJavascriptInterface(new JSInterface(), "Android");

        String data = "<html><head>" +
                "<script>" +
                "function ready() {" +
                "   console.log(\"ready at 2 (of 2)\");" +
                "};\n" + new String(script) + "; Android.onReady();" +
                "</script>" +
                "</head></html>";

        // With an empty base URL the page gets no real origin.
        loadingWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    private void stopWebView() {
        if(webView != null) {
            // The interface is removed before destroy so a page being torn down cannot call back
            // into this object. Both run on the main thread, as WebView methods must.
            final WebView oldWebView = webView;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    oldWebView.removeJavascriptInterface("Android");
                    oldWebView.destroy();
                }
            });
            webView = null;
        }
    }

    @Override
    public void onUpdated(String assetId) {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                byte[] data = assetsManager.getDownloadedAsset(ASSET_ID);
                logger.d("on asset updated");

                if (data != null) {
                    // An identical script is not loaded again; a null download keeps the previous
                    // script, which is loaded again if present.
                    if (Arrays.equals(data, script)) {
                        logger.d("Same brain, skip");
                        return;
                    }
                    script = data;
                }

                synchronized (Brain.this) {
                    if (script != null) {
                        initWebView();
                    }
                }
            }
        });
    }

    /***
     * Calculates the current flow for the given event on the JS side.
     * @return the "output" object of the JS result, or null
     */
    public JSONObject calculateCurrentFlow(final String eventName, final String jsonStringEventInfo) {
        getObrorioThread().check();
        logger.d("calculateCurrentFlow " + eventName + " " + jsonStringEventInfo);
        JSONObject object = null;

        if (config == null) {
            logger.d("config not provided");
        } else if (config.getMergedConfig() == null) {
            logger.d("merged config not provided");
        } else {
            // get merged config from a Brain Config object
            final String inputStr = generateCurrentFlowArgs(
                    config.getMergedConfig(), eventName, jsonStringEventInfo, jsonStringSystemInfo);

            final String callbackId = UUID.randomUUID().toString();
            logger.v("callbackId", callbackId);
            logger.v("inputStr", inputStr);
            try {
                // Must be stored before the post below, since JS reads these parameters by id as
                // soon as the call runs.
                callbackParams.put(callbackId, inputStr);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Brain.this) {
                            if (webView != null) {
                                // Only the callback id goes into the URL; JS fetches the real
                                // arguments back through Android.getInputParams, so the config
                                // JSON is never embedded in a javascript: URL.
                                String tocall = String.format("javascript:%s(\"%s\")", FUNC_GET_CURRENT_FLOW, callbackId);
                                logger.v("tocall", tocall);
                                webView.loadUrl(tocall);
                            } else {
                                logger.d("webview is not ready");
                                setJSResponse(callbackId, null);
                            }
                        }
                    }
                });


                // Blocks this thread for up to JS_TIMEOUT_MS (2000 ms) while the main-looper
                // runnable above calls into JS and JS answers through onResult; a null result
                // means timeout, no web view, or JS passed null.
                String res = getJsResponse(callbackId, JS_TIMEOUT_MS);
                object = processResult(res);
            } finally {
                // Cleanup runs even when processResult throws, so a late onResult for this id
                // cannot leave parameters behind; the delayed removal in setJSResponse covers
                // responses that arrive after this.
                synchronized (this) {
                    callbackParams.remove(callbackId);
                    response.remove(callbackId);
                }
            }
        }
        return object;
    }

    /**
     * Blocks the calling thread until the JS response for the callback arrives or the timeout expires.
     * @param callbackId Id of particular calling thread
     * @param timeoutMsecs Timeout to wait for Brain response
     */
    private synchronized String getJsResponse(String callbackId, int timeoutMsecs) {
        String ret;

        // Skips waiting if the answer was already stored before this thread took the lock; wait
        // releases the monitor so setJSResponse can store the result and call notifyAll.
        long deadline = System.currentTimeMillis() + timeoutMsecs;
        long left = timeoutMsecs;
        while (!response.containsKey(callbackId) && left > 0) {
            try {
                // notifyAll for any other callback id, or a spurious wakeup, also wakes this
                // thread, which then waits again for its own id while time remains.
                wait(left);
            } catch (InterruptedException e) {
              logger.e(e.toString());
              break;
            }
            left = deadline - System.currentTimeMillis();
        }

        ret = response.get(callbackId);

        logger.v("response size", "" + (ret != null ? ret.length() : 0) + " for callback " + callbackId);

        response.remove(callbackId);

        return ret;
    }

    /**
     * Stores the JS response for the callback and wakes up waiting threads.
     * @param callbackId Id of particular calling thread
     * @param result The JS result string
     */
    private synchronized void setJSResponse(final String callbackId, String result) {
        response.put(callbackId, result);
        // Drops a response nobody collected (the caller timed out and already ran its cleanup)
        // after 4000 ms, so the map does not keep growing with late answers.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (Brain.this) {
                    response.remove(callbackId);
                }
            }
        }, 4000);
        notifyAll();
    }

    /***
     * Calls on_state_change event on a JS side
     */
    public JSONObject onStateChange() {
        getObrorioThread().check();
        logger.d("onStateChange");
        JSONObject object = null;

        if (config == null) {
            logger.d("config not provided");
        } else if (config.getMergedConfig() == null) {
            logger.d("merged config not provided");
        } else {

            // get merged config from a Brain Config object
            final String inputStr = generateOnStateChangeParams(
                    config.getMergedConfig(), jsonStringSystemInfo);

            final String callbackId = UUID.randomUUID().toString();
            logger.v("callbackId", callbackId);
            logger.v("inputStr", inputStr);
            try {
                callbackParams.put(callbackId, inputStr);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Brain.this) {
                            if (webView != null) {
                                String tocall = String.format("javascript:%s(\"%s\")", FUNC_ON_STATE_CHANGE, callbackId);
                                logger.v("tocall", tocall);
                                webView.loadUrl(tocall);
                            } else {
                                setJSResponse(callbackId, null);
                            }
                        }
                    }
                });


                String res = getJsResponse(callbackId, JS_TIMEOUT_MS);
                object = processResult(res);
            } finally {
                synchronized (this) {
                    callbackParams.remove(callbackId);
                    response.remove(callbackId);
                }
            }
        }
        return object;
    }

    private JSONObject processResult(String res) {
        JSONObject object = null;
        if (res != null) {
            try {
                object = new JSONObject(res);

                // A result with an "error" key is logged and treated as having no result:
                // listeners are not notified and null is returned.
                if (object.has("error")) {
                    logger.e("error: " + object.getString("error"));
                    object = null;
                }

                if (object != null) {
                    JSONObject newConfig = object.optJSONObject(ON_STATE_CHANGE_CONFIG);
                    JSONArray eventsToDirty = object.optJSONArray(ON_STATE_CHANGE_DIRTY_EVENTS);
                    List<String> eventsToDirtyList = new ArrayList<>();
                    if (eventsToDirty != null) {
                        for (int i = 0; i < eventsToDirty.length(); i++) {
                            eventsToDirtyList.add(eventsToDirty.get(i).toString());
                        }
                    }

                    // Listeners are notified if either key is present, even when the other is
                    // missing (config null or an empty list).
                    if ((newConfig != null) || (eventsToDirty != null)) {
                        notifyListener(newConfig, eventsToDirtyList);
                    }
                }

                if (object != null) {
                    // The caller gets only the "output" part, or null when it is missing or not an
                    // object.
                    object = object.optJSONObject(CALCULATE_CURRENT_FLOW_OUTPUT);
                }
            } catch (JSONException ex) {
                logger.e(ex);
                object = null;
            }
        }
        return object;
    }

    public interface BrainUpdatedListener {
        void onUpdated(JSONObject newConfig, List<String> eventsToDirty);
        void onBrainReady();
    }

    BrainUpdatedListener brainUpdatedListener;

    /**
     * Only one listener is kept; a new one replaces the old.
     */
    public synchronized void setBrainUpdatedListener(BrainUpdatedListener brainUpdatedListener) {
        this.brainUpdatedListener = brainUpdatedListener;
    }

    /**
     * Notification method for other obrorio entities. Notifies listener that config was changed
     * after last Brain call
     * @param newConfig An update config state
     */
    protected synchronized void notifyListener(JSONObject newConfig, List<String> eventsToDirty) {
        getObrorioThread().check();
        if (brainUpdatedListener != null) {
            brainUpdatedListener.onUpdated(newConfig, eventsToDirty);
        }
    }

    protected synchronized void notifyBrainReady() {
        getObrorioThread().check();
        if (brainUpdatedListener != null) {
            brainUpdatedListener.onBrainReady();
        }
    }

    private class JSInterface {

        @JavascriptInterface
        public void onReady() {
            synchronized (Brain.this) {
                logger.d("ready at 1 (of 2)");

                // Drops the old view (destroyed on the main thread) and promotes the loaded one
                // under the lock, so call runnables (which also lock) never see a half-swapped view.
                stopWebView();

                webView = loadingWebView;

                // Listeners are notified on the ObrorioThread because notifyBrainReady checks
                // that it runs there.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        Brain.this.notifyBrainReady();
                    }
                });

                // Posted to the main thread because WebView methods must not be called from the JS
                // bridge thread this method runs on.
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        synchronized (Brain.this) {
                            webView.loadUrl("javascript:ready()");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public String getInputParams(String callbackId) {
            synchronized (Brain.this) {
                return callbackParams.get(callbackId);
            }
        }

        @JavascriptInterface
        public void onResult(String callbackId, String result) {
            logger.v("onResult callbackId", callbackId);
            logger.v("result", result);
            setJSResponse(callbackId, result);
        }
    }
}
