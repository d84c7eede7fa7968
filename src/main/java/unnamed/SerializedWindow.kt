package unnamed

import com.daltalin.app.ui.Window

/** A window as WindowManager serializes it. */
typealias SerializedWindow = Window
