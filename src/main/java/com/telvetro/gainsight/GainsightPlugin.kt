package com.telvetro.gainsight

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.gainsight.px.mobile.GainsightPX
import com.gainsight.px.mobile.LogLevel
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class GainsightPlugin : CordovaPlugin() {

    private var sdkInitialized = false
    private var bridgeEverAttached = false
    private var pxInstance: GainsightPX? = null

    companion object {
        private const val TAG = "Gainsight"
        private const val PX_INTENT_HANDLED_EXTRA = "com.telvetro.gainsight.PX_INTENT_HANDLED"
        private const val PX_SCHEME = "gainsight.px.YOUR_PRODUCT_ID"
    }

    private fun isDebugBuild(): Boolean {
        // FLAG_DEBUGGABLE follows the manifest's debuggable setting. Every log call in this class
        // is gated on it.
        val flags = cordova.activity.applicationInfo.flags
        return (flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun pluginInitialize() {
        // A missing preference reads as empty, which skips all SDK setup for the life of this
        // plugin.
        val apiKey = preferences.getString("GainsightApiKey", "") ?: ""
        if (apiKey.isEmpty()) {
            if (isDebugBuild()) Log.w(TAG, "No API key found in GainsightApiKey preference — skipping init")
            return
        }

        // Initialize native SDK
        initializeNativeSDK(apiKey)

        // Attach the JS bridge to the WebView eagerly at boot.
        attachWebViewBridge()
    }

    override fun onStart() {
        super.onStart()
        handleGainsightIntent(cordova.activity.intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleGainsightIntent(intent)
    }

    private fun handleGainsightIntent(intent: Intent?) {
        // pxInstance stays null when the API key is empty or init threw, so deep links are then
        // ignored.
        val sdk = pxInstance ?: return
        if (intent == null || intent.scheme != PX_SCHEME) return
        // The mark is set only after editing mode opens. onStart hands in the same launch intent
        // on every return to the foreground, so the deep link is acted on once, while a failed
        // attempt stays unmarked and is retried on the next onStart.
        if (intent.getBooleanExtra(PX_INTENT_HANDLED_EXTRA, false)) return
        try {
            sdk.enterEditingMode(intent)
            intent.putExtra(PX_INTENT_HANDLED_EXTRA, true)
            if (isDebugBuild()) Log.i(TAG, "Entered PX editing mode via deep link")
        } catch (e: Exception) {
            if (isDebugBuild()) Log.e(TAG, "Failed to enter PX editing mode", e)
        }
    }

    private fun initializeNativeSDK(apiKey: String) {
        try {
            val builder = GainsightPX.Builder(cordova.activity.applicationContext, apiKey)
                .trackApplicationLifecycleEvents(true)
                .shouldTrackTapEvents(true)
                .recordScreenViews(true)
                .logLevel(if (isDebugBuild()) LogLevel.VERBOSE else LogLevel.NONE)

            val sdk = builder.build()

            GainsightPX.setSingletonInstance(sdk)

            pxInstance = sdk
            // Set only after build and setSingletonInstance both succeed. attachWebViewBridge
            // returns early until then.
            sdkInitialized = true

            if (isDebugBuild()) Log.i(TAG, "Native SDK initialized")
        } catch (e: Exception) {
            if (isDebugBuild()) Log.e(TAG, "Failed to initialize SDK", e)
            return
        }
        // Kept in its own try so that a failure here leaves the SDK counted as initialized and the
        // bridge still attaches.
        try {
            pxInstance?.enableEngagements(true)
        } catch (e: Exception) {
            if (isDebugBuild()) Log.e(TAG, "Failed to enable engagements", e)
        }
    }

    /**
     * Find the Android WebView and hand it to the native SDK so the JS shim
     * can proxy calls. Safe to call multiple times; each call re-binds to the
     * current view hierarchy. No-op if the SDK is not initialized yet or if
     * no WebView can be found. Returns whether the bridge was attached.
     */
    private fun attachWebViewBridge(): Boolean {
        if (!sdkInitialized) return false
        try {
            val webView = findWebView()
            if (webView == null) {
                if (isDebugBuild()) Log.w(TAG, "Could not locate Android WebView for JS bridge")
                return false
            }
            GainsightPX.attachToWebView(webView)
            if (isDebugBuild()) {
                if (!bridgeEverAttached) {
                    Log.i(TAG, "JS bridge attached to WebView (pre-load: gpxjs binding ready for first page)")
                } else {
                    Log.d(TAG, "JS bridge re-attached after page commit (gainsightpx shim refreshed)")
                }
            }
            // Only chooses between the two debug log messages.
            bridgeEverAttached = true
            return true
        } catch (e: Exception) {
            // Don't fail init
            if (isDebugBuild()) Log.e(TAG, "Failed to attach WebView bridge", e)
        }
        return false
    }

    /**
     * Look for a WebView: first the Cordova web view's own view, then a
     * depth-first search over the activity's root content view.
     */
    private fun findWebView(): WebView? {
        // Fast path — Cordova's own view.
        val view = webView?.view
        if (view is WebView) return view
        // Fallback — search from the activity's content view.
        val content = cordova.activity.findViewById<View>(android.R.id.content)
        return findWebViewInHierarchy(content as? ViewGroup)
    }

    /**
     * Depth-first search for a WebView anywhere under the given ViewGroup,
     * visiting children from last to first.
     * Returns the first WebView found, or null.
     */
    private fun findWebViewInHierarchy(root: ViewGroup?): WebView? {
        if (root == null) return null
        // Later children are drawn on top, so scanning from the last child finds the topmost
        // WebView first.
        for (i in root.childCount - 1 downTo 0) {
            val child = root.getChildAt(i)
            when (child) {
                is WebView -> return child
                is ViewGroup -> {
                    val nested = findWebViewInHierarchy(child)
                    if (nested != null) return nested
                }
            }
        }
        return null
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        return when (action) {
            "getApiKey" -> { cordova.threadPool.execute { getApiKey(callbackContext) }; true }
            "getDiagnostics" -> { cordova.threadPool.execute { getDiagnostics(callbackContext) }; true }
            "attach" -> { cordova.activity.runOnUiThread { attach(callbackContext) }; true }
            else -> false
        }
    }

    /**
     * Re-bind to the current WebView. Safe to call multiple times. Returns
     * `{ "attached": boolean }`.
     */
    private fun attach(callbackContext: CallbackContext) {
        val response = JSONObject().apply {
            put("attached", attachWebViewBridge())
        }
        callbackContext.success(response)
    }

    /**
     * Read-only snapshot of SDK state.
     * Returns `{ initialized, apiKeyPresent, sdkVersion, host }` as a JSONObject.
     */
    private fun getDiagnostics(callbackContext: CallbackContext) {
        val apiKey = preferences.getString("GainsightApiKey", "") ?: ""
        val response = JSONObject().apply {
            put("initialized", sdkInitialized)
            put("apiKeyPresent", apiKey.isNotEmpty())
            put("sdkVersion", "1.10.1")
            put("host", "us")
        }
        callbackContext.success(response)
    }

    private fun getApiKey(callbackContext: CallbackContext) {
        val apiKey = preferences.getString("GainsightApiKey", "") ?: ""
        val response = JSONObject()
        response.put("apiKey", apiKey)
        callbackContext.success(response)
    }
}
