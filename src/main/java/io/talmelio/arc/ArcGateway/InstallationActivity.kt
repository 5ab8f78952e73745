/*
 * Acts as an activity with no UI of its own: it forwards an install-package intent to
 * InstallService as a foreground-service start and then finishes at once.
 */
package io.talmelio.arc.ArcGateway

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class InstallationActivity : AppCompatActivity() {
    private val Tag = "InstallActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(Tag, "$intent")

        handleIntent(intent)

        finish()
    }

    private fun handleIntent(intent: Intent) {
        try {
            // The clone keeps the extras, data and flags of the incoming intent, and only the
            // component is retargeted.
            val forwardIntent = intent.clone() as Intent
            when(intent.action) {
                InstallService.ACTION_INSTALL_PACKAGE -> {
                    forwardIntent.component = ComponentName(baseContext, InstallService::class.java)
                    startForegroundService(forwardIntent)
                }
                else -> {
                    // Any other action, like any failure to start the service, ends in a logged
                    // error, and the activity still finishes.
                    throw Exception("Unknown intent action: ${intent.action}")
                }
            }
        } catch (e: Exception) {
            Log.e(Tag, e.message ?: "Failed to sent intent to service")
        }

    }
}
