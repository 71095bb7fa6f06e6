package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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

/** The 发现 tab's 车贷计算器: a down payment the user typed stays when the annual rate is filled in after it. */
@RunWith(RobolectricTestRunner::class)
class CarLoanDownPaymentTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        // The page keeps its last inputs for the next opening (a single entry): an earlier run's go, as on a new install.
        CarLoanStateCache.save("", CarLoanUiState())
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun aTypedDownPaymentStaysWhenTheRateIsEntered() {
        start.openMainPage(PHONE)
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("车贷计算器")
        compose.onAllNodes(hasText("车贷计算器"))[0].performScrollTo().performClick()
        start.waitFor("购车价格")
        val fields = compose.onAllNodes(hasSetTextAction())
        // 购车价格, 首付金额 and 年利率, top to bottom.
        fields[0].performTextInput("100000")
        compose.waitUntil(20_000) { fieldText(1) == "30000.00" }
        fields[1].performTextReplacement("25500")
        compose.waitUntil(20_000) { start.shown("26%") }
        fields[2].performTextInput("5")
        compose.waitUntil(20_000) { fieldText(2) == "5" }
        compose.waitForIdle()
        assertEquals("25500", fieldText(1))
    }

    private fun fieldText(index: Int): String =
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()[index].config
            .getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
}

private const val PHONE = "13800003141"
