/*
 * Parses the editor's source and gathers the unqualified type names it can't resolve locally. It
 * asks the project index for matching classes, lets the user tick them in a dialog and inserts the
 * ticked ones as import lines. launch drives the whole flow; addImports runs only from the
 * dialog's OK button.
 */
package unnamed

import android.app.AlertDialog
import com.daltalin.editor.java.JavaEditorWindow
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.type.ClassOrInterfaceType
import com.github.javaparser.ast.type.TypeParameter
import com.qamar.terminal.R

/**
 * Offers imports for the classes that the editor's code names but neither imports, declares nor
 * finds in its own package or java.lang; the project's index tells where such classes are. The
 * chosen ones are added after the last import (or the package line).
 */
class ImportWindow(private val editor: JavaEditorWindow) {

    fun launch() {
        val source = editor.text.toString()
        val unit = try {
            // Any parse failure, even an Error, ends the command with a toast.
            LegacyJavaParser.parse(source.byteInputStream())
        } catch (e: Throwable) {
            Clock.toast(editor.context, "Make sure the source code is syntactically correct")
            return
        }
        // The package name is empty when the file declares none.
        val packageName = unit.packageDeclaration.map { it.nameAsString }.orElse("")
        // Imports count by their last name part, so "import java.util.List" makes List known.
        val known = unit.imports.map { it.name.identifier } +
            unit.findAll(TypeDeclaration::class.java).map { it.nameAsString } +
            unit.findAll(TypeParameter::class.java).map { it.nameAsString }
        val names = unit.findAll(ClassOrInterfaceType::class.java)
            .filter { !it.scope.isPresent }.map { it.nameAsString }.toSortedSet() - known.toSet()
        val candidates = names.filter { !isJavaLang(it) }.flatMap { name ->
            editor.project?.index?.findClasses(name).orEmpty()
                .filter { it.name == name && it.fullName() != "$packageName.$name" }.map { it.fullName() }
        }.distinct().toTypedArray()

        if (candidates.isEmpty()) {
            Clock.toast(editor.context, "No imports to add")
            return
        }
        // Every candidate starts ticked.
        val checked = BooleanArray(candidates.size) { true }
        AlertDialog.Builder(editor.context)
            .setTitle(R.string.ac_import)
            .setMultiChoiceItems(candidates, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                addImports(candidates.filterIndexed { i, _ -> checked[i] })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun addImports(imports: List<String>) {
        if (imports.isEmpty()) return
        val text = editor.text
        // The last import or package statement at the start of a line marks where the new lines
        // go.
        val last = Regex("^(import|package)\\s[^;]*;", RegexOption.MULTILINE).findAll(text).lastOrNull()
        val lines = imports.joinToString("") { "import $it;\n" }
        // After that statement's semicolon the new lines start on a new line, and dropping their
        // final newline keeps the existing line break after them. With no such statement, the
        // imports go at the top followed by a blank line.
        if (last != null) text.insert(last.range.last + 1, "\n" + lines.trimEnd('\n'))
        else text.insert(0, lines + "\n")
    }

    private fun isJavaLang(name: String) = try {
        // E.g. "String" finds java.lang.String and counts; a name with no such class throws and
        // doesn't count.
        Class.forName("java.lang.$name")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
