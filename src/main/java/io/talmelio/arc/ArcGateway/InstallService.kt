/*
 * Installs an APK that another component hands over as a uri, and commits it only after a remote
 * server accepts its MD5. The work runs on an IO coroutine in this order: parseFileUri maps the
 * uri to a local file, the file or an archives-provider stream is copied into a new
 * PackageInstaller session while being hashed, the hash is posted to a checked https URL, and
 * beginInstall commits only on HTTP 200. On any failure the session is abandoned and the error
 * text is written next to the APK as "<path>.msg". onGoingSession links each watched session id to
 * its APK path, so unWatch can write installer errors to the same file later.
 */
package io.talmelio.arc.ArcGateway

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.DigestOutputStream
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/*
 * Declares file-private constants for the install service: a log tag, an archives provider URI
 * with its call names, and an extra key.
 */
private const val Tag = "ArcGatewayInstallService"
/**
 * Both provider calls send a string built by composeUriForArchiveProvider as their argument.
 */
private const val ARCHIVES_PROVIDER_URI = "content://com.android.documentsui.archives/call"
private const val ACQUIRE_ARCHIVE = "acquireArchive"
private const val RELEASE_ARCHIVE = "releaseArchive"
private const val EXTRA_VERIFY_URL = "io.talmelio.arc.ArcGateway.extra.VERIFY_URL"

/**
 * Takes two intent actions: one starts an install, the other brings the installer's commit status
 * back to this service.
 */
class InstallService : ServiceWithNotification() {
    private lateinit var arcSessionCallback: ArcSessionCallback

    /**
     * Install work runs here, off the main thread, on the IO dispatcher.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * Written by addWatch and read and cleared by unWatch; an entry stays until unWatch is called
     * for that id.
     */
    private val onGoingSession = LinkedHashMap<Int, String>()

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()

        // Must run before onStartCommand, which uses this lateinit field and would throw if it
        // were unset.
        arcSessionCallback = ArcSessionCallback(this)

