/*
 * Runs the per-account investment details page under Robolectric against a LocalServer that
 * answers each API path with a canned reply and records what the page sent. setUp creates the
 * server before anything renders, initialises storage and Uni, hides any loading mask and sets the
 * runtime user id to 7. tearDown closes the server and sets the user id back to 0, so the user
 * does not carry into other tests. The test checks the encrypted request for the book and account
 * ids, then the member rows and the total built from the reply.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import org.junit.After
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
class InvestmentDetailsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Turns the recorded form body for a path back into JSON text: the "data=" prefix is stripped,
     * the rest is URL-decoded as UTF-8 and then AES-decrypted, so assertions can search for plain
     * pairs such as "bookId":5.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The members' investments of the account are loaded and listed with the account's total.
    @Test
    fun theMembersInvestmentsOfAnAccountAreListed() {
        // The two members' money, 3000 and 2000, adds up to 5000, which is the "总计 5,000元" the
        // test expects at the end.
        server.replies["/v3/stat/account/invest/data"] = 200 to
            """{"code":200,"data":[{"userId":8,"name":"小李","money":3000,"moneyStr":"3,000"},{"userId":9,"name":"老王","money":2000,"moneyStr":"2,000"}]}"""
        compose.setContent {
            UniPromptHost {
                BookStatisticsInvestmentDetailsDetailsPage(
                    params = mapOf("book" to mapOf("bookId" to 5L), "account" to mapOf("id" to 2L, "name" to "现金", "itemName" to "现金"))
                )
            }
        }
        // Waiting for the hit first means the body has been recorded before sentJson reads it.
        compose.waitUntil(20_000) { server.hits("/v3/stat/account/invest/data") >= 1 }
        val body = sentJson("/v3/stat/account/invest/data")
        // bookId comes from the params' book map and account from the account map's id.
        assertTrue(body, body.contains("\"bookId\":5") && body.contains("\"account\":2"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("老王")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("小李")).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("总计 5,000元").assertExists()
    }
}
