package cn.valrorio.valrorio.pages

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tapped tab's page hears its event (msg.onTab ...): the message list reloads when its tab is tapped. */
@RunWith(RobolectricTestRunner::class)
class MainPageTabEventTest {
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

    /** A notice the server holds for the user, already read elsewhere (count 0: no unread poll reloads the list for it). */
    private suspend fun notice(userId: Long, content: String, date: String) {
        getHttpManager().post<Map<String, Any?>>("v2/msg/add",
            mapOf("userId" to userId, "type" to "客户", "title" to "客户消息", "content" to content, "date" to date, "count" to 0))
    }

    @Test
    fun aMessageThatCameWhileOnTheMessageTabShowsWhenTheTabIsTapped() {
        start.openMainPage(PHONE) { userId -> notice(userId, "张先生询问底价", "2026-01-02 10:00:00") }
        val messageTab = compose.onNode(hasContentDescription("消息") and hasClickAction())
        messageTab.performClick()
        start.waitFor("张先生询问底价")
        runBlocking { notice(start.userId, "李女士预约看车", "2026-01-03 10:00:00") }
        // Tapped again, the tab's page hears msg.onTab and loads its list anew.
        messageTab.performClick()
        start.waitFor("李女士预约看车")
    }
}

private const val PHONE = "13800003128"
