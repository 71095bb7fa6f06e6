package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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

/** 发现 → 查维保记录 → 查询记录: the book's tab tapped, its maintain records' 查询人 opens the person picker (选择查询人). */
@RunWith(RobolectricTestRunner::class)
class MaintainRecordPersonTest {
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

    @Test
    fun theQueryPersonOpensThePersonPicker() {
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.closeBookPrompts()
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        app.waitFor("查维保记录")
        app.tap("查维保记录")
        app.waitFor("查询记录")
        app.waitOutTheRouter()
        app.tap("查询记录")
        // The records open on 个人查询 with a tab for each of the user's books: the user taps the book's tab.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("个人查询")) and hasAnyDescendant(hasText("二手车行")))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasText("二手车行") and hasClickAction()).performClick()
        app.waitFor("查询人")
        app.waitOutTheRouter()
        app.tap("查询人")
        app.waitFor("选择查询人")
    }
}

private const val PHONE = "13800005705"
