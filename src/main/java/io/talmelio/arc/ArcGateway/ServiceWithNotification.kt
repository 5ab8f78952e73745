/*
 * Serves as the base service that ArcSessionCallback reports to: subclasses override unWatch to
 * learn each session's outcome, where a null errMsg means success, and this default only logs it.
 */
package io.talmelio.arc.ArcGateway

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

open class ServiceWithNotification : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    open fun unWatch(sessionId: Int, errMsg: String?) {
        Log.d(
            "ServiceWithNotification",
            "session:${sessionId} ${if(errMsg == null) "success" else errMsg}"
        )
    }

}
