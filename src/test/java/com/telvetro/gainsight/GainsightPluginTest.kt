/*
 * Each test boots a fresh CordovaHost, with or without the key and the PX link. It then checks one
 * of three things: the object bound as gpxjs, the JSON answers to actions, or deep-link handling.
 * Deep-link handling is read from a boolean extra on each intent and from the count of Gainsight
 * log lines that begin "Entered PX editing".
 */
package com.telvetro.gainsight

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.gainsight.px.mobile.GainsightPX
import com.gainsight.px.mobile.LogLevel
import org.apache.cordova.PluginResult
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GainsightPluginTest {
    private val key = "px-key"
    private val pxLink = "gainsight.px.YOUR_PRODUCT_ID://open"

    /**
     * Throws JSONException if the answer's message is not a JSON object.
     */
    private fun answer(host: CordovaHost, action: String) = JSONObject(host.exec(action).message)
    private fun handled(intent: Intent) = intent.getBooleanExtra("com.telvetro.gainsight.PX_INTENT_HANDLED", false)
    private fun editingModeOpenings() = ShadowLog.getLogsForTag("Gainsight").count { it.msg.startsWith("Entered PX editing") }

    @Test
    fun bootWithKeyBindsTheConfiguredSdk() {
        val sdk = CordovaHost(key).gpxjsBinding as GainsightPX
        assertEquals(key, sdk.apiKey)
        assertTrue(sdk.trackLifecycleEvents && sdk.trackTapEvents && sdk.recordScreenViews && sdk.engagementsEnabled)
        assertEquals(LogLevel.VERBOSE, sdk.logLevel)
        // A second host with FLAG_DEBUGGABLE cleared must give LogLevel.NONE.
        assertEquals(LogLevel.NONE, (CordovaHost(key, debuggable = false).gpxjsBinding as GainsightPX).logLevel)
    }

    @Test
    fun bootWithoutKeySkipsSetUpForActionsAndDeepLinks() {
        val host = CordovaHost(null, pxLink)
        val diagnostics = answer(host, "getDiagnostics")
        // Passes only when both flags are false.
        assertFalse(diagnostics.getBoolean("initialized") || diagnostics.getBoolean("apiKeyPresent"))
        assertFalse(answer(host, "attach").getBoolean("attached"))
        assertNull(host.gpxjsBinding)
        assertFalse(handled(host.activity.intent))
    }

    @Test
    fun pxDeepLinkOpensEditingModeOnce() {
        val host = CordovaHost(key, pxLink)
        // A second start must not act on the launch link again.
        host.webView.handleStart()
        assertTrue(handled(host.activity.intent))
        val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(pxLink))
        host.webView.onNewIntent(newIntent)
        assertTrue(handled(newIntent))
        // A link that is not a PX link must stay unmarked.
        val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/open"))
        host.webView.onNewIntent(other)
        assertFalse(handled(other))
        // Two openings: one for the launch intent and one for newIntent; the repeated start and
        // the https link add none.
        assertEquals(2, editingModeOpenings())
    }

    @Test
    fun getApiKeyAnswersTheKey() {
        assertEquals(key, answer(CordovaHost(key), "getApiKey").getString("apiKey"))
    }

    @Test
    fun getDiagnosticsAnswersTheSdkState() {
        val diagnostics = answer(CordovaHost(key), "getDiagnostics")
        assertTrue(diagnostics.getBoolean("initialized") && diagnostics.getBoolean("apiKeyPresent"))
        assertEquals("1.10.1 us", diagnostics.getString("sdkVersion") + " " + diagnostics.getString("host"))
    }

    @Test
    fun attachRebindsTheSdkToTheCurrentWebView() {
        val host = CordovaHost(key)
        (host.webView.view as WebView).removeJavascriptInterface("gpxjs")
        assertTrue(answer(host, "attach").getBoolean("attached"))
        assertTrue(host.gpxjsBinding is GainsightPX)
        (host.webView.pluginManager.getPlugin("Gainsight") as GainsightPlugin).webView = null
        assertFalse(answer(host, "attach").getBoolean("attached"))
    }

    @Test
    fun unknownActionGetsInvalidAction() {
        // PluginResult.status is an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, CordovaHost(key).exec("track").status)
    }
}
