package cn.valrorio.book.pages.book.tips

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/**
 * The tips page (the cars due for a reminder), opened from its caller as a book's creator opens it: 我的 → 管理企业 → the
 * book's 车辆年检保险到期等提醒权限 → 查看提醒车辆.
 */
@RunWith(RobolectricTestRunner::class)
class TipsPageTest {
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
    fun tearDown() {
        start.close()
    }

    /** The book page's reminders open over it once it has loaded (售卖提醒, then 今日提醒); the user closes them. */
    private fun closeReminders() {
        start.waitFor("售卖提醒")
        start.tap("不调价")
        start.waitFor("今日提醒")
        start.tap("知道了")
        compose.waitUntil(20_000) { !start.shown("今日提醒") }
    }

    @Test
    fun theTipSettingOpensTheTipsPage() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        closeReminders()
        compose.onAllNodes(hasContentDescription("我的"))[0].performClick()
        start.waitFor("管理企业")
        start.node("管理企业").performScrollTo().performClick()
        start.waitFor("车辆年检保险到期等提醒权限")
        start.node("车辆年检保险到期等提醒权限").performScrollTo()
        compose.waitForIdle()
        start.tap("车辆年检保险到期等提醒权限")
        start.waitFor("查看提醒车辆")
        // The page loads its members under a loading mask that takes the taps; the user waits for the list.
        start.waitFor("接收售卖周期快到期的车辆提醒")
        compose.waitUntil(20_000) { !start.shown("加载中...") }
        start.tap("查看提醒车辆")
        start.waitFor("售卖周期快到")
    }

    private companion object {
        const val PHONE = "13800000034"
    }
}
