/*
 * Drives InstallService's session watching through Robolectric's shadow package installer and
 * notification manager. Each test creates sessions, registers some with addWatch and an APK path,
 * changes their progress or outcome, and idles the main looper so the callbacks run. The
 * assertions then read the posted notifications, the .msg file beside the APK and the service's
 * foreground state.
 */
package io.talmelio.arc.ArcGateway

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArcSessionCallbackTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = Host()
    private val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    /**
     * Sessions are made for the app's own package name, which the progress title shows.
     */
    private fun createSession() = host.packageInstaller.createSession(
        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName("io.talmelio.arc.ArcGateway") }
    )

    /**
     * Session callbacks are delivered on the main looper, so nothing can be observed until it is
     * idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun watchedSessionShowsTitleAndProgress() {
        val service = Robolectric.buildService(InstallService::class.java).create().get()
        val watched = createSession()
        val unwatched = createSession()

        service.addWatch(watched, folder.newFile().path)
        // Progress 0.456 is expected to show as 46 of 100, so the fraction is rounded, not
        // truncated, to a percentage.
        shadowOf(host.packageInstaller).setSessionProgress(watched, 0.456f)
        idle()
        val posted = notifications.getNotification(watched)
        assertEquals("${host.app.getString(R.string.install_title)} io.talmelio.arc.ArcGateway",
            posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(46, posted.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(100, posted.extras.getInt(Notification.EXTRA_PROGRESS_MAX))

        // A second addWatch on the same session must not repost: the same Notification instance is
        // still held, and progress on an unwatched session posts nothing.
        service.addWatch(watched, folder.newFile().path)
        assertSame(posted, notifications.getNotification(watched))
        shadowOf(host.packageInstaller).setSessionProgress(unwatched, 0.5f)
        idle()
        assertNull(notifications.getNotification(unwatched))
    }

    @Test
    fun foregroundNotificationTakesTheNextIdOnEachStart() {
        val intent = host.installIntent("content://io.talmelio.files/download/none.apk", VERIFY_URL)
        // Host keeps one service controller, so both starts reach the same service and the id
        // rises by one with each start.
        assertEquals(88888, shadowOf(host.run(intent)).lastForegroundNotificationId)
        assertEquals(88889, shadowOf(host.run(intent)).lastForegroundNotificationId)
    }

    @Test
    fun outcomesReachTheServiceAndTheLastEndsTheForeground() {
        val service = Robolectric.buildService(InstallService::class.java).create().get()
        val failing = createSession()
        val succeeding = createSession()
        val failingApk = File(folder.root, "failing.apk")
        val succeedingApk = File(folder.root, "succeeding.apk")
        service.addWatch(failing, failingApk.path)
        service.addWatch(succeeding, succeedingApk.path)

        host.packageInstaller.openSession(failing)
        shadowOf(host.packageInstaller).setSessionFails(failing)
        idle()
        // A failed session writes its reason to the APK path plus .msg, and the service stays in
        // the foreground while the other watch is still open.
        assertEquals("System installer failed.", File("${failingApk.path}.msg").readText())
        assertFalse(shadowOf(service).isForegroundStopped)

        service.beginInstall(succeeding)
        idle()
        assertFalse(File("${succeedingApk.path}.msg").exists())
        // Once the last watched session succeeds, no .msg is written and the foreground ends.
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
