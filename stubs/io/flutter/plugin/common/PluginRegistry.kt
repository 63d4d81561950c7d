// Stand-in for Flutter's PluginRegistry.Registrar (Flutter's embedding is not served): the one member
// the plugin calls; the Flutter app hands it in.
package io.flutter.plugin.common

import android.app.Activity

interface PluginRegistry {

    interface Registrar {
        fun activity(): Activity
    }
}
