/*
 * Tracks chosen package-installer sessions and shows their progress as notifications for a
 * foreground service. The host service calls startWithNotification to enter the foreground with a
 * general notification, then calls addWatch for each session it cares about. After that, the
 * system PackageInstaller drives the overridden callbacks. Progress and finish events refresh the
 * shared per-app builder from the session's info and post it under the session id. When the last
 * watched session finishes, removeWatch reports the result to the service and takes it out of the
 * foreground.
 */
package io.talmelio.arc.ArcGateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.math.roundToInt

private const val Tag = "ArcGatewayNotification"
private const val AppTag = "ArcGatewayAppInstall"

class ArcSessionCallback(service: ServiceWithNotification) : PackageInstaller.SessionCallback() {
    private val mService: ServiceWithNotification = service
    private val mContext: Context = service.baseContext
    private val mPackageInstaller: PackageInstaller = mContext.packageManager.packageInstaller
    private val mNotificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(mContext)
    /**
     * One builder is shared by every watched session, so composeBuilder must rewrite its title and
     * icon before each notify; otherwise one session's notification would carry another session's
     * label.
     */
    private val mNotificationBuilder: NotificationCompat.Builder
    private val mSystemNotificationBuilder: NotificationCompat.Builder
    /**
     * Used as the foreground notification id and incremented after each use, so repeated
     * startWithNotification calls post under a new id each time.
     */
    private var mSystemNotificationID: Int
    /**
     * Holds the ids of watched sessions. The callbacks only touch notifications for ids in this
     * set, and the set becoming empty ends foreground mode.
     */
    private val mSessionSet: MutableSet<Int>
    init {
        val title = service.getString(R.string.install_title)
        val description = service.getString(R.string.channel_description)
        mNotificationBuilder = NotificationCompat.Builder(mContext, AppTag).apply {
            setContentTitle(title)
            setContentText(description)
            setSmallIcon(R.drawable.ic_notification)
            priority = NotificationCompat.PRIORITY_LOW

        }
        mSystemNotificationBuilder = NotificationCompat.Builder(mContext, Tag).apply {
            setContentTitle(title)
            setContentText(description)
            setSmallIcon(R.drawable.ic_notification)
            priority = NotificationCompat.PRIORITY_LOW
        }
        mSystemNotificationID = 88888
        mSessionSet = mutableSetOf()
        // Both channels must exist before anything is posted on the Tag and AppTag channel ids
        // that the builders use.
        createNotificationChannel()
    }

    fun addWatch(sessionId: Int) {
        // A duplicate add is ignored, so it neither re-posts nor resets that session's
        // notification.
        if (mSessionSet.contains(sessionId)) return
        mSessionSet.add(sessionId)
        composeBuilder(sessionId)
        mNotificationManagerCompat.notify(sessionId, mNotificationBuilder.build())
    }

    fun removeWatch(sessionId: Int, success: Boolean) {
        if (!mSessionSet.contains(sessionId)) return
        mSessionSet.remove(sessionId)
        mNotificationManagerCompat.cancel(sessionId)
        // The service's unWatch reads a null message as success.
        mService.unWatch(sessionId, if (success) null else "System installer failed.")
        if (mSessionSet.isEmpty()) {
            // Runs only once no watched session remains, so foreground mode outlasts every session
            // still in progress.
            mService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
    }

    private fun logEvent(sessionId: Int, event: String) {
        if (mSessionSet.contains(sessionId)) {
            Log.d(Tag, "Event:$event onWatched:$sessionId")
        } else {
            Log.d(Tag, "Event:$event unWatched:$sessionId")
        }
    }

    private fun composeBuilder(sessionId: Int) {
        val session = mPackageInstaller.getSessionInfo(sessionId)
        // If the session info is gone, the builder keeps whatever title and icon it last had.
        if (session == null) return
        // Falls back to the package name when the installer reports no label.
        mNotificationBuilder.setContentTitle("${mService.getString(R.string.install_title)} ${session.appLabel ?: session.appPackageName}")
        session.appIcon?.let {
            mNotificationBuilder.setLargeIcon(it)
        }
    }

    override fun onBadgingChanged(sessionId: Int) {
        logEvent(sessionId, "onBadgingChanged")
    }

    override fun onCreated(sessionId: Int) {
        logEvent(sessionId, "onCreated")
    }

    override fun onActiveChanged(sessionId: Int, active: Boolean) {
        logEvent(sessionId, "onActiveChanged")
    }

    override fun onFinished(sessionId: Int, success: Boolean) {
        logEvent(sessionId, "onFinished")
        // Only watched sessions get a final notification that the user can dismiss.
        if (mSessionSet.contains(sessionId)) {
            composeBuilder(sessionId)
            mNotificationBuilder.setProgress(100, 100, false)
            mNotificationBuilder.setOngoing(false)
            mNotificationBuilder.setAutoCancel(true)
            // removeWatch cancels the session's progress notification, so the final one follows it.
            removeWatch(sessionId, success)
            mNotificationManagerCompat.notify(sessionId, mNotificationBuilder.build())
        }
    }

    override fun onProgressChanged(sessionId: Int, progress: Float) {
        logEvent(sessionId, "onProgressChanged:$progress")
        if (mSessionSet.contains(sessionId)) {
            composeBuilder(sessionId)
            // Progress arrives as a fraction, so for example 0.456 becomes 46 out of 100.
            mNotificationBuilder.setProgress(100, (100 * progress).roundToInt(), false)
            mNotificationManagerCompat.notify(sessionId, mNotificationBuilder.build())
        }
    }


    private fun createNotificationChannel() {
        val name = mContext.getString(R.string.channel_name)
        val descriptionText = mContext.getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // Both channels share the same name, description and importance and differ only in id.
        val channel = NotificationChannel(Tag, name, importance).apply {
            description = descriptionText
        }
        val channel2 = NotificationChannel(AppTag, name, importance).apply {
            description = descriptionText
        }
        val notificationManager =
            mContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)
        notificationManager.createNotificationChannel(channel2)
        Log.i(Tag, "Create notification channel")
    }

    fun startWithNotification() {
        // Uses post-increment: the current id is posted, then the field grows by one.
        mService.startForeground(mSystemNotificationID++, mSystemNotificationBuilder.build())
    }

    companion object {
        const val ACTION_INSTALL_FEEDBACK = "io.talmelio.arc.ArcGateway.action.INSTALL_FEEDBACK"
    }
}
