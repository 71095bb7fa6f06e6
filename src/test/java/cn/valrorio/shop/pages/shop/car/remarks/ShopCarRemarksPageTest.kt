/*
 * Checks that the car remarks page saves a remark both on the server and to the details page. A
 * StandInServer stores the car, which addCar creates before composing. savedCar reads the stored
 * remark back afterwards. An EventUtil listener on stores-details.updateRemarks captures what the
 * page broadcasts. The listener is registered before the page is composed and removed before the
 * assertions, so it sees only this test's save. Setup and teardown manage the server address,
 * storage, Uni, the database and user 7.
 */
package cn.valrorio.shop.pages.shop.car.remarks

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class ShopCarRemarksPageTest {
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
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun addCar(): Long = runBlocking {
        (getHttpManager().post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
    }

    private fun savedCar(sbId: Long): JSONObject = runBlocking {
        // Reads the car back as user 7 in store 5, so the assertion checks stored data and not
        // page state.
        getHttpManager().post<Map<String, Any?>>("stores/get/bill/details", mapOf("userId" to 7L, "storeId" to 5L, "sbId" to sbId))["data"] as JSONObject
    }

    // The setting tab's 给店铺内成员留言 opens the car's remark (sbId, storeId, agencyRemarks): the typed remark is saved on
    // the car, handed to the details page (stores-details.updateRemarks) and the page closes.
    @Test
    fun aTypedRemarkIsSavedOnTheCar() {
        val sbId = addCar()
        var backed = false
        var handed: Any? = null
        // The returned id identifies this listener for the off call after the save.
        val id = EventUtil.on("stores-details.updateRemarks") { handed = it }
        compose.setContent {
            // agencyRemarks starts empty, so the saved value is exactly the typed remark.
            ShopCarRemarksPage(params = mapOf("sbId" to sbId, "storeId" to 5L, "agencyRemarks" to ""), onBack = { backed = true })
        }
        compose.onNode(hasSetTextAction()).performTextInput("周末可看车")
        compose.onNodeWithText("保存").performClick()
        // Waiting for onBack orders the assertions after both the save and the broadcast.
        compose.waitUntil(20_000) { backed }
        // The listener is removed before the assertions, so a failing assertion does not leave it
        // registered.
        EventUtil.off("stores-details.updateRemarks", id)
        // The broadcast payload is a map whose agencyRemarks holds the new text.
        assertEquals("周末可看车", (handed as Map<*, *>)["agencyRemarks"])
        assertEquals("周末可看车", savedCar(sbId).getString("agencyRemarks"))
    }
}
