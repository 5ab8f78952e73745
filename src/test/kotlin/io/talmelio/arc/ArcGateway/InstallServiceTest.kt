/*
 * Runs install requests end to end through Host with VerifyServer answering. Each test then checks
 * the shadow installer's sessions, the status intents Host collected, the service's foreground
 * state and the .msg file beside the APK. Test APKs are copied into real paths such as /storage,
 * so place records what it creates and removePlaced deletes it after each test. The last two tests
 * call parseFileUri and onStartCommand directly on a created service.
 */
package io.talmelio.arc.ArcGateway

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.VerifyServer
import java.io.File
import java.security.MessageDigest

const val VERIFY_URL = "https://verify.fydeos.io/check"
/**
 * Its /download/ path maps to the apk file below, as the rules in uriPathsMapToFiles show.
 */
const val APK_URI = "content://io.talmelio.files/download/arc-test.apk"

@RunWith(RobolectricTestRunner::class)
class InstallServiceTest {
    private val host = Host()
    private val apk = File("/storage/emulated/0/Download/arc-test.apk")
    private val msg = File("${apk.path}.msg")
    /**
     * VerifyServer reads this list again on every request, so a test may rewrite it between
     * installs.
     */
    private val approved = File.createTempFile("approved", ".txt")
    private val placed = mutableListOf<File>()

    /** Copies the APK that aapt made to [file], to be removed with every folder made for it. */
    private fun place(file: File): File {
        var top = file
        // Climbs to the highest missing ancestor, so deleting it removes every folder that mkdirs
        // makes. For example, if only / exists, top becomes /storage for the Download path.
        while (!top.parentFile.exists()) top = top.parentFile
        placed += top
        placed += File("${file.path}.msg")
        file.parentFile.mkdirs()
        return File("target/resources.ap_").copyTo(file, true)
    }

    @After
    fun removePlaced() {
        placed.forEach { it.deleteRecursively() }
        approved.delete()
    }

    private fun install(verifyUrl: String?) =
        VerifyServer(approved).use { host.run(host.installIntent(APK_URI, verifyUrl))!! }

    @Test
    fun approvedApkIsCommittedAndItsStatusReturns() {
        place(apk)
        // The lowercase hex MD5 of the APK, with two digits per byte, is the form VerifyServer
        // compares, so this install is approved.
        approved.writeText(MessageDigest.getInstance("MD5").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })

        val service = install(VERIFY_URL)

        assertEquals("io.talmelio.arc.ArcGateway", host.packageInstaller.allSessions.single().appPackageName)
        assertEquals(ArcSessionCallback.ACTION_INSTALL_FEEDBACK, host.statuses.single().action)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(msg.exists())
    }

    @Test
    fun refusedApkIsAbandonedAndTheReasonWritten() {
        place(apk)
        // A hash that is not the APK's makes the server answer 403.
        approved.writeText("0123456789abcdef0123456789abcdef\n")

        install(VERIFY_URL)
        assertEquals("Failed to verify apk", msg.readText())
        install("https://verify.example.com/check")
        assertEquals("Invalid url for verification", msg.readText())
        // The verify host appears only in the query and the URL's host is localhost; the test
        // expects this to be rejected as well.
        install("https://localhost?verify.fydeos.io/check")
        assertEquals("Invalid url for verification", msg.readText())

        assertTrue(host.packageInstaller.allSessions.isEmpty())
        assertTrue(host.statuses.isEmpty())
    }

    @Test
    fun missingVerifyUrlOrFileMakesNoSession() {
        place(apk)
        // With no verify URL, the service still leaves the foreground and makes no session. The
        // second run names a file that does not exist.
        assertTrue(shadowOf(install(null)).isForegroundStopped)
        host.run(host.installIntent("content://io.talmelio.files/download/none.apk", VERIFY_URL))

        assertTrue(host.packageInstaller.allSessions.isEmpty())
        assertFalse(msg.exists())
    }

    @Test
    fun uriPathsMapToFiles() {
        val service = Robolectric.buildService(InstallService::class.java).create().get()
        val rules = mapOf(
            "/download/arc-test.apk" to apk,
            "/external_files/Documents/arc-test.apk" to File("/storage/emulated/0/Documents/arc-test.apk"),
            "/myfiles/arc-test.apk" to File("/storage/0000000000000000000000000000CAFEF00D2019/arc-test.apk"),
            "/MyDrive/root/apps/arc-test.apk" to File("/var/run/mount/drive/GoogleDrive/MyDrive/apps/arc-test.apk"),
            "/1A2B-3C4D/arc-test.apk" to File("/storage/1A2B-3C4D/arc-test.apk"),
        )
        for ((path, file) in rules) {
            place(file)
            // The authority is an arbitrary p, so only the path prefix selects the storage root.
            // Each file is placed first, and the expected value is its canonical form.
            assertEquals(path, file.canonicalFile, service.parseFileUri(Uri.parse("content://p$path")).apkFile)
        }
        val parsed = service.parseFileUri(Uri.parse(APK_URI))
        assertEquals("io.talmelio.arc.ArcGateway", parsed.packageName)
        assertEquals(apk.length(), parsed.packageSize)

        // A path under no known prefix gives a null apkFile.
        assertNull(service.parseFileUri(Uri.parse("content://p/other/arc-test.apk")).apkFile)
    }

    @Test
    fun pendingUserActionStatusLogsItsExtras() {
        val service = Robolectric.buildService(InstallService::class.java).create().get()
        val status = Intent(ArcSessionCallback.ACTION_INSTALL_FEEDBACK)
        ShadowLog.clear()

        // The same intent is reused, and putExtra replaces the status, so the second call carries
        // PENDING_USER_ACTION, whose value is -1.
        service.onStartCommand(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), 0, 1)
        assertTrue(ShadowLog.getLogsForTag("ArcGatewayInstallService").isEmpty())
        service.onStartCommand(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION), 0, 2)
        val logged = ShadowLog.getLogsForTag("ArcGatewayInstallService").single().msg
        assertTrue(logged, logged.contains("android.content.pm.extra.STATUS=-1"))
    }
}
