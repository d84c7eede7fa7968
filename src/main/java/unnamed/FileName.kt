package unnamed

import java.io.File

fun CharSequence.toDisplayName(): CharSequence = this.fileNameOf()

private fun CharSequence.fileNameOf() = if (this.startsWith("file://")) (
        File(this.removePrefix("file://").toString())).name
    else this
