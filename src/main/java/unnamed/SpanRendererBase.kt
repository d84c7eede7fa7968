/*
 * Frame layout that renders a Spanned. On attach, when the text is editable or spannable, it
 * rejects any parent other than a RootLayout or VerticalLayout.
 */
package unnamed

import com.daltalin.text.Editable
import com.daltalin.text.Spannable
import com.daltalin.text.Spanned

abstract class SpanRendererBase(context: LayoutContext) : FrameLayout(context) {

    lateinit var spanned: Spanned

    override fun onAttach(parent: LayoutParent) {
        super.onAttach(parent)

        // The check reads spanned, so spanned must be assigned before attaching; plain Spanned
        // text accepts any parent.
        if ((spanned is Editable || spanned is Spannable)
                && parent !is RootLayout && parent !is VerticalLayout) {
            throw IllegalArgumentException("only RootLayouts or FlowLayouts are allowed as parents of SpanRenderers")
        }
    }
}
