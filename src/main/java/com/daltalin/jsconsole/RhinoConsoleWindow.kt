/*
 * Console window titled JS Console that starts rhino with "-opt -1" after base init.
 */
package com.daltalin.jsconsole

import com.daltalin.console.ConsoleWindow

class RhinoConsoleWindow : ConsoleWindow() {
    override fun init() {
        super.init()
        title = "JS Console"
        execute("rhino", "-opt", "-1")
    }

    companion object {
        private val serialVersionUID = 1L
    }
}
