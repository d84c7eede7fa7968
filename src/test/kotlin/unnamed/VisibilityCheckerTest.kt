/*
 * Checks which annotated classes VisibilityChecker enables in the test application.
 */
package unnamed

import com.daltalin.utils.Build
import com.daltalin.utils.BuildNot
import com.daltalin.utils.Debug
import com.daltalin.utils.Disabled
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VisibilityCheckerTest {

    @Build class AnyBuild
    @Build("com.qamar.ide", "com.qamar.terminal") class ThisBuild
    @Build("com.qamar.ide") class OtherBuild
    @BuildNot("com.qamar.terminal") class NotThisBuild
    @Build("com.qamar.terminal") @Disabled class DisabledBuild
    @Debug class DebugOnly
    @Debug(false) class ReleaseOnly

    @Test
    fun classesAreEnabledByTheirBuildLists() {
        val context = RuntimeEnvironment.getApplication()
        val enabled = listOf(AnyBuild::class, ThisBuild::class, OtherBuild::class, NotThisBuild::class,
                DisabledBuild::class, DebugOnly::class, ReleaseOnly::class)
                .map { VisibilityChecker.isEnabled(context, it.java) }
        // The expected values treat com.qamar.terminal as the running build. A class with no list,
        // or one naming it, is enabled, while BuildNot naming it or Disabled turns a class off. A
        // test run counts as not debug, so Debug() is false and Debug(false) is true.
        assertEquals(listOf(true, true, false, false, false, false, true), enabled)
    }
}
