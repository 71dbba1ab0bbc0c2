package com.philips.codedlightcommon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat

/**
 * Activity used by the [PermissionRequest] to request runtime permissions
 * from the user.
 */
class PermissionActivity : Activity() {

    companion object {

        const val EXTRA_PERMISSIONS = "EXTRA_PERMISSIONS"
        const val PERMISSION_RESULT = "com.philips.android.PERMISSION_RESULT"
        private const val PERMISSIONS_REQUEST_CODE = 37

        /**
         * @return new Intent to request the given permissions
         */
        @JvmStatic
        fun newIntent(context: Context, permissions: Array<out String>): Intent {
            return Intent(context, PermissionActivity::class.java).apply {
                putExtra(EXTRA_PERMISSIONS, permissions)
                // Needed because PermissionRequest may start this activity from a context that is
                // not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, nothing is requested and no result is broadcast. An activity that is
        // recreated, for example on rotation, gets the result of the request that is still pending
        // and does not ask again.
        if (savedInstanceState == null) intent.getStringArrayExtra(EXTRA_PERMISSIONS)?.also { permissions ->
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // Results with any other request code are ignored, and the activity stays open.
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // The broadcast carries the requested permission array, not the grant results.
                // Receivers match on it and check the grant state themselves.
                sendBroadcast(
                        Intent(PERMISSION_RESULT)
                                .apply { putExtra(EXTRA_PERMISSIONS, intent.getStringArrayExtra(EXTRA_PERMISSIONS)) }
                )
                finish()
            }
        }
    }
}
