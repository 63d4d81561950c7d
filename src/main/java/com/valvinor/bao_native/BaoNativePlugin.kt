/*
 * Stores the activity handed in by registerWith in a lateinit companion field; reading it before
 * registration throws.
 */
package com.valvinor.bao_native

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.Registrar

class BaoNativePlugin {

    companion object {

        /**
         * The host's activity, which SettingsWrapper reads.
         */
        lateinit var activity: Activity

        @JvmStatic
        fun registerWith(registrar: Registrar) {
            activity = registrar.activity()
        }
    }
}
