package com.daltalin.editor.java

import com.daltalin.browser.BrowserWindow
import com.daltalin.lang.java.index.JavaMethod
import com.daltalin.lang.java.index.JavaNode
import unnamed.JavaClass

class AndroidDocsWindow : BrowserWindow() {

    override fun init() {
        super.init()

        // The default title is used only when none is set, so a title set earlier is kept.
        if (title.isEmpty()) {
            title = "Browser"
        }
    }

    fun setNode(node: JavaNode) {
        // Members have no reference page of their own, so their enclosing type's page is used. A
        // member with no enclosing node throws here.
        val typeNode = node.takeIf { it is JavaClass }
                ?: node.enclosingNode()!!
        // Only the package becomes folders: "android.view.View" becomes "android/view/View", and
        // the nested "android.view.View.OnClickListener" becomes "android/view/View.OnClickListener".
        val packageName = (typeNode as? JavaClass)?.packageName.orEmpty()
        val clazz = (if (packageName.isEmpty()) "" else packageName.replace('.', '/') + "/") +
                typeNode.fullName().removePrefix("$packageName.")
        // The anchor selects the member on the page. For example, foo(int, Bar) gives "#foo(int,
        // <Bar's qualified name>)", and a constructor or field gives only "#name" without parentheses.
        val member = node
                .takeIf { it !is JavaClass }
                ?.run {
                    var anchor = "#${this.name}"
                    if (this is JavaMethod) {
                        anchor += "("
                        parameters().forEach {
                            anchor += it.type()!!.qualifiedName() + ", "
                        }
                        // Drop the separator after the last parameter
                        if (anchor.endsWith(", ")) {
                            anchor = anchor.substring(0, anchor.length - 2)
                        }
                        anchor += ")"
                    }
                    anchor
                }
                ?: ""

        loadUrl("https://developer.android.com/reference/$clazz.html$member")
    }

    fun open(node: JavaNode) {
        setNode(node)
        super.open()
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }

}
