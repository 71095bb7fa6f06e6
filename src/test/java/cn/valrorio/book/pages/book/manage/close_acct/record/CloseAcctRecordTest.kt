package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutDayEnd
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/**
 * A close made on 新建封账 (from 账本管理's 封账) is listed on 封账记录 as soon as its page goes back, with its title and its
 * range, as the list reads a close.
 */
@RunWith(RobolectricTestRunner::class)
class CloseAcctRecordTest {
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

    @Test
    fun aSavedCloseIsListedAtOnce() {
        // The date picker opens on today, which the row shows.
        waitOutDayEnd()
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.closeBookPrompts()
        start.tap("二手车行›")
        start.waitFor("管理")
        start.tap("管理")
        start.waitFor("封账")
        start.tap("封账")
        start.waitFor("新建封账")
        start.tap("新建封账")
        start.waitFor("确定封账")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("年末封账")
        // 日常记账's start date; the picker's top buttons are unlabelled here (its first two buttons that take no text), its
        // confirm the right one.
        start.tap("请选择")
        val topButtons = hasText("") and hasClickAction() and !hasSetTextAction()
        compose.waitUntil(20_000) { compose.onAllNodes(topButtons).fetchSemanticsNodes().size >= 2 }
        compose.onAllNodes(topButtons)[1].performClick()
        val today = LocalDate.now().toString()
        start.waitFor(today)
        start.tap("确定封账")
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(30_000) { !start.shown("确定封账") && start.shown("年末封账") }
        start.waitFor("日常记账 | 收支日期 $today - $today")
    }
}

private const val PHONE = "13800005802"
