/*
 * Builds the File > New menu by declaring each entry as an @Action-annotated method whose body
 * opens a creation dialog for a Java, Android or web project or file. The three submenu methods at
 * the end give the Android, Java and Web groups their ids under R.id.action_new, and each leaf
 * entry names one of those ids as its parent and sets its position with order. Every method also
 * carries a @Build annotation listing identifiers, and the web entries appear twice: once in the
 * Web submenu and once directly under New, with different @Build lists.
 */
package unnamed

import com.daltalin.app.core.AppContext
import com.daltalin.templates.android.NewAndroidActivityDialog
import com.daltalin.templates.android.NewAndroidLayoutDialog
import com.daltalin.templates.android.NewAndroidProjectDialog
import com.daltalin.templates.android.NewAndroidServiceDialog
import com.daltalin.templates.java.NewJavaProjectDialog
import com.daltalin.templates.java.NewJavaTemplateDialog
import com.daltalin.templates.web.NewCSSStyleDialog
import com.daltalin.templates.web.NewJSScriptDialog
import com.daltalin.templates.web.NewWebPageDialog
import com.daltalin.templates.web.NewWebProjectDialog
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R

/**
 * Each handler builds a new dialog from the inherited context and opens it, so no dialog instance
 * is kept between clicks.
 */
class FileMenuModule(context: AppContext) : BaseModule(context) {

    @Action(
            order = 1,
            title = R.string.project,
            parent = R.id.action_file_new_java
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewJavaProject() {
        NewJavaProjectDialog(context).open()
    }

    @Action(
            order = 2,
            title = R.string.type_class,
            parent = R.id.action_file_new_java
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewClass() {
        // Class and interface share NewJavaTemplateDialog, so the template type has to be set
        // inside apply before open(); otherwise the dialog would be shown without the type this
        // entry stands for.
        NewJavaTemplateDialog(context).apply {
            setTemplateType(NewJavaTemplateDialog.classType)
            open()
        }
    }

    @Action(
            order = 3,
            title = R.string.type_interface,
            parent = R.id.action_file_new_java
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewInterface() {
        NewJavaTemplateDialog(context).apply {
            setTemplateType(NewJavaTemplateDialog.interfaceType)
            open()
        }
    }

    @Action(
            order = 1,
            title = R.string.project,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewAndroidProject() {
        NewAndroidProjectDialog(context).open()
    }

    @Action(
            order = 2,
            title = R.string.activity,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewActivity() {
        NewAndroidActivityDialog(context).open()
    }

    @Action(
            order = 3,
            title = R.string.service,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewService() {
        NewAndroidServiceDialog(context).open()
    }

    @Action(
            order = 4,
            title = R.string.layout,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewLayout() {
        NewAndroidLayoutDialog(context).open()
    }

    @Action(
            order = 1,
            title = R.string.project,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewWebProject() {
        NewWebProjectDialog(context).open()
    }

    @Action(
            order = 2,
            title = R.string.page,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewPage() {
        NewWebPageDialog(context).open()
    }

    @Action(
            order = 3,
            title = R.string.css_style,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewCSSStyle() {
        NewCSSStyleDialog(context).open()
    }

    @Action(
            order = 4,
            title = R.string.javascript,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewJavaScript() {
        NewJSScriptDialog(context).open()
    }

    @Action(
            order = 3,
            title = R.string.web_project,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewWebProject2() = NewWebProject()

    @Action(
            order = 4,
            title = R.string.web_page,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewPage2() = NewPage()

    @Action(
            order = 5,
            title = R.string.css_style,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewCSSStyle2() = NewCSSStyle()

    @Action(
            order = 6,
            title = R.string.javascript,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewJavaScript2() = NewJavaScript()

    /**
     * Submenu anchor: subMenu = true with an id and no body. The id here is the value the Android
     * entries pass as parent, so renaming or removing it detaches those four entries.
     */
    @Action(
            title = R.string.android,
            subMenu = true,
            id = R.id.action_file_new_android,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewAndroid() {}

    @Action(
            title = R.string.java,
            subMenu = true,
            id = R.id.action_file_new_java,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewJava() {}

    @Action(
            title = R.string.web,
            subMenu = true,
            id = R.id.action_file_new_web,
            parent = R.id.action_new
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewWeb() {}
}
