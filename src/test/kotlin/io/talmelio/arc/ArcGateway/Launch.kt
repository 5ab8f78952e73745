/*
 * The start: runs one install request through the app with Robolectric as the host and the
 * stand-in verification server (stubs/) answering, then prints the log and the outcome. Surefire
 * does not run it by default: see the README for its command (-Duri, -Dverify, -Dapproved).
 */
package io.talmelio.arc.ArcGateway

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.VerifyServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val host = Host()
        val service = VerifyServer(File(System.getProperty("approved"))).use {
            host.run(host.installIntent(System.getProperty("uri"), System.getProperty("verify")))
        }
        println("service started: ${service != null}, left the foreground: ${service?.let { shadowOf(it).isForegroundStopped }}")
        println("sessions: ${host.packageInstaller.allSessions.map { "${it.sessionId} (${it.appPackageName})" }}, committed: ${host.statuses.isNotEmpty()}")
        service?.parseFileUri(host.installIntent(System.getProperty("uri"), null).data!!)?.apkFile
            ?.let { File("${it.absolutePath}.msg") }?.takeIf { it.exists() }
            ?.let { println("${it.path}: ${it.readText()}") }
    }
}
