/*
 * Bound service whose only behavior is handing every binding client the same single Binder held in
 * its companion object.
 */
package com.sysanor.axonifylib.chromecustomtabs

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class KeepAliveService : Service() {
    companion object {
        private val sBinder = Binder()
    }

    override fun onBind(intent: Intent): IBinder? {
        return sBinder
    }
}
