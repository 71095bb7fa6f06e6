package cn.valrorio.book.pages.home

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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

/** The pickers the book page asks the main page to draw: the daily list's date type, picked on the label picker. */
@RunWith(RobolectricTestRunner::class)
class BookPickersTest {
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

    @Test
    fun theDateTypePickedOnTheLabelPickerShowsOnTheDailyFilter() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        // The book page's reminders open over it once it has loaded; the user closes them.
        start.waitFor("售卖提醒")
        start.tap("不调价")
        start.waitFor("今日提醒")
        start.tap("知道了")
        compose.waitUntil(20_000) { !start.shown("今日提醒") }
        // 日常记账: the daily list, whose filter opens the label picker on its date type.
        start.waitFor("日常记账")
        start.tap("日常记账")
        start.waitFor("收支日期")
        start.tap("收支日期")
        start.waitFor("创建日期")
        start.tap("创建日期")
        start.tap("确定")
        compose.waitUntil(20_000) { start.shown("创建日期") && !start.shown("收支日期") }
    }
}

private const val PHONE = "13800000059"
