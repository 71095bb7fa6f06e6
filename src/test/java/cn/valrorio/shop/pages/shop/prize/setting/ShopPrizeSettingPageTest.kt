/*
 * Checks that the prize setting page saves a chosen drawer. The test creates a wheel over HTTP as
 * user 7 and opens the page with that record and its new id. It waits until the record's end time
 * is shown, switches the drawer to 指定客户, types a phone and saves, then reads the wheel back after
 * onBack. setUp starts a local server on a free port and points valrorio.server at it before
 * initialising storage, Uni and database; tearDown undoes both and signs in user 0.
 */
package cn.valrorio.shop.pages.shop.prize.setting

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.services.asMap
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
class ShopPrizeSettingPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Setting user 0 keeps user 7 from carrying over into later tests through the shared
        // userService.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The detail page's activity is opened; naming the one customer who may draw is saved to it.
    @Test
    fun aNamedDrawerIsSavedToTheActivity() {
        // personType starts at 1 and prizeTimes at "2"; the assertion expects personType to become
        // 2 while prizeTimes stays "2".
        val record = mapOf("userId" to 7L, "num" to "1", "prizeType" to 1, "prizeTimes" to "2", "endTime" to "2026-12-20 10:00:00", "personType" to 1)
        val id = runBlocking {
            (getHttpManager().post<Map<String, Any?>>("v2/prize/wheel/add", record)["data"].asMap()?.get("id") as Number).toLong()
        }
        var backed = false
        compose.setContent { ShopPrizeSettingPage(params = record + ("id" to id), onBack = { backed = true }) }
        // The end time appears with slashes and without seconds only once the page has read the
        // record, so no field is touched before loading ends.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("2026/12/20 10:00")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("抽奖人：指定客户").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13800000000")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { backed }
        val saved = runBlocking { getHttpManager().post<Map<String, Any?>>("v2/prize/wheel/get", mapOf("id" to id))["data"].asMap() }!!
        // toString lets the values match whether the server answers numbers or strings.
        assertEquals(listOf("2", "13800000000", "2"), listOf("personType", "phoneList", "prizeTimes").map { saved[it].toString() })
    }
}
