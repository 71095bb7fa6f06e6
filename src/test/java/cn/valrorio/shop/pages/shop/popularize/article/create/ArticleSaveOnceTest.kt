/*
 * Runs the whole app through LauncherStart with an empty compose rule, because the launched
 * activity supplies the content. openEditor signs in with a phone, seeds a shop and a shop notice
 * routed to the article page for that user, then walks from the 消息 tab to the editor and fills in
 * the title and text. Each test taps 保存 a second time at a different moment. It then counts how
 * often the title appears in the server's articles for that user and shop.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 消息 → a shop notice that opens 软文推广 → 写文章: an article saved is added once, however often 保存 is tapped. */
@RunWith(RobolectricTestRunner::class)
class ArticleSaveOnceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * userId and storeId are filled inside openMainPage's callback and reused by articles.
     */
    private lateinit var start: LauncherStart
    private var userId = 0L
    private var storeId = 0L

    @Before
    fun setUp() {
        // A result with cancel set to true closes any modal that an earlier test left open.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    // The editor, opened from the notice, with a title and a text typed.
    private fun openEditor(phone: String) {
        start.openMainPage(phone) { id ->
            userId = id
            val http = getHttpManager()
            val shop = http.post<Map<String, Any?>>("stores/add", mapOf("userId" to id, "storeName" to "城东车行"))
            storeId = (shop["data"] as JSONObject).getLong("storeId")
            // The notice's route and storeId are what lead a tap on it to this shop's article
            // page.
            http.post<Map<String, Any?>>("v2/msg/add", mapOf("userId" to id, "type" to "微店", "title" to "微店消息",
                "content" to "写一篇软文推广店铺", "route" to "pages/shop/popularize/article/article/article", "storeId" to storeId,
                "date" to "2026-01-02 10:00:00", "count" to 0))
        }
        // The node must match both the content description and the click action, so only the
        // clickable 消息 tab is tapped.
        compose.onNode(hasContentDescription("消息") and hasClickAction()).performClick()
        start.waitFor("写一篇软文推广店铺")
        start.tap("写一篇软文推广店铺")
        start.waitFor("写一篇软文推广店铺>>")
        start.tap("写一篇软文推广店铺>>")
        start.waitFor("写文章")
        // Called after 写文章 appears and before it is tapped.
        start.waitOutTheRouter()
        start.tap("写文章")
        start.waitFor("输入标题")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("新车到店")
        fields[1].performTextInput("欢迎看车")
    }

    private fun articles(): Int = runBlocking {
        val saved = getHttpManager().post<Map<String, Any?>>("stores/get/articles", mapOf("userId" to userId, "storeId" to storeId))
        // Counts matches of the title in the reply's text; the test expects exactly 1, so a second
        // saved copy fails it.
        Regex("新车到店").findAll(saved["data"].toString()).count()
    }

    @Test
    fun saveTappedAgainBeforeThePageClosesAddsNoSecondArticle() {
        openEditor(PHONE)
        start.tap("保存")
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "保存成功" }
        // The page stays 800 ms for the toast: a second tap there.
        start.tap("保存")
        // 软文推广 shows once the editor has closed back to the list.
        start.waitFor("软文推广")
        compose.waitUntil(20_000) { !start.shown("输入标题") }
        assertEquals(1, articles())
    }

    @Test
    fun saveTappedAfterTheLeavePromptsSaveAddsNoSecondArticle() {
        openEditor(PHONE)
        // Leaving with unsaved text brings up the save prompt that is waited on below.
        Espresso.pressBack()
        start.waitFor("需要保存此次修改吗？")
        // The prompt's 保存 (the nav bar's comes first).
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "保存成功" }
        // This is the editor's own 保存, tapped while the editor is still closing after the prompt's
        // save.
        start.tap("保存")
        compose.waitUntil(20_000) { !start.shown("输入标题") }
        assertEquals(1, articles())
    }
}

private const val PHONE = "13800008701"
