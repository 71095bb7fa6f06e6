package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 先点赞后抽奖 and 抽奖活动 (直接抽奖) on the shop tab's 店铺活动: the tab opens with no 网络异常, the prizes named and 仅保存
 * tapped are answered once with 保存成功, and 活动记录 lists the one wheel saved.
 */
@RunWith(RobolectricTestRunner::class)
class PrizeLikeSaveTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        Uni.hideToast()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun theNamedPrizesAreSavedOnceAndListedInTheRecords() = saveAndList("先点赞后抽奖", "设置点赞达标数", 2)

    @Test
    fun theDirectWheelIsSavedOnceAndListedInTheRecords() = saveAndList("抽奖活动", "设置奖品名称", 1, "直接抽奖")

    private fun saveAndList(tab: String, ready: String, rows: Int, row: String = tab) {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "老店"))
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        start.waitFor("店铺活动")
        start.tap("店铺活动")
        start.waitFor("先点赞后抽奖")
        start.tap(tab)
        start.waitFor(ready)
        val unnamed = hasSetTextAction() and (hasText("设置奖品名称") or hasAnyDescendant(hasText("设置奖品名称")))
        // Until the tab has read its shop, 仅保存 only says the shop is not loaded yet; 抽奖活动's first read of its wheel
        // takes back names typed before it, so they are typed again where the rows ask for them.
        compose.waitUntil(20_000) {
            val prompt = Uni.promptState.value
            if (prompt.loading == null && prompt.toast?.title != "保存成功") {
                repeat(compose.onAllNodes(unnamed).fetchSemanticsNodes().size) { compose.onAllNodes(unnamed)[0].performTextInput("奖品$it") }
                start.tap("仅保存")
            }
            Uni.promptState.value.toast?.title == "保存成功"
        }
        // 活动记录 tapped at once, while the page waits its second before going back: the tab's save, cut short there,
        // is no 网络异常.
        start.tap("活动记录")
        start.waitFor("没有更多了", substring = true)
        assertNull(Uni.promptState.value.modal)
        // The one wheel's row (and the tab's title where it reads the same).
        assertEquals(rows, compose.onAllNodes(hasText(row)).fetchSemanticsNodes().size)
    }
}

private const val PHONE = "13800005706"
