/*
 * Holds the activity binding from attach or reattach until either detach clears it, so the getters
 * return null while no activity is attached.
 */
package com.dorrerix.flutter.sdk.flutter_sdk_base.pigeonsimpl

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Keeps the activity binding between the attach and detach calls of the Flutter engine.
 */
open class PigeonPluginBase {
    private var binding: ActivityPluginBinding? = null

    /**
     * Subclasses overriding these must call super, or the stored binding goes stale or stays
     * empty.
     */
    open fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
    }

    open fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.binding = binding
    }

    open fun onDetachedFromActivityForConfigChanges() {
        binding = null
    }

    open fun onDetachedFromActivity() {
        binding = null
    }

    fun getCurrentActivity(): Activity? = binding?.activity

    // 服务需要未结束的 Activity
    fun getActivityForService(): Activity? = getCurrentActivity()?.takeUnless { it.isFinishing }
}
