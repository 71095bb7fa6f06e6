/*
 * Renders MyCoinPage on its own against a fresh StandInServer, as user 7. setUp adds one coin
 * record, one use record and one expiring record before the page is composed. The test checks the
 * record on the default tab and the balance. It then switches to 兑换记录 and 即将过期 and checks each
 * tab's entry. tearDown stops the server, clears the property and sets userId back to 0.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyCoinPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Waits up to 10 s for at least one node with exactly this text; a text shown twice passes as
     * well.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The user's coins and, tab by tab, the records that gave, used and are about to lose them.
    @Test
    fun theCoinsAndEachTabsRecordsAreShown() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("coin/add/record", mapOf("userId" to 7L, "name" to "签到奖励", "allCoin" to "500", "startDate" to "2026-12-01", "endDate" to "2027-12-01"))
            httpManager.post<Map<String, Any?>>("coin/add/useRecord", mapOf("userId" to 7L, "name" to "兑换优惠券", "coin" to "200", "date" to "2026-12-02"))
            httpManager.post<Map<String, Any?>>("coin/add/expired", mapOf("userId" to 7L, "name" to "活动奖励", "allCoin" to "50", "startDate" to "2026-01-01", "endDate" to "2026-12-31"))
        }
        compose.setContent { MyCoinPage() }
        waitFor("签到奖励")
        // The balance is 300: the 500 coins given less the 200 used, with the expiring record's 50
        // not added.
        waitFor("300")
        compose.onNodeWithText("兑换记录").performClick()
        waitFor("兑换优惠券")
        // Coins used are shown with a minus sign, so 200 appears as -200.
        compose.onNodeWithText("-200").assertExists()
        compose.onNodeWithText("即将过期").performClick()
        waitFor("活动奖励")
        // The expiring tab shows the record's endDate after the 到期日期： label.
        compose.onNodeWithText("到期日期：2026-12-31").assertExists()
    }
}
