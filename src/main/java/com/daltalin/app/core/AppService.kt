/*
 * Runs no work of its own and cannot be bound; AppContext starts and stops it by reference count,
 * and it returns START_NOT_STICKY.
 */
package com.daltalin.app.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AppService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {

    }

    override fun onDestroy() {

    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }
}
