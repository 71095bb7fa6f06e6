package cn.valrorio.msg.pages.msg.message

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 消息 → 系统消息 → a system notice whose content came as JSON text: its alert (系统通知) shows the text inside. */
@RunWith(RobolectricTestRunner::class)
class SystemNoticeAlertTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    // The alert is left open: it goes, as the next class would find no modal on a new install.
    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        start.close()
    }

    @Test
    fun aNoticeWhoseContentIsJsonTextShowsItsText() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("v2/msg/add", mapOf("userId" to userId, "type" to "系统",
                "content" to """{"content":"系统将于今晚维护"}""", "messageType" to "SysNotice", "date" to "2026-01-02 10:00:00", "count" to 0))
        }
        compose.onNode(hasContentDescription("消息") and hasClickAction()).performClick()
        start.waitFor("今晚维护", substring = true)
        compose.onAllNodes(hasText("今晚维护", substring = true))[0].performClick()
        // The notice's row on the message page (the message list stays beneath it).
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("今晚维护", substring = true)).fetchSemanticsNodes().size > 1 }
        start.waitOutTheRouter()
        compose.onAllNodes(hasText("今晚维护", substring = true)).onLast().performClick()
        // The alert (系统通知) shows the text inside the JSON.
        start.waitFor("系统将于今晚维护")
    }
}

private const val PHONE = "13800008701"
