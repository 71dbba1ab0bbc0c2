package com.philips.codedlightcommon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Arrays

class PermissionRequest(private var context: Context, private var permissions: Array<out String>, private var callback: Callback) {

    constructor(context: Context, permission: String, callback: Callback) : this(context, arrayOf(permission), callback)

    private var handler: Handler? = null
    private var askAgain = true
    private val receiver = PermissionResultReceiver()

    fun request() {
        // This runs on the calling thread, which needs a Looper. Callbacks are posted back to that
        // thread.
        handler = Handler()
        when {
            permissionsGranted() -> notifyPermissionResult(true)
            // After a denial, askAgain is false, so later calls report false without prompting
            // again.
            askAgain -> context.let {
                // Not exported, so only this app's PermissionActivity can deliver the result.
                ContextCompat.registerReceiver(it, receiver, IntentFilter(PermissionActivity.PERMISSION_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED)
                it.startActivity(
                        PermissionActivity.newIntent(it, permissions)
                )
            }
            else -> notifyPermissionResult(false)
        }
    }

    fun permissionsGranted(): Boolean = permissions.all { ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private fun notifyPermissionResult(result: Boolean) {
        handler?.post { callback.onPermissionResult(result) }
    }

    interface Callback {
        fun onPermissionResult(result: Boolean)
    }

    private inner class PermissionResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a broadcast for the same permission array, in the same order, is acted on.
            // Unregistering on it means each request handles one result, and a result for another
            // request's permissions leaves this one waiting for its own.
            if (Arrays.equals(intent.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS), permissions)) {
                context.unregisterReceiver(receiver)
                // The actual grant state becomes both the result and the retry flag.
                askAgain = permissionsGranted()
                notifyPermissionResult(askAgain)
            }
        }
    }
}
