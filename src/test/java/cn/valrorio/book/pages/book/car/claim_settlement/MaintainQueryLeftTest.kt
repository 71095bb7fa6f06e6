/*
 * Runs the whole app through LauncherStart for the user signed in with PHONE, whose setup creates
 * a book and keeps its id. The flow goes from the 发现 tab to the query page, which shows 0 queries
 * left. There the test types a VIN and taps the query; the refusal 查询次数不足 offers 去购买, which opens
 * the package page. The test then asks carMaintain/get/bookPkg about the book and checks that its
 * count is 0.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/** 发现 → 查出险记录 with no query left: the server's check refuses, and the page's 去购买 opens the package page. */
@RunWith(RobolectricTestRunner::class)
class MaintainQueryLeftTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private var bookId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun withNoQueryLeftTheQueryLeadsToBuying() {
        start.openMainPage(PHONE) { userId ->
            val book = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            // bookId is set inside the setup callback and read after the flow by the package
            // query.
            bookId = (book["data"] as JSONObject).getLong("bookId")
        }
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("查出险记录")
        start.tap("查出险记录")
        start.waitFor("查询（剩余0次）")
        // The VIN goes into the first node on screen that accepts text input.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("LSVAA4182E2000001")
        start.tap("查询（剩余0次）")
        start.waitFor("查询次数不足，请先购买")
        start.tap("去购买")
        start.waitFor("出险理赔查询包")
        val pkg = runBlocking {
            // Uses start.userId, the user the launcher signed in, rather than a fixed id.
            getHttpManager().post<Map<String, Any?>>("carMaintain/get/bookPkg", mapOf("userId" to start.userId, "bookId" to bookId))["data"] as JSONObject
        }
        assertEquals(0, pkg.getInt("count"))
    }
}

private const val PHONE = "13800003104"
