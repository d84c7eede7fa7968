/*
 * Interface through which long file operations report their progress as byte counts.
 */
package com.daltalin.filemanager

interface OnProgressListener {
    /** Called with the number of bytes processed since the last call. */
    fun onProgress(size: Long)
}
