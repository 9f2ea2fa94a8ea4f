/*
 * Boots a Robolectric activity, optionally launched with a VIEW intent carrying a link, and loads
 * plugin.xml through ConfigXmlParser as the app's config. It then starts a CordovaWebViewImpl
 * whose plugin results go into a queue instead of to JavaScript. exec sends one action through the
 * plugin manager and blocks on that queue, so results are read in the order they were sent.
 */
package com.telvetro.gainsight

import android.content.Intent
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.net.Uri
import android.util.Xml
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.FileReader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Boots the plug-in as a Cordova app's activity does, from plugin.xml as the app's config.xml holds it. */
class CordovaHost(apiKey: String?, launchLink: String? = null, debuggable: Boolean = true) {
    /**
     * Each exec takes one result, so an extra result left from an earlier action would be read by
     * the next exec.
     */
    private val results = LinkedBlockingQueue<PluginResult>()
    /**
     * The intent's data is null when launchLink is null; buildActivity(...).get() returns the
     * activity without running its lifecycle.
     */
    val activity: AppCompatActivity = Robolectric.buildActivity(
        AppCompatActivity::class.java, Intent(Intent.ACTION_VIEW, launchLink?.let(Uri::parse))).get()
    val webView: CordovaWebViewImpl

    init {
        // Runs before webView.init so the plug-in sees the flag when it starts; the tests expect
        // VERBOSE logging when the flag is set and NONE when it is cleared.
        activity.applicationInfo.apply { flags = if (debuggable) flags or FLAG_DEBUGGABLE else flags and FLAG_DEBUGGABLE.inv() }
        val config = ConfigXmlParser()
        // The path is resolved against the working directory the tests run in.
        config.parse(Xml.newPullParser().apply { setInput(FileReader("plugin.xml")) })
        val prefs = config.preferences
        // With a null key the preference is never set, and the tests then expect no SDK set-up.
        if (apiKey != null) prefs.set("GainsightApiKey", apiKey)
        prefs.set("ResolveServiceWorkerRequests", false)
        // Catches every result that would otherwise go back to JavaScript.
        webView = object : CordovaWebViewImpl(createEngine(activity, prefs)) {
            override fun sendPluginResult(result: PluginResult, callbackId: String) {
                results.add(result)
            }
        }
        webView.init(CordovaInterfaceImpl(activity), config.pluginEntries, prefs)
        // Must follow init, as it would for an activity that has just started.
        webView.handleStart()
    }

    /** Calls an action as `cordova.exec(ok, fail, "Gainsight", action, [])` does and waits for its answer. */
    fun exec(action: String): PluginResult {
        // The action doubles as the callbackId, and "[]" passes an empty argument list.
        webView.pluginManager.exec("Gainsight", action, action, "[]")
        // Throws IllegalStateException naming the action if nothing arrives within five seconds.
        return checkNotNull(results.poll(5, TimeUnit.SECONDS)) { "no answer to $action" }
    }

    /**
     * Null when nothing is bound under gpxjs.
     */
    val gpxjsBinding: Any? get() = shadowOf(webView.view as WebView).getJavascriptInterface("gpxjs")
}
