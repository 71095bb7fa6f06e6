package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 违章查询 from the 发现 tab (on in the app's config): the query asks for the plate, then for the VIN or engine number,
 * then for the points a query costs, which a new user has not got.
 */
@RunWith(RobolectricTestRunner::class)
class BreakRulesQueryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    /** 立即查询 tapped; its toast is [message]. */
    private fun query(message: String) {
        Uni.hideToast()
        compose.onAllNodes(hasText("立即查询", substring = true))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == message }
    }

    @Test
    fun theQueryChecksThePlateTheVinAndThePoints() {
        start.openMainPage(PHONE)
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("违章查询")
        compose.onAllNodes(hasText("违章查询"))[0].performScrollTo().performClick()
        start.waitFor("立即查询", substring = true)
        query("请输入车牌号")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("京")
        query("请输入完整车牌号")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("A12345")
        query("请输入车架号或发动机号")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("LSVAU2180N2123456")
        query("积分不足，无法查询")
    }
}

private const val PHONE = "13800005707"
