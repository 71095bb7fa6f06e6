/*
 * Checks that paging the 合同 list on the book page keeps the last submitted search, even when the
 * search box has changed since. The seed block creates a book and 22 contracts at step 7. The test
 * types 奔驰 without submitting it and scrolls deep enough to load more. It then requires both the
 * first and the last contract to be reachable in the list.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 合同 on the book page: the list's next page goes on with the search last submitted, whatever the box holds meanwhile. */
@RunWith(RobolectricTestRunner::class)
class ContractSearchPagingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        // Cancels any modal an earlier test left open, since Uni outlives each test.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun anUnsubmittedSearchDoesNotChangeTheNextPage() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            (1..22).forEach { n ->
                http.post<Map<String, Any?>>("contract/add/contract", mapOf("userId" to userId, "bookId" to bookId,
                    "name" to "宝马合同%02d".format(n), "step" to 7, "contractNum" to "HT%03d".format(n)))
            }
        }
        start.closeBookPrompts()
        start.tap("合同")
        start.waitFor("宝马合同", substring = true)
        // Typed, not searched: the list still holds the first page of all contracts.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("奔驰")
        // The last scrollable node holding a 宝马合同 entry is the contract list.
        val list = compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("宝马合同", substring = true))).onLast()
        // Index 20 lies deep in the 22 contracts, so scrolling there draws the later part of the
        // list.
        list.performScrollToIndex(20)
        // 奔驰 matches none of the seeded names, so 宝马合同22 can only appear if the next page used the
        // submitted empty search. runCatching turns a failed scroll into false, so the wait keeps
        // retrying.
        compose.waitUntil(20_000) { listOf("宝马合同01", "宝马合同22").all { name -> runCatching { list.performScrollToNode(hasText(name)) }.isSuccess } }
    }
}

/**
 * A phone number of its own keeps this test's user apart from other tests.
 */
private const val PHONE = "13800007501"
