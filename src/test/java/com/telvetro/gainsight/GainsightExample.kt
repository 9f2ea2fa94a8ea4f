package com.telvetro.gainsight

import org.apache.cordova.PluginResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the plug-in in its Cordova host, with `-DGainsightApiKey=KEY` and `-Dlink=URI`; `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
class GainsightExample {
    @Test
    fun run() {
        val host = CordovaHost(System.getProperty("GainsightApiKey"), System.getProperty("link"))
        for (action in listOf("getApiKey", "getDiagnostics", "attach")) {
            val result = host.exec(action)
            println("$action: ${PluginResult.StatusMessages[result.status]} ${result.message}")
        }
        println("Editing mode opened: " + host.activity.intent.getBooleanExtra("com.telvetro.gainsight.PX_INTENT_HANDLED", false))
    }
}
