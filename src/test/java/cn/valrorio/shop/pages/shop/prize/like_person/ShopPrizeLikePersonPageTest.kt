package cn.valrorio.shop.pages.shop.prize.like_person

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.prize.prize.PrizePageTabCache
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 先点赞后抽奖's 设置抽奖人 (点赞人): while a phone is unfinished, 确定 keeps the page open and hands nothing back. */
@RunWith(RobolectricTestRunner::class)
class ShopPrizeLikePersonPageTest {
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
    fun tearDown() {
        start.close()
        // The prize page opens again on the tab last shown (kept for the process): the next class finds its first tab.
        PrizePageTabCache.set(0)
        // A phone list handed back and never taken (the fault) would wait for the next 先点赞后抽奖 form.
        EventUtil.consumeSticky("prize.like.personPhone.select")
    }

    // While one of the phones is not a phone number, 确定 says so, the page stays open and the form keeps its phones.
    @Test
    fun anUnfinishedPhoneIsNotHandedBackAndKeepsThePageOpen() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val shop = http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            val storeId = (shop["data"] as JSONObject).getLong("storeId")
            // The shop's 先点赞后抽奖 wheel, its draw open to one customer's phone.
            http.post<Map<String, Any?>>("v2/prize/add/wheel", mapOf("userId" to userId, "shopId" to storeId, "num" to "CJ0032",
                "prizeType" to 2, "status" to 1, "personType" to 2, "likeCount" to "1",
                "phoneList" to listOf(mapOf("phone" to CUSTOMER, "name" to ""))))
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        start.waitFor("店铺活动")
        start.tap("店铺活动")
        start.waitFor("先点赞后抽奖")
        start.tap("先点赞后抽奖")
        start.waitFor("设置点赞达标数")
        start.waitFor("已指定1人")
        start.waitOutTheRouter()
        start.tap("设置抽奖人登录手机号")
        // 设置抽奖人, loaded with the form's phone; a second row added and 139 typed into it.
        start.waitFor("添加手机号")
        start.waitFor(CUSTOMER)
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.id }
        start.tap("添加手机号")
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().any { it.id !in fields } }
        val added = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indexOfFirst { it.id !in fields }
        compose.onAllNodes(hasSetTextAction())[added].performTextInput("139")
        start.waitFor("139")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast != null }
        assertEquals("请填写正确的手机号", Uni.promptState.value.toast?.title)
        // The page stays open, its rows as typed.
        compose.waitForIdle()
        assertTrue(start.shown("设置抽奖人") && start.shown("添加手机号") && start.shown("139"))
        // Back on the form (a user's back), it still counts the one phone it had: no unfinished list came back.
        start.waitOutTheRouter()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("添加手机号") }
        start.waitFor("设置点赞达标数")
        start.waitFor("已指定", substring = true)
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.waitForIdle()
        assertEquals(listOf("已指定1人"), listOf("已指定1人", "已指定2人").filter { start.shown(it) })
    }
}

private const val PHONE = "13800005722"
private const val CUSTOMER = "13812340001"
