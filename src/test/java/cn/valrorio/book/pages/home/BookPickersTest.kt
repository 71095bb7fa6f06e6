package cn.valrorio.book.pages.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The pickers the book page asks the main page to draw: the daily list's date type, picked on the label picker, and its
 * date range, picked on the range picker.
 */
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

    @Test
    fun theRecentThreeMonthsRangeStartsOnTheFirstOfThreeMonths() {
        waitOutMonthEnd()
        start.openMainPage(PHONE_RANGE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.closeBookPrompts()
        start.waitFor("日常记账")
        start.tap("日常记账")
        start.waitFor("收支日期")
        // The daily list's start date opens the range picker; its quick ranges are the unlabelled buttons in the column below
        // and left of the picker's own start date, the fifth of them 近三月: this month and the two before it.
        val date = SemanticsMatcher("a date") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it.text) } }
        compose.onAllNodes(date and hasClickAction())[0].performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(date and hasClickAction()).fetchSemanticsNodes().size >= 4 }
        val field = compose.onAllNodes(date and hasClickAction()).fetchSemanticsNodes()[2].boundsInRoot
        val unlabelled = SemanticsMatcher("unlabelled") { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("") }
        val quick = compose.onAllNodes(unlabelled and hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > field.bottom && it.boundsInRoot.right <= field.left }.sortedBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("近三月") { it.id == quick[4].id }).performClick()
        start.waitFor(LocalDate.now().withDayOfMonth(1).minusMonths(2).toString())
    }
}

private const val PHONE = "13800000059"
private const val PHONE_RANGE = "13800001959"
