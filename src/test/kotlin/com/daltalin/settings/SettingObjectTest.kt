/*
 * Registers a class whose setter carries @Setting. It then checks the resulting tree, the default
 * value, value parsing, change notification, and injection into a fresh instance.
 */
package com.daltalin.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.SettingInjector

@RunWith(RobolectricTestRunner::class)
class SettingObjectTest {

    class Options {
        var size = 0

        @Setting(category = "Editor.Java", defaultInt = 4)
        fun setTabSize(size: Int) {
            this.size = size
        }
    }

    @Test
    fun settingsAreGroupedByCategoryStoredUnderTheirPathAndInjected() {
        val context = RuntimeEnvironment.getApplication()
        val root = SettingObject(context).apply { addClass(Options::class.java) }
        // The category "Editor.Java" becomes nested nodes, so the root's only child is Editor. The
        // name "Tab size" is derived from setTabSize.
        assertEquals(listOf("Editor"), root.getChildren().map { it.getName() })

        val tabSize = root.find("Editor.Java.Tab size")!!
        assertEquals(4, tabSize.getValue())
        var changed: SettingObject? = null
        root.addListener(object : SettingObject.OnSettingChangedListener {
            override fun onSettingChanged(setting: SettingObject) {
                changed = setting
            }
        })
        // A value that doesn't parse as an int is dropped: the value stays 4 and no listener is
        // told.
        tabSize.setValue("eight")
        assertEquals(4, tabSize.getValue())
        assertNull(changed)

        tabSize.setValue("8")
        assertSame(tabSize, changed)
        val options = Options()
        SettingInjector.applySettings(context, options)
        assertEquals(8, options.size)
    }
}
