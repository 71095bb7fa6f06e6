/*
 * Checks the in-out approvals list against a local server whose list request always gets the same
 * canned reply. The list reports its waiting count through onWaitingCountChange, taken from the
 * reply's total. A fired refresh event then makes it send the request again.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChuruListTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        // The reply lists one application but gives a total of 2, so a reported count of 2 can
        // only come from condition.total and not from the list's length.
        server.replies["/bill/churu/getList"] = 200 to
            """{"code":200,"data":{"list":[{"id":31,"item":{"type":1,"status":"待审批","bill":{"carSystem":"奥迪 A4L"}}}],"condition":{"isLastPage":true,"total":2}}}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        resetChuruListPageState()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun theWaitingInOutApprovalsReportTheirTotalAndReloadOnTheRefreshEvent() {
        // -1 means no count has been reported yet; the wait below ends at the first report,
        // whatever its value.
        var waiting = -1
        compose.setContent { ChuruList(isManager = true, onWaitingCountChange = { waiting = it }) }
        compose.waitUntil(20_000) { waiting >= 0 }
        assertEquals(2, waiting)

        // The approvals page asks the active list to reload through this event.
        compose.runOnIdle { EventUtil.fire("churu-waiting.refresh", mapOf("force" to true)) }
        // The first hit is the load when the list is composed; a second hit can only come from the
        // reload the event asks for.
        compose.waitUntil(20_000) { server.hits("/bill/churu/getList") == 2 }
    }
}
