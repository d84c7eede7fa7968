package com.daltalin.ui

import android.content.Context

/**
 * A window's bottom bar: a toolbar whose menu holds one action group, -2 by default.
 */
class BottomActionBar(context: Context) : Toolbar(context)
