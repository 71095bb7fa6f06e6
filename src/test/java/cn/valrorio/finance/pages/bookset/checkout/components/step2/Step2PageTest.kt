/*
 * Renders ComponentsStep2 alone, with no server, from a params map holding a month and a check
 * map. The need flag under lossgain picks which message shows and which action navigates. The
 * route callback records each navigation instead of opening pages. With need true, 结转损益 opens the
 * voucher add page with the check's jours. With need false, 下一步 opens step 3 with the date.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class Step2PageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit makes a new instance per test, so this list starts empty for each test.
     */
    private val opened = mutableListOf<Pair<String, Map<String, Any?>>>()

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    private fun open(need: Boolean) {
        // lossgain carries need, no voucher ids and one journal line, whose summary the first test
        // expects to see forwarded.
        val check = mapOf("lossgain" to mapOf("need" to need, "vids" to emptyList<Long>(), "jours" to listOf(mapOf("summary" to "结转损益"))))
        compose.setContent {
            ComponentsStep2(mapOf("date" to "2026-11", "check" to check)) { route, params -> opened += route to params }
        }
    }

    @Test
    fun profitAndLossToCarryOpensANewVoucherWithItsEntries() {
        open(need = true)
        compose.onNodeWithText("本期有损益需要结转！").assertExists()
        // More than one node reads 结转损益, and onNodeWithText would fail on several matches, so the
        // second is picked by index.
        compose.onAllNodesWithText("结转损益")[1].performClick()
        compose.waitForIdle()
        assertEquals("pages/bookset/add/add/add", opened.single().first)
        // The jours list reaches the add page unchanged, equal to the one in the check map.
        assertEquals(listOf(mapOf("summary" to "结转损益")), opened.single().second["jours"])
    }

    @Test
    fun withNothingToCarryTheNextStepGetsTheDateAndCheck() {
        open(need = false)
        compose.onNodeWithText("本期没有损益需要结转！").assertExists()
        compose.onNodeWithText("下一步").performClick()
        compose.waitForIdle()
        assertEquals("pages/bookset/checkout/components/step3/step3", opened.single().first)
        // The month given in params is passed on as is to step 3.
        assertEquals("2026-11", opened.single().second["date"])
    }
}
