/*
 * Drives the whole app through LauncherStart with an empty Compose rule. Each test opens the main
 * page, switches to the 发现 tab, opens 普通计算器, taps keys and reads the "calc-formula" value in
 * StorageUtil, where the result is stored after "=". Two tests put a formula into storage before
 * opening the page, so the page starts from it.
 */
package cn.valrorio.discover.pages.discover.calculator

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 发现 tab's 普通计算器: a second number keeps its decimal point (the formula split at the operator keys). */
@RunWith(RobolectricTestRunner::class)
class CalculatorDecimalTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Created in setUp after the prompt reset and closed in tearDown.
     */
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        // Any modal left open is finished as cancelled, so it cannot cover the keys.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun onePointFivePlusTwoPointFiveIsFour() {
        start.openMainPage(PHONE)
        // Matching on both the description and a click action picks the tab's clickable node.
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("普通计算器")
        compose.onAllNodes(hasText("普通计算器"))[0].performScrollTo().performClick()
        // The "=" key appearing shows that the calculator page is open.
        start.waitFor("=")
        // Each tap is followed by waiting for idle, so every key is handled before the next one.
        listOf("1", ".", "5", "+", "2", ".", "5", "=").forEach { key ->
            start.tap(key)
            compose.waitForIdle()
        }
        // 1.5 + 2.5 is stored as "4", not "4.0".
        compose.waitUntil(20_000) { StorageUtil.getInstance().getSync("calc-formula", "") == "4" }
        // The display shows the whole equation along with its result.
        start.waitFor("1.5+2.5=4", substring = true)
        assertEquals("4", StorageUtil.getInstance().getSync("calc-formula", ""))
    }

    // The × key carries no value on this keyboard: a product comes from the formula the page kept, as after a restart.
    @Test
    fun tenMillionTimesTwoIsTwentyMillion() {
        start.openMainPage(PHONE)
        // The formula is stored before the calculator is opened, so the page starts from it.
        StorageUtil.getInstance().put("calc-formula", "10000000×2")
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("普通计算器")
        compose.onAllNodes(hasText("普通计算器"))[0].performScrollTo().performClick()
        // "×2" on screen shows the stored formula was loaded before "=" is tapped.
        start.waitFor("×2", substring = true)
        start.tap("=")
        compose.waitUntil(20_000) { StorageUtil.getInstance().getSync("calc-formula", "") != "10000000×2" }
        // 10000000 × 2 is written out in full as "20000000".
        assertEquals("20000000", StorageUtil.getInstance().getSync("calc-formula", ""))
    }

    // The number after × takes its own decimal point; the first number's point is no reason to refuse it.
    @Test
    fun onePointFiveTimesTwoPointFiveIsThreePointSevenFive() {
        start.openMainPage(PHONE)
        StorageUtil.getInstance().put("calc-formula", "1.5×2")
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("普通计算器")
        compose.onAllNodes(hasText("普通计算器"))[0].performScrollTo().performClick()
        start.waitFor("1.5×2", substring = true)
        // Appending ".5" turns the loaded 1.5×2 into 1.5×2.5, which gives 3.75.
        listOf(".", "5", "=").forEach { key ->
            start.tap(key)
            compose.waitForIdle()
        }
        // The × vanishes once the formula has been evaluated and replaced by its result.
        compose.waitUntil(20_000) { !(StorageUtil.getInstance().getSync("calc-formula", "") as String).contains("×") }
        assertEquals("3.75", StorageUtil.getInstance().getSync("calc-formula", ""))
    }
}

/**
 * The phone number passed to openMainPage in each test.
 */
private const val PHONE = "13800003101"
