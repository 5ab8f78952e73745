/*
 * Checks that InstallationActivity only relays the install action. It starts InstallService with
 * the same action, data and verify URL extra, and it finishes whether or not it started anything.
 */
package io.talmelio.arc.ArcGateway

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallationActivityTest {
    private val host = Host()

    @Test
    fun forwardsInstallRequestToServiceAndFinishes() {
        val intent = host.installIntent("content://files/download/app.apk", "https://v.example/")
        val activity = Robolectric.buildActivity(InstallationActivity::class.java, intent).create().get()

        // nextStartedService takes the recorded start off the queue, so this reads the one intent
        // the activity sent.
        val forwarded = shadowOf(host.app).nextStartedService
        assertEquals(InstallService::class.java.name, forwarded.component?.className)
        assertEquals(InstallService.ACTION_INSTALL_PACKAGE, forwarded.action)
        assertEquals(intent.data, forwarded.data)
        assertEquals("https://v.example/", forwarded.getStringExtra(EXTRA_VERIFY_URL))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherActionStartsNothingAndFinishes() {
        val activity = Robolectric.buildActivity(
            InstallationActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("content://files/download/app.apk"))
        ).create().get()

        // A view intent with the same data starts no service, so the action alone decides whether
        // the request is forwarded.
        assertNull(shadowOf(host.app).nextStartedService)
        assertTrue(activity.isFinishing)
    }
}
