package cn.valrorio.discover.pages.discover.notepad.add

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.robolectric.RobolectricTestRunner

/** A note opened from the book's 笔记本 is shared as a link that lasts as long as the user's last share. */
@RunWith(RobolectricTestRunner::class)
class NotepadAddShareTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val start = LauncherStart(compose)

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun aNoteIsSharedWithTheLastExpiry() {
        start.openMainPage { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            http.post<Map<String, Any?>>("accountBook/add/notepad", mapOf("userId" to userId, "bookId" to bookId, "name" to "收车清单", "content" to "三台", "date" to "2026-12-01"))
            // The user shared a note before, for 7 days.
            http.post<Map<String, Any?>>("accountBook/share/notepad", mapOf("userId" to userId, "bookId" to bookId, "name" to "旧笔记", "shareExpiresTime" to "7天"))
        }
        start.waitFor("二手车行", substring = true)
        // The book's menus beyond its first four are under 更多.
        // The book's reminders come up over the page once it has loaded (over the 更多 menu too): closed first.
        start.closeBookPrompts()
        start.waitFor("更多")
        start.tap("更多")
        start.waitFor("笔记本")
        start.tap("笔记本")
        start.waitFor("收车清单")
        // The book's reminders (售卖提醒, 今日提醒) may come up over the list at any time; each is put off and the note
        // tapped again.
        repeat(4) {
            if (start.shown("分享")) return@repeat
            if (start.shown("不调价")) start.tap("不调价")
            if (start.shown("知道了")) start.tap("知道了")
            if (start.shown("收车清单")) start.tap("收车清单")
            runCatching { compose.waitUntil(10_000) { start.shown("分享") || start.shown("不调价") || start.shown("知道了") } }
        }
        start.waitFor("分享")
        repeat(4) {
            if (start.shown("微信好友")) return@repeat
            if (start.shown("不调价")) start.tap("不调价")
            if (start.shown("知道了")) start.tap("知道了")
            start.tap("分享")
            runCatching { compose.waitUntil(10_000) { start.shown("微信好友") || start.shown("不调价") || start.shown("知道了") } }
        }
        start.waitFor("微信好友")
        start.waitFor("复制链接")
        // The note's link was made for the expiry of the user's last share.
        val shared = runBlocking { getHttpManager().post<Map<String, Any?>>("accountBook/get/share/notepads", mapOf("name" to "收车清单")) }
        assertEquals("7天", firstRecord(shared["data"]).optString("shareExpiresTime"))
    }
}

private fun firstRecord(data: Any?): JSONObject = when (data) {
    is JSONArray -> data.getJSONObject(0)
    is JSONObject -> (data.optJSONArray("list") ?: data.optJSONArray("records") ?: JSONArray().put(data)).getJSONObject(0)
    else -> JSONObject()
}
