// Joins JavaEditorWindowTest (src/test/kotlin) once PackageManager.isInstalled("ecj") answers true for
// the ecj command that data.zip puts in $ALIF_BIN; until then the analyser never runs ecj.
// Needs the imports com.daltalin.editor.SymbolView, com.daltalin.ide.Problem, com.qamar.terminal.R.

    @Test
    fun showsTheErrorsOfEcjInTheGutter() {
        window.text.insert(window.text.indexOf("        \n") + 8, "int x = \"s\";")
        idle(30) { window.icon == R.drawable.ic_error_outline_24dp }
        val marks = (0 until window.symbolView.childCount).map { window.symbolView.getChildAt(it) as SymbolView.SymbolImageView }
        val errors = marks.filter { it.line == 6 }.flatMap { it.symbols }.map { (it.data as Problem).getMessage() }
        assertEquals(listOf("Type mismatch: cannot convert from String to int"), errors)
    }

