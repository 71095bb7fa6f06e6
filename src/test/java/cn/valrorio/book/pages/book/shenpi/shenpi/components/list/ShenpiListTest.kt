/*
 * Checks the approvals list against a local server that answers every list request with one
 * waiting bill and a total of 3. The list first loads its 待审批 tab, reports that total and the
 * current tab, and sends 待审批 as the status. A tap on 已审批 loads again with that status, while the
 * waiting count stays as the first tab reported it.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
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
class ShenpiListTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        // One bill is listed but the total is 3, so a reported 3 can only come from
        // condition.total.
        server.replies["/bill/shenpi/getList"] = 200 to
            """{"code":200,"data":{"list":[{"id":11,"item":{"type":"日常记账","itemName":"油费","price":"100","status":"待审批","proposer":{"userId":7,"name":"老王"}}}],"condition":{"isLastPage":true,"total":3}}}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        resetShenpiListPageState()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Takes the body the server holds for path, strips its data= prefix, URL-decodes it and
     * decrypts it, giving the JSON the list sent.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    @Test
    fun theWaitingApprovalsAreShownAndTheirTotalReachesThePage() {
        // -1 and an empty tab mean the callbacks have not run yet.
        var waiting = -1
        var tab = ""
        compose.setContent { List(isManager = true, onWaitingCountChange = { waiting = it }, onShenpiCheckTabChange = { tab = it }) }
        compose.waitUntil(20_000) { waiting >= 0 }
        compose.waitForIdle()
        assertEquals(3, waiting)
        assertEquals("待审批", tab)
        // The decrypted JSON is also the assertion's message, so a failure shows what the list
        // actually sent.
        assertTrue(sentJson("/bill/shenpi/getList"), sentJson("/bill/shenpi/getList").contains("\"status\":\"待审批\""))

        compose.onNodeWithText("已审批").performClick()
        // The second hit is the load for the 已审批 tab, and its body replaces the one read above.
        compose.waitUntil(20_000) { server.hits("/bill/shenpi/getList") == 2 }
        compose.waitForIdle()
        assertEquals("已审批", tab)
        assertTrue(sentJson("/bill/shenpi/getList"), sentJson("/bill/shenpi/getList").contains("\"status\":\"已审批\""))
        // Only the waiting tab reports its total to the page.
        assertEquals(3, waiting)
    }
}
