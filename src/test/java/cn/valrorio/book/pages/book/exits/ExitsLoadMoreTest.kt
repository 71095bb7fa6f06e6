/*
 * Drives the app through LauncherStart, from sign-in to the page, for a book whose data is posted
 * through getHttpManager in openMainPage's seed lambda. That lambda receives the signed-in user's
 * id. Each test gets a fresh LauncherStart after any leftover modal and loading are cleared, and
 * it is closed afterwards.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 更多's 退库车辆 with 21 cars (a page is 20): a search typed but not submitted, the list scrolled to its end; the next
 * page is the listed one's, so the 21st car follows the 20.
 */
@RunWith(RobolectricTestRunner::class)
class ExitsLoadMoreTest {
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
    fun anUnsubmittedSearchDoesNotPageTheList() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject).getLong("bookId")
            // 21 is one more than a page of 20, so the last car can only appear after the list
            // loads its second page.
            repeat(21) {
                http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                    "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存"))
            }
        }
        start.closeBookPrompts()
        start.tap("更多")
        start.waitFor("退库车辆")
        compose.onAllNodes(hasText("退库车辆")).onLast().performClick()
        start.waitFor("共21辆", substring = true)
        // onLast takes the last text field on screen. The text is typed into it and never
        // submitted.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("奥迪")
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // Index 20 is the 21st row, which lies past the first page of 20.
        list.performScrollToIndex(20)
        start.waitFor("-- 没有更多了 --")
        // 20 cars, the 21st, the end line and the list's last row.
        assertTrue(runCatching { list.performScrollToIndex(22) }.isSuccess)
    }
}

/**
 * The phone number this file's test signs in with through openMainPage.
 */
private const val PHONE = "13800005932"
