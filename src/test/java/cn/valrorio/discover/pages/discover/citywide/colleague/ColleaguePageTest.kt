/*
 * Opens the colleague page for a car owned by user 9, acting as runtime user 7. It taps the apply
 * button, confirms the modal and waits for onBack. It then asks the StandInServer for user 9's
 * citywide orders and expects exactly one, which links applicant 7 to the car's billId 41. setUp
 * starts the server and sets user 7. tearDown stops it, clears the property and resets the id to
 * 0.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class ColleaguePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun anApplicationToSeeTheOwnersShopsIsSentAndThePageCloses() {
        var closed = false
        val car = mapOf("id" to 31L, "sbId" to 31L, "billId" to 41L, "carSystem" to "宝马 X5 2020款", "from" to mapOf("userId" to 9L))
        compose.setContent { UniPromptHost { DiscoverCitywideColleaguePage(params = mapOf("car" to car), onBack = { closed = true }) } }
        compose.waitForIdle()
        compose.onNodeWithText("立即申请查看").performClick()
        compose.waitForIdle()
        // Answers the modal that the apply tap opens with confirm, as a user pressing confirm
        // would; the wait below then needs the page to close.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { closed }
        // Queried by ownerId 9, the owner given under the car's from map.
        val orders = runBlocking { httpManager.post<Map<String, Any?>>("citywide/get/orders", mapOf("ownerId" to 9L, "currentPage" to 1, "pageSize" to 10)) }
        // The reply may hold the rows directly in data or under data.list. When the first form
        // yields an empty list, the second is read.
        val rows = orders["data"].asRecordList().ifEmpty { orders["data"].asMap()?.get("list").asRecordList() }
        // The order pairs the current user 7 with billId 41, not with the car's id or sbId, which
        // are both 31.
        assertEquals(listOf(7L to 41L), rows.map { (it["userId"] as Number).toLong() to (it["billId"] as Number).toLong() })
    }
}