        val packageInstaller = baseContext.packageManager.packageInstaller
        packageInstaller.registerSessionCallback(arcSessionCallback)
    }

    override fun onDestroy() {
        // Unregisters the same instance that onCreate registered.
        packageManager.packageInstaller.unregisterSessionCallback(arcSessionCallback)
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        when (intent?.action) {
            ACTION_INSTALL_PACKAGE -> {
                val fileUri = intent.data
                val verifyUrl = intent.getStringExtra(EXTRA_VERIFY_URL)
                // Both the data uri and the verify URL extra are required; without them no session
                // is created and the foreground state is removed.
                if (fileUri != null && verifyUrl != null) {
                    arcSessionCallback.startWithNotification()

                    scope.launch {
                        handleActionInstallPackage(fileUri, verifyUrl)
                    }
                } else {
                    Log.e(Tag, "Failed to get file_url or verify_url")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
            }

            ArcSessionCallback.ACTION_INSTALL_FEEDBACK -> {
                // A missing status extra reads as 0, which equals PackageInstaller.STATUS_SUCCESS.
                val feedbackCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)

                // A pending-user-action status is only logged here.
                if (feedbackCode == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Log.d(Tag, "get extra: ${intent.extras}")
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Resolve the uri to an apk file and read its package name and size
     */
    fun parseFileUri(uri: Uri): PackFileAndName {
        val apkFile = createFileFromUri(uri)

        Log.d(Tag, "apkpath:${apkFile?.absolutePath}")

        // These stay empty and zero when the file is missing or is not a parsable APK; the caller
        // then uses the file name instead.
        var packageName = ""
        var packageSize = 0L

        if (apkFile != null && apkFile.isFile) {
            packageSize = apkFile.length()

            packageName = packageManager
                .getPackageArchiveInfo(apkFile.absolutePath, 0)?.packageName ?: ""
        }

        return PackFileAndName(apkFile, packageName, packageSize)
    }

    /**
     * Create a session in the Android Package Installer and copy the apk into it,
     * computing the md5 of the written bytes
     */
    fun calculateMd5AndPrepareSession(
        apkStream: InputStream?,
        packageName: String,
        packageSize: Long
    ): Md5Result {
        if (apkStream == null) return Md5Result(false)

        val digest = MessageDigest.getInstance("MD5")

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setInstallLocation(4)
        params.setSize(packageSize)
        params.setAppPackageName(packageName)

        // setRequireUserAction exists only on API 31 and above, hence the check for versions above
        // R.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }

        var sessionId = -1
        var session: PackageInstaller.Session? = null
        var sessionStream: OutputStream? = null
        try {
            val packageInstaller = baseContext.packageManager.packageInstaller

            sessionId = packageInstaller.createSession(params)
            if (sessionId == -1) {
                Log.e(Tag, "Failed to create session")
                return Md5Result(false)
            }

            session = packageInstaller.openSession(sessionId)
            // Opens the write at offset 0 with the known length, and names it with the package
            // name or, if that is empty, the file name.
            sessionStream = session.openWrite(packageName, 0, packageSize)

            // Every byte written to the session also updates the digest, so the hash covers
            // exactly what the installer receives.
            val digestStream = DigestOutputStream(sessionStream, digest)

            apkStream.copyTo(digestStream)

            val digestBytes = digest.digest()
            // Signum 1 keeps the value positive, but toString(16) drops leading zeros: a digest
            // starting with byte 0x0a gives 31 hex digits, and padStart restores the leading '0'
            // to make 32.
            var md5sum = BigInteger(1, digestBytes).toString(16)
            md5sum = md5sum.padStart(32, '0')

            // Flushes the written bytes to disk before the streams are closed.
            session.fsync(sessionStream)

            digestStream.close()
            apkStream.close()

            session.close()

            // The session is closed but not committed; its id is used later to commit it in
            // beginInstall or to abandon it in removeSessionOnError.
            return Md5Result(true, md5sum, sessionId)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(Tag, e.message ?: "Failed to install apk")
            runCatching { sessionStream?.close() }
            apkStream.close()
            session?.close()
        }

        // Keeps any session id that was created, so the caller can abandon it.
        return Md5Result(false, sessionId = sessionId)
    }

    fun checkVerifyUrl(verifyUrl: String): Boolean {
        val pattern = "^https://[^/?#\\\\]*\\.fydeos\\.(io|com)/.*$".toRegex()

        if (pattern.matches(verifyUrl))
            return true

        return false
    }

    private fun String.utf8(): String = URLEncoder.encode(this, "UTF-8")

    /**
     * Do a remote verification, send md5 to server, get decision from server
     */
    suspend fun remoteCheck(verifyUrl: String, md5: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Builds a form body "md5=<hex>"; the hex digits come through encoding unchanged.
            val params = "md5".utf8() + "=" + md5.utf8()
            try {
                val url = URL(verifyUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 3000
                connection.requestMethod = "POST"
                connection.doOutput = true

                val out = OutputStreamWriter(connection.outputStream)
                out.write(params)
                out.flush()
                Log.d(Tag, "post $params to $verifyUrl")
                // Reading responseCode sends the request; only 200 counts as approval, and any
                // other code or exception returns false.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    return@withContext true
                }
            } catch (e: Exception) {
                Log.e(Tag, e.message ?: "Failed to post to $verifyUrl")
            }

            return@withContext false
        }
    }

    /**
     * commit the session, so Package Manager can install the app
     */
    fun beginInstall(sessionId: Int) {
        // Targets this same service, so the commit status comes back through onStartCommand with
        // the feedback action.
        val intent = Intent(baseContext, this.javaClass).apply {
            action = ArcSessionCallback.ACTION_INSTALL_FEEDBACK
        }
        val session = baseContext.packageManager.packageInstaller.openSession(sessionId)
        // The session id as request code keeps one PendingIntent per session; FLAG_MUTABLE lets
        // the installer add its status extras.
        val statusReceiver = PendingIntent.getService(
            baseContext, sessionId, intent,
            PendingIntent.FLAG_MUTABLE
        )
        session.commit(statusReceiver.intentSender)
        Log.d(Tag, "session:$sessionId is committed.")
        session.close()
    }

    /**
     * Remove a ongoing session
     */
    fun removeSessionOnError(sessionId: Int?) {
        // -1 means no session was created, so there is nothing to unwatch or abandon.
        if (sessionId != null && sessionId > -1) {
            arcSessionCallback.removeWatch(sessionId, false)
            baseContext.packageManager.packageInstaller.abandonSession(sessionId)
        }
        // Leaves the foreground state but keeps the notification on screen.
        stopForeground(STOP_FOREGROUND_DETACH)
    }

    /**
     * store session to the onGoingSession, since we shall use it asynchronously
     */
    fun addWatch(sessionId: Int, absPath: String) {
        arcSessionCallback.addWatch(sessionId)
        onGoingSession[sessionId] = absPath
    }

    /**
     * A null errMsg means no error text is written; runBlocking holds the caller until the .msg
     * write has finished, and the map entry is removed in either case.
     */
    override fun unWatch(sessionId: Int, errMsg: String?) {
        if (errMsg != null && onGoingSession.containsKey(sessionId)) {
            val path: String = onGoingSession[sessionId]!!

            runBlocking {
                launch {
                    writeErrToFile(path, errMsg)
                }
            }
        }

        onGoingSession.remove(sessionId)
    }

    /**
     * write installer error to {apkPath}.msg
     */
    suspend fun writeErrToFile(path: String, errMsg: String) =
        withContext(Dispatchers.IO) {
            try {
                // Creates or overwrites "<apk path>.msg" beside the APK.
                val out = OutputStreamWriter(FileOutputStream(File("$path.msg")))
                out.write(errMsg)
                out.flush()
                out.close()
            } catch (e: Exception) {
                Log.e(Tag, e.message ?: "Failed to write error to $path.msg")
            }
        }

    data class PackFileAndName(
        val apkFile: File?,
        val packageName: String,
        val packageSize: Long
    )

    /**
     * sessionId -1 marks that no session exists.
     */
    data class Md5Result(
        val success: Boolean,
        val md5sum: String = "",
        val sessionId: Int = -1
    )

    fun composeUriForArchiveProvider(fileUri: Uri, path: String): String {
        /**
         * Produces "<uri>#<read-only mode>#<path>", the argument format passed to the archives
         * provider.
         */
        return "$fileUri#${ParcelFileDescriptor.MODE_READ_ONLY}#$path"
    }

    fun acquireArchive(fileUri: Uri): Boolean {
        // A null Bundle from the call counts as success.
        return contentResolver.call(
            Uri.parse(ARCHIVES_PROVIDER_URI),
            ACQUIRE_ARCHIVE,
            composeUriForArchiveProvider(fileUri, "/"),
            null
        ) == null
    }

    fun releaseArchive(fileUri: Uri): Boolean {
        return contentResolver.call(
            Uri.parse(ARCHIVES_PROVIDER_URI),
            RELEASE_ARCHIVE,
            composeUriForArchiveProvider(fileUri, "/"),
            null,
        ) == null
    }

    /**
     * Appends the composed string as a path segment of the provider uri; the result is opened as
     * the APK stream.
     */
    fun buildArchiveUri(path: String): Uri {
        val authorityUri = Uri.parse(ARCHIVES_PROVIDER_URI)

        return Uri.withAppendedPath(authorityUri, path)
    }

    private fun createFileFromUri(uri: Uri): File? {
        // Matches a first segment of hex groups joined by dashes: "/1A2B-3C4D/apps/x.apk" resolves
        // under /storage to /storage/1A2B-3C4D/apps/x.apk.
        val volumePathPattern = "^/([0-9A-Fa-f]+(-[0-9A-Fa-f]+)*)/(.*)$".toPattern()
        var apkPath = uri.path ?: return null

        // Each known prefix is rewritten and given a base directory. replaceFirst hits the prefix
        // itself because startsWith has matched it: "/download/a.apk" becomes
        // /storage/emulated/0/Download/a.apk, and "/MyDrive/root/x.apk" becomes "/MyDrive/x.apk"
        // under the drive mount.
        val baseDir = if (apkPath.startsWith("/MyDrive/root/")) {
            apkPath = apkPath.replaceFirst("/root", "")
            "/var/run/mount/drive/GoogleDrive"
        } else if (apkPath.startsWith("/download/")) {
            apkPath = apkPath.replaceFirst("/download", "/Download")
            "/storage/emulated/0"
        } else if (apkPath.startsWith("/external_files/")) {
            apkPath = apkPath.replaceFirst("/external_files", "")
            "/storage/emulated/0"
        } else if (apkPath.startsWith("/myfiles/")) {
            // The pattern here has no slashes; its first match is still the prefix checked above.
            apkPath = apkPath.replaceFirst("myfiles", "0000000000000000000000000000CAFEF00D2019")
            "/storage"
        } else if (volumePathPattern.matcher(apkPath).find()) {
            "/storage"
        } else {
            Log.e(Tag, "Invalid path:$apkPath")
            return null
        }

        try {
            // canonicalFile resolves "." and ".." parts and symbolic links before the existence
            // check.
            val result = File(baseDir, apkPath).canonicalFile

            if (result.exists()) return result

            Log.e(
                Tag,
                "${result.canonicalPath} doesn't exist"
            )
        } catch (e: Exception) {
            Log.e(
                Tag, e.message ?: "$apkPath doesn't exist"
            )
        }

        return null
    }

    private suspend fun handleActionInstallPackage(fileUri: Uri, verifyUrl: String) {
        withContext(Dispatchers.IO) {
            Log.d(
                Tag,
                "get command install-package: $fileUri , $verifyUrl"
            )

            var pathToKeepError: String? = null

            var sessionId = -1

            var useAcquireArchive = false

            try {
                val (apkFile, packageName, packageSize) = parseFileUri(fileUri)
                var apkStream: InputStream? = null
                var apkName = packageName

                if (apkFile == null || !apkFile.isFile) {
                    Log.e(Tag, "file: $fileUri is not a regular file")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    return@withContext
                }

                Log.d(
                    Tag,
                    "apk name:${apkFile.name} package name:$packageName package size:$packageSize"
                )

                if (apkName.isEmpty()) apkName = apkFile.name
                // Set once the file is known, so any later failure gets a .msg file beside it.
                pathToKeepError = apkFile.absolutePath

                if (apkFile.canRead()) apkStream = FileInputStream(apkFile)

                // fall back to the content provider if the apk file can't be read
                if (apkStream == null) {
                    // When the file cannot be read directly, API 29 and above go through the
                    // archives provider, which must be acquired first; older versions open the uri
                    // itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!acquireArchive(fileUri)) {
                            Log.e(Tag, "Failed to acquire $pathToKeepError")
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            return@withContext
                        }
                        useAcquireArchive = true
                        apkStream =
                            contentResolver.openInputStream(buildArchiveUri(composeUriForArchiveProvider(fileUri, "/")))
                    } else {
                        apkStream =
                            contentResolver.openInputStream(fileUri)
                    }
                }

                val (success, md5sum, preparedSessionId) = calculateMd5AndPrepareSession(
                    apkStream,
                    apkName,
                    packageSize
                )
                sessionId = preparedSessionId
                // A true result that still carries -1 is also treated as a failure.
                if (!success || sessionId == -1) throw Exception("Failed to prepare apk")

                Log.d(
                    Tag,
                    "prepare install package:$apkName md5:$md5sum size:$packageSize sessionId:$sessionId"
                )

                // The watch is added before verification; if verification fails,
                // removeSessionOnError drops the watch and abandons the session.
                addWatch(sessionId, pathToKeepError)

                if (!checkVerifyUrl(verifyUrl)) {
                    Log.e(Tag, "Invalid url for verification")
                    throw Exception("Invalid url for verification")
                }

                val result = remoteCheck(verifyUrl, md5sum)
                if (!result) {
                    Log.e(Tag, "Failed to verify apk")
                    throw Exception("Failed to verify apk")
                }

                // The archive is released only if it was acquired, before the commit here and in
                // the error path below.
                if (useAcquireArchive && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    releaseArchive(fileUri)
                }

                beginInstall(sessionId)
            } catch (e: Exception) {
                Log.e(Tag, e.message ?: "Invalid apk")

                // If the failure happened before a session existed, sessionId is still -1: only
                // the foreground state is detached.
                removeSessionOnError(sessionId)

                if (useAcquireArchive && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    releaseArchive(fileUri)
                }

                if (pathToKeepError != null) {
                    // Launched as a child of the withContext block, so this method returns only
                    // after the error file has been written.
                    launch {
                        writeErrToFile(pathToKeepError, e.message ?: "Invalid apk")
                    }
                }
            }
        }
    }


    companion object {
        const val ACTION_INSTALL_PACKAGE: String = "io.talmelio.arc.ArcGateway.action.INSTALL_PACKAGE"
    }
}
