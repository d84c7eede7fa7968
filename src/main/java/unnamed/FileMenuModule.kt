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

class FileMenuModule(context: AppContext) : BaseModule(context) {

    @Action(
            order = 1,
            title = 2131755113,
            parent = R.id.action_file_new_java
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewJavaProject() {
        NewJavaProjectDialog(context).open()
    }

    @Action(
            order = 2,
            title = 2131755071,
            parent = R.id.action_file_new_java
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewClass() {
        // The template type is set before open so the dialog starts with the class template.
        NewJavaTemplateDialog(context).apply {
            setTemplateType(NewJavaTemplateDialog.classType)
            open()
        }
    }

    @Action(
            order = 3,
            title = 2131755098,
            parent = R.id.action_file_new_java
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewInterface() {
        NewJavaTemplateDialog(context).apply {
            // Same dialog as NewClass, with only the template type differing.
            setTemplateType(NewJavaTemplateDialog.interfaceType)
            open()
        }
    }

    @Action(
            order = 1,
            title = 2131755113,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewAndroidProject() {
        NewAndroidProjectDialog(context).open()
    }

    @Action(
            order = 2,
            title = 2131755065,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewActivity() {
        NewAndroidActivityDialog(context).open()
    }

    @Action(
            order = 3,
            title = 2131755125,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewService() {
        NewAndroidServiceDialog(context).open()
    }

    @Action(
            order = 4,
            title = 2131755104,
            parent = R.id.action_file_new_android
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewLayout() {
        NewAndroidLayoutDialog(context).open()
    }

    @Action(
            order = 1,
            title = 2131755113,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewWebProject() {
        NewWebProjectDialog(context).open()
    }

    @Action(
            order = 2,
            title = 2131755111,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewPage() {
        NewWebPageDialog(context).open()
    }

    @Action(
            order = 3,
            title = 2131755076,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewCSSStyle() {
        NewCSSStyleDialog(context).open()
    }

    @Action(
            order = 4,
            title = 2131755101,
            parent = R.id.action_file_new_web
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewJavaScript() {
        NewJSScriptDialog(context).open()
    }

    @Action(
            order = 3,
            title = 2131755139,
            parent = 2131296288
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewWebProject2() = NewWebProject()

    @Action(
            order = 4,
            title = 2131755138,
            parent = 2131296288
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewPage2() = NewPage()

    @Action(
            order = 5,
            title = 2131755076,
            parent = 2131296288
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewCSSStyle2() = NewCSSStyle()

    @Action(
            order = 6,
            title = 2131755101,
            parent = 2131296288
    )
    @Build("com.qamar.ide.web", "com.qamar.editor.html")
    private fun NewJavaScript2() = NewJavaScript()

    @Action(
            title = 2131755066,
            subMenu = true,
            id = R.id.action_file_new_android,
            parent = 2131296288
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.ide.java")
    private fun NewAndroid() {}

    @Action(
            title = 2131755100,
            subMenu = true,
            id = R.id.action_file_new_java,
            parent = 2131296288
    )
    @Build("com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.java", "com.qamar.ide.java")
    private fun NewJava() {}

    @Action(
            title = 2131755137,
            subMenu = true,
            id = R.id.action_file_new_web,
            parent = 2131296288
    )
    @Build("com.qamar.ide", "com.daltalin.ide")
    private fun NewWeb() {}
}
