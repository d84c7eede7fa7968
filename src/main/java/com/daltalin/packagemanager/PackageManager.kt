/*
 * Answers whether a named package or tool exists on disk, under the packages directory of
 * AppContext.home or directly in AppContext.bin, and creates a packages directory on request.
 */
package com.daltalin.packagemanager

import com.daltalin.app.core.AppContext
import java.io.File
import unnamed.BaseModule

/**
 * Packages live in $ALIF_HOME/packages, one entry a package; the install prepares the directory.
 * A tool bundled in $ALIF_BIN counts as installed too.
 */
class PackageManager(context: AppContext) : BaseModule(context) {

    companion object {
        fun prepare(packagesDir: File) {
            packagesDir.mkdirs()
        }

        /**
         * Either path existing counts, whether it is a file or a directory.
         */
        fun isInstalled(name: String): Boolean =
                File(AppContext.home, "packages/$name").exists() || File(AppContext.bin, name).exists()
    }
}
