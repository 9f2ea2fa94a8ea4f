// Stand-in for the Gainsight PX Android SDK (com.gainsight.px:mobile-sdk), which no registry here serves.
// It keeps what it is set up with and binds itself into a WebView as `gpxjs`; it sends no events and opens no editor.
package com.gainsight.px.mobile

import android.content.Context
import android.content.Intent
import android.webkit.WebView

class GainsightPX private constructor(
    val context: Context,
    val apiKey: String,
    val trackLifecycleEvents: Boolean,
    val trackTapEvents: Boolean,
    val recordScreenViews: Boolean,
    val logLevel: LogLevel,
) {
    var engagementsEnabled = false
        private set

    fun enableEngagements(enable: Boolean) {
        engagementsEnabled = enable
    }

    fun enterEditingMode(intent: Intent) {}

    class Builder(private val context: Context, private val apiKey: String) {
        private var lifecycleEvents = false
        private var tapEvents = false
        private var screenViews = false
        private var logLevel = LogLevel.NONE

        fun trackApplicationLifecycleEvents(track: Boolean) = apply { lifecycleEvents = track }
        fun shouldTrackTapEvents(track: Boolean) = apply { tapEvents = track }
        fun recordScreenViews(record: Boolean) = apply { screenViews = record }
        fun logLevel(level: LogLevel) = apply { logLevel = level }
        fun build() = GainsightPX(context, apiKey, lifecycleEvents, tapEvents, screenViews, logLevel)
    }

    companion object {
        private var singleton: GainsightPX? = null

        fun setSingletonInstance(instance: GainsightPX) {
            singleton = instance
        }

        /** Binds the singleton into the WebView as the JavaScript interface `gpxjs`, replacing an earlier binding. */
        fun attachToWebView(webView: WebView) {
            webView.addJavascriptInterface(checkNotNull(singleton) { "no singleton instance" }, "gpxjs")
        }
    }
}
