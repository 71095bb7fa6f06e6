/*
 * Checks renaming the current shop from the shop settings page through Uni's modal. setUp points
 * the app at the test server, initialises storage, the database and Uni, sets Uni.currentActivity
 * to null, signs in user 7, and adds and loads one shop. The test opens the name modal, answers it
 * with a new name through Uni.finishModal, and checks both the page and the server's store list.
 */
package cn.valrorio.shop.pages.shop.manage.setting

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopManageSettingPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        // Clears any activity a previous test left in Uni.
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            assertTrue(shopService.refreshShopsFromRemote(7L))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Closes a modal still open if the test stopped before answering it, so the next test
        // starts without one.
        Uni.finishModal(UniShowModalResult())
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aConfirmedNewNameIsSavedOnTheServerAndShown() {
        compose.setContent { ShopManageSettingPage() }
        compose.waitUntil(20_000) { shown("老店") }
        compose.onNodeWithText("修改店铺名称").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        // The modal opens with the shop's current name as its content.
        assertEquals("老店", Uni.promptState.value.modal?.content)
        // A confirm carrying 新店 as content acts as the user typing the new name and confirming.
        Uni.finishModal(UniShowModalResult(confirm = true, content = "新店"))
        compose.waitUntil(20_000) { shown("新店") }
        // The whole data is turned into a string and searched, so this shows only that some store
        // of user 7 is now called 新店.
        val stores = runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get", mapOf("userId" to 7L)) }
        assertTrue(stores["data"].toString().contains("新店"))
    }
}
