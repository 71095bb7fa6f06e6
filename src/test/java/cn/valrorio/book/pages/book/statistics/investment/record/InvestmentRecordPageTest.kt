/*
 * Drives the per-person investment record page against canned replies for its list request. One
 * test checks that the request carries the book, person and account taken from the page params,
 * and that the reply's row renders under the person's title. The other gives a reply whose HTTP
 * status is 200 but whose body code is 500, and expects the body's msg as a toast after exactly
 * one request. setUp here initialises storage and Uni and sets user id 7; tearDown closes the
 * server and restores user id 0.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InvestmentRecordPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Strips "data=", URL-decodes as UTF-8 and AES-decrypts the recorded body, so the test can
     * search for plain JSON pairs.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // A person's investment records of an account are loaded from the server and listed, under
    // the person's title.
    @Test
    fun aPersonsInvestmentRecordsAreListed() {
        // Here money is a string, and the person is nested under bookkeeper rather than given as
        // flat fields.
        server.replies["/v3/stat/account/invest/list"] = 200 to
            """{"code":200,"data":[{"billId":11,"saleStatus":"投入","itemName":"首期投资","money":"5000","moneyStr":"5,000.00","date":"2026-12-01 10:00","bookkeeper":{"userId":8,"name":"小李"}}]}"""
        compose.setContent {
            UniPromptHost {
                BookStatisticsInvestmentRecordRecordPage(
                    params = mapOf("type" to "个人", "userId" to 8L, "name" to "小李", "book" to mapOf("bookId" to 5L), "account" to mapOf("id" to 2L))
                )
            }
        }
        // Waits for exactly one hit, so a page that sent the request twice before this check would
        // time out here.
        compose.waitUntil(20_000) { server.hits("/v3/stat/account/invest/list") == 1 }
        val body = sentJson("/v3/stat/account/invest/list")
        assertTrue(body, body.contains("\"bookId\":5") && body.contains("\"userId\":8") && body.contains("\"account\":2"))
        // The answer comes back on the IO thread: the row shows after the request is seen.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("首期投资").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("小李投资款").assertExists()
        compose.onNodeWithText("首期投资").assertExists()
    }

    // A refused list keeps the page empty and shows the server's message.
    @Test
    fun aRefusedListShowsTheServerMessage() {
        // The transport status is 200 while the body's code is 500; the toast asserted below must
        // carry this msg.
        server.replies["/v3/stat/account/invest/list"] = 200 to """{"code":500,"msg":"无权查看"}"""
        // Only the book map is passed, with no person or account params.
        compose.setContent { UniPromptHost { BookStatisticsInvestmentRecordRecordPage(params = mapOf("book" to mapOf("bookId" to 5L))) } }
        // Reads the shared prompt state directly, since the toast is published through
        // Uni.promptState.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "无权查看" }
        // One hit, so the refused list was requested once and not again.
        assertEquals(1, server.hits("/v3/stat/account/invest/list"))
    }
}
