package cn.valrorio.discover.pages.discover.report_records

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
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
 * 查询记录 left with the system back after one of its child pages (the battery records' 查询人) is left: the next
 * 查询记录, 查维保记录's, shows the maintain records, whose 查询人 opens 选择查询人.
 */
@RunWith(RobolectricTestRunner::class)
class ReportRecordsBackTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    /** The router drops a navigation within 500 ms of the one before. */

    /** From 查询记录 (opening on 个人查询), the book's page swiped to and its 查询人 tapped. */
    private fun queryPersonOfTheBook() {
        app.waitFor("二手车行")
        compose.waitUntil(20_000) {
            if (!app.shown("查询人")) compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("模糊搜索"))).onLast().performTouchInput { swipeLeft() }
            app.shown("查询人")
        }
        app.waitOutTheRouter()
        app.tap("查询人")
    }

    @Test
    fun theNextRecordsOpenOnTheirOwnType() {
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.closeBookPrompts()
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        app.waitFor("新能源车电池报告")
        compose.onAllNodes(hasText("新能源车电池报告"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { app.shown("新能源车电池报告查询") }
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("查询记录")).onLast().performClick()
        queryPersonOfTheBook()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("新能源车电池报告查询")).fetchSemanticsNodes().size == 2 }
        // Back from the second report, from 查询记录 and from the first report, with the system back.
        repeat(3) { app.waitOutTheRouter(); Espresso.pressBack() }
        compose.waitUntil(20_000) { !app.shown("新能源车电池报告查询") }
        app.waitOutTheRouter()
        app.tap("查维保记录")
        app.waitFor("查询记录")
        app.waitOutTheRouter()
        app.tap("查询记录")
        queryPersonOfTheBook()
        app.waitFor("选择查询人")
    }
}

private const val PHONE = "13800005747"
