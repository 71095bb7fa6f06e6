/*
 * Composes the tips cars panel for type 年检 with sale status 库存, and checks both what it reports
 * through onTipsDataChange and what it sent to /bill/get/tips/list. The canned list reply is
 * registered in setUp before anything is composed. The panel session "tips-test" is cleared there
 * too, so no state kept under that key from an earlier run affects the load.
 */
package cn.valrorio.book.pages.book.tips.components

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.SecurityService
import java.net.URLDecoder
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TipsCarsPanelTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        // One bill plus the counts 2 and 1, whose sum of 3 is asserted later.
        server.replies["/bill/get/tips/list"] = 200 to
            """{"code":200,"data":{"bills":[{"billId":5,"bookId":3,"saleStatus":"库存","carSystem":"宝马 3系"}],"condition":{"positive":["收车日期从近到远","收车日期从远到近"],"isLastPage":true},"data":{"annualInspection":2,"annualInspectionOut":1}}}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // Same session key as the third argument passed to TipsCarsPanel below.
        clearTipsCarsPanelSession("tips-test")
    }

    @After
    fun tearDown() = server.close()

    /**
     * Strips "data=", URL-decodes as UTF-8 and AES-decrypts the recorded body.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    @Test
    fun theTabsCarsLoadWithTheirCountsForTheTab() {
        var payload: TipsCarsPanelTipsDataChangePayload? = null
        compose.setContent {
            UniPromptHost {
                // 年检 and 库存 are the values the request must carry, and 3L matches the bookId in
                // the canned bill.
                TipsCarsPanel("年检", "tips_tab_1", "tips-test", 3L, "库存", "全部", onTipsDataChange = { payload = it })
            }
        }
        // The callback fires after the reply has been parsed, so a non-null payload means the load
        // finished.
        compose.waitUntil(20_000) { payload != null }
        assertEquals("库存", payload!!.saleStatus)
        // annualInspection 2 plus annualInspectionOut 1 gives the expected 3.
        assertEquals(3, payload!!.data.annualInspection + payload!!.data.annualInspectionOut)
        val first = sentJson("/bill/get/tips/list")
        assertTrue(first, first.contains("\"type\":\"年检\"") && first.contains("\"saleStatus\":\"库存\""))
    }
}
