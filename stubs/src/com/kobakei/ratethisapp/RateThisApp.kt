/*
 * Both methods ignore the context and return at once; the library's versions record launches in
 * shared preferences and may show a dialog.
 */
package com.kobakei.ratethisapp

import android.content.Context

/**
 * Stand-in for the RateThisApp rating prompt library, which no registry serves. AppActivity calls
 * onStart (count a launch) and showRateDialogIfNeeded (ask for a rating when due) on each start;
 * this stand-in counts nothing and shows no prompt, so no store is ever opened.
 */
object RateThisApp {

    @JvmStatic
    fun onStart(context: Context) {}

    @JvmStatic
    fun showRateDialogIfNeeded(context: Context) {}
}
