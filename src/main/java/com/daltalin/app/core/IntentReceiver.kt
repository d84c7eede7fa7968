/*
 * Implemented by in-app handlers; receive returns true when it has consumed the intent.
 */
package com.daltalin.app.core

import android.content.Intent

interface IntentReceiver {

    @IntentFilter
    fun receive(intent: Intent): Boolean
}
