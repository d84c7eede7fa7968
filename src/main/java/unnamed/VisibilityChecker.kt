/*
 * Decides from its annotations whether a class or method is active for the running app. Disabled
 * always hides it, Build lists the packages it requires, BuildNot lists excluded packages, and
 * Debug must equal the app's BuildConfig.DEBUG flag. Every annotation that is present must pass.
 */
package unnamed

import android.content.Context
import com.daltalin.utils.Build
import com.daltalin.utils.BuildNot
import com.daltalin.utils.Debug
import com.daltalin.utils.Disabled
import java.lang.reflect.AnnotatedElement

object VisibilityChecker {

fun isEnabledFor(context: Context, obj: Any): Boolean {
    return isEnabled(context, obj.javaClass)
}

fun isEnabled(context: Context, element: AnnotatedElement): Boolean {
    element.getAnnotation(Disabled::class.java)?.let { return false }
    val buildAnnot = element.getAnnotation(Build::class.java)
    val buildNotAnnot = element.getAnnotation(BuildNot::class.java)
    val debuggableAnnot = element.getAnnotation(Debug::class.java)
    val packageName = context.applicationInfo.packageName
    // Read reflectively from packageName.BuildConfig; a missing class or field counts as not
    // debuggable.
    val debuggable = kotlin.runCatching {
        val cls = Class.forName("$packageName.BuildConfig")
        cls.getField("DEBUG").getBoolean(null)
    }.getOrDefault(false)
    val buildMatches = matchesAny(packageName, buildAnnot?.packages)
    val buildNotMatches = !(buildNotAnnot != null && buildNotAnnot.packages.contains(packageName))
    val debuggableMatches = !(debuggableAnnot != null && debuggable != debuggableAnnot.value)
    return buildMatches && buildNotMatches && debuggableMatches
}

// A missing or empty list matches everything
private fun matchesAny(value: Any, values: Array<out Any?>?): Boolean {
    if(values.isNullOrEmpty()) {
        return true
    }
    // Compares with equals, so the package name must match an entry exactly.
    values.forEach { if(value==it) return true }
    return false
}
}
