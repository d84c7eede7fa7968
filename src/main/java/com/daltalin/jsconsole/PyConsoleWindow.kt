/*
 * Console window titled Python that runs the python command after base init.
 */
package com.daltalin.jsconsole

import com.daltalin.console.ConsoleWindow

class PyConsoleWindow : ConsoleWindow() {
    override fun init() {
        super.init()
        title = "Python"
        execute("python")
    }

    companion object {
        private val serialVersionUID = 1L
    }
}
