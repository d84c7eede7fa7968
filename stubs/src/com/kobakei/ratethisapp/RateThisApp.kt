package com.kobakei.ratethisapp

import android.content.Context

/**
 * Stand-in for the RateThisApp rating prompt library, which no registry serves. AppActivity calls
 * a (count a launch) and b (ask for a rating when due) on each start; this stand-in counts nothing
 * and shows no prompt, so no store is ever opened.
 */
object RateThisApp {

    @JvmStatic
    fun a(context: Context) {}

    @JvmStatic
    fun b(context: Context) {}
}
