/*
 * Composes Calculator on its own and taps the keys for 12 + 3. It then checks that 15 appears on
 * screen and is stored under "calc-formula".
 */
package cn.valrorio.discover.pages.discover.calculator.components

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalculatorTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        // Creates the StorageUtil instance with the application; the test later reads it through
        // getInstance() with no arguments.
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun keysBuildAFormulaAndEqualsGivesTheResult() {
        compose.setContent { Calculator() }
        // Each key is found by its label and tapped, with the test waiting for idle between taps.
        listOf("1", "2", "+", "3", "=").forEach { key ->
            compose.onNodeWithText(key).performClick()
            compose.waitForIdle()
        }
        // Polls for up to 20 s for a "15" node, since the result may arrive after the taps have
        // gone idle.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("15")).fetchSemanticsNodes().isNotEmpty() }
        // After "=", the stored formula holds only the result.
        assertEquals("15", StorageUtil.getInstance().getSync("calc-formula", ""))
    }
}
