/*
 * Sets up a shell-script editor window on the indenting editor base, with highlighting,
 * indentation triggers and a Run action. init runs the base setup, then registers block keywords
 * and braces as indent and dedent triggers. Run shows a toast when the shebang is missing, calls
 * runScript directly when the text is saved, and otherwise opens a confirmation dialog whose
 * listener calls runScript. runScript turns the URI into a file, marks it executable and passes
 * its path to the Console service.
 */
package com.daltalin.editor.shellscript

import android.graphics.Color
import android.net.Uri

import com.daltalin.app.ui.ConfirmationDialog
import com.daltalin.console.Console
import com.daltalin.editor.util.IndentingEditorWindow
import com.daltalin.settings.PossibleValues
import com.daltalin.settings.Setting
import com.daltalin.settings.SettingType
import com.daltalin.ui.Action
import com.daltalin.utils.Build
import com.qamar.terminal.R

import unnamed.toFile
import unnamed.toast

@Build (packages=["com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.shellscript", "com.qamar.editor", "com.qamar.terminal"])
public class ShellScriptEditorWindow(uri: Uri): IndentingEditorWindow(uri){
    
    companion object {
        private const val serialVersionUID = 0L
        
        private val keywordPattern: String
        
        init {
            // A command word counts only at input start or after a newline, ';', '(', '|' or "&&",
            // optionally after spaces or tabs, and never when followed by '='. So "grep" in "cat
            // f|grep x" matches, while "ls" in "echo ls" and "id" in "id=5" do not.
            keywordPattern = "(?<=\\A|\n|;|\\(|\\||&&)(?: |\t)*(acpi|base64|basename|blkid|blockdev|bunzip2|bzcat|cal|cat|catv|chattr|chgrp|chmod|chown|chroot|chvt|cksum|clear|cmp|comm|count|cp|cpio|cut|date|df|dirname|dmesg|dos2unix|du|echo|egrep|eject|env|expand|factor|fallocate|false|fgrep|file|find|flock|free|freeramdisk|fsfreeze|fstype|fsync|grep|groups|halt|head|help|hexedit|hostid|hostname|hwclock|id|ifconfig|inotifyd|insmod|install|ionice|iorenice|iotop|kill|killall|killall5|link|ln|login|logname|losetup|ls|lsattr|lsmod|lspci|lsusb|makedevs|md5sum|mix|mkdir|mkfifo|mknod|mkpasswd|mkswap|mktemp|modinfo|mount|mountpoint|mv|nbd-client|nc|netcat|netstat|nice|nl|nohup|nproc|nsenter|od|oneit|partprobe|passwd|paste|patch|pgrep|pidof|pivot_root|pkill|pmap|poweroff|printenv|printf|ps|pwd|pwdx|readahead|readlink|realpath|reboot|renice|reset|rev|rfkill|rm|rmdir|rmmod|sed|seq|setsid|sha1sum|shred|sleep|sort|split|stat|strings|su|swapoff|swapon|switch_root|sync|sysctl|tac|tail|taskset|tee|time|timeout|top|touch|true|truncate|tty|tunctl|ulimit|umount|uname|uniq|unix2dos|unlink|unshare|uptime|usleep|uudecode|uuencode|vconfig|vmstat|w|wc|which|who|whoami|xargs|xxd|yes|cd|for|while|do|done|break|if|then|else|fi|case|in|esac|exit)(\\b)(?! *\\=)"
        }
    }
    
    public override fun init() {
        super.init()
        addOffsetter("\\b(?:do|then|else)\\b")
        // ";;", which closes a case branch, also lowers the indent, and any trailing spaces are
        // taken into the match.
        addDeoffsetter("(?:\\b(?:done|fi|esac)\\b|;;) *")
        addOffsetter("\\{")
        addDeoffsetter("\\}")
    }
    
    @Action(icon=R.drawable.ic_play_arrow_black_24dp, title=R.string.run, showAsAction=Action.ShowAsAction.ALWAYS, shortcut='r', order=1)
    @Build (packages=["com.qamar.ide", "com.daltalin.ide", "com.qamar.editor.shellscript", "com.qamar.terminal"])
    private fun Run() {
        // A plain substring search over the whole text, so the shebang is accepted on any line.
        if(!text.contains("#!/system/bin/sh")) {
            toast(context, "In android use #!/system/bin/sh as the shebang")
        } else if(!isModified) {
            runScript()
        } else {
            // runScript runs the file behind the URI, not the buffer, so with unsaved edits the
            // user must confirm before it runs.
            ConfirmationDialog(context).apply {
                setMessage("File not saved!.\nAre you sure you want to continue.")
                setOnConfirmedListener {
                    runScript()
                }
                open()
            }
        }
    }
    
    // Makes the script executable and runs it in the console
    private fun runScript() {
        val script = uri.toFile(context)
        // The permission is set before the console is asked to run the path.
        script.setExecutable(true)
        val console = context.getService(Console::class.java)
        console.run("runscript", script.path)
    }
    
    @Setting(category="Editor.Shell script.Highlighting", type=SettingType.COLOR, defaultInt=-16777088)
    public fun Keywords(color: Int) {
        editorView.highlight(keywordPattern, color, true)
    }
    
    @Setting(category="Editor.Shell script.Highlighting", type=SettingType.COLOR, defaultInt=Color.BLUE)
    public fun Variables(color: Int) {
        // Matches "${...}" up to the first '}', or '$' plus word characters up to the end of the
        // word; in "$HOME/bin" only "$HOME" is highlighted.
        editorView.highlight("\\\$\\{.*?\\}|\\\$(\\w|\\d|_)+?\\b", color)
    }
    
    @Setting(category="Editor.Shell script.Highlighting", type=SettingType.COLOR, defaultInt=Color.GRAY)
    public fun Comment(color: Int) {
        // Only lines whose first non-space character is '#' match, so "echo hi # note" is not
        // highlighted.
        editorView.highlight("(?m)^\\s*#.*?(\n|\\z)", color)
    }
    
    @Setting(category="Editor.Shell script.Highlighting", type=SettingType.COLOR, defaultInt=-16744448)
    public fun Quotes(color: Int) {
        // An unescaped quote runs to the next unescaped quote on the same line; without one, the
        // rest of the line is highlighted. DoubleQuotes applies the same rule to '"'.
        editorView.highlight("(?<![^\\\\]\\\\)'([^\n]*?(?<![^\\\\]\\\\)'|(.*?(\n|\\z)))", color, true)
    }    
    
    @Setting(category="Editor.Shell script.Highlighting", type=SettingType.COLOR, defaultInt=-16744448)
    public fun DoubleQuotes(color: Int) {
        editorView.highlight("(?<![^\\\\]\\\\)\"([^\n]*?(?<![^\\\\]\\\\)\"|(.*?(\n|\\z)))", color, true)
    }
    
    @Setting(category="Editor.Shell script", defaultInt=4)
    public fun Indentation(value: Int) {
        indentation = value
    }
    
    @PossibleValues(strings=["Tabs", "Spaces"])
    @Setting(category="Editor.Shell script", defaultString="Spaces")
    public fun IndentationType(value: String) {
        indentationType = value
    }
    
}
