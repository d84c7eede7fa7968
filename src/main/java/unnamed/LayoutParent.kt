/*
 * Abstract renderer whose subclasses insert child renderers relative to an anchor and remove them.
 */
package unnamed

import com.daltalin.text.rendering.Renderer

abstract class LayoutParent(context: LayoutContext) : Renderer(context) {

    abstract fun insertChild(child: Renderer, anchor: Renderer)
    abstract fun removeChild(child: Renderer)
}
