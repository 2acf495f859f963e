// Stand-in for the Flutter embedding's ActivityPluginBinding: the activity, and the permission
// listeners that the host calls with each permission result.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.remove(listener)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        listeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
