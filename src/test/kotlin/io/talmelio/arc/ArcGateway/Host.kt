/*
 * Does for the app what Android would do, and no more, with Robolectric as the host: hands an
 * intent to InstallationActivity, starts InstallService with the intent that the activity forwards,
 * hands the installer's status back to the service and runs the main looper, so that the session
 * callbacks fire. Used by the tests and by the start (Launch).
 */
package io.talmelio.arc.ArcGateway

import android.content.Intent
import android.net.Uri
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

const val EXTRA_VERIFY_URL = "io.talmelio.arc.ArcGateway.extra.VERIFY_URL"

class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val packageInstaller = app.packageManager.packageInstaller!!
    /** The intents that the installer's status PendingIntents started, in order. */
    val statuses = mutableListOf<Intent>()
    var service: ServiceController<InstallService>? = null

    fun installIntent(uri: String, verifyUrl: String?): Intent =
        Intent(InstallService.ACTION_INSTALL_PACKAGE, Uri.parse(uri)).apply {
            if (verifyUrl != null) putExtra(EXTRA_VERIFY_URL, verifyUrl)
        }

    /** Runs the intent through the app until the service's work is done; returns the service. */
    fun run(intent: Intent): InstallService? {
        Robolectric.buildActivity(InstallationActivity::class.java, intent).create()
        val forwarded = shadowOf(app).nextStartedService ?: return null
        val controller = service ?: Robolectric.buildService(InstallService::class.java).create()
        service = controller
        controller.withIntent(forwarded).startCommand(0, 1)
        // The install runs on the service's own coroutine scope: wait for it.
        val scope = InstallService::class.java.getDeclaredField("scope")
            .apply { isAccessible = true }.get(controller.get()) as CoroutineScope
        runBlocking { scope.coroutineContext[Job]!!.children.forEach { it.join() } }
        while (true) {
            val status = shadowOf(app).nextStartedService ?: break
            statuses += status
            controller.withIntent(status).startCommand(0, statuses.size + 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }
}
