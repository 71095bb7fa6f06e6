package cn.valrorio.shop.pages.shop.manage.number

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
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
class ShopManageNumberPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread, where the first choice could be selected after the test's tap on B02.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app).put("currentShopId", 5L)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            val http = getHttpManager()
            http.post<Map<String, Any?>>("stores/add/number", mapOf("storeId" to 5L, "prefix" to "SH", "num" to "A01"))
            http.post<Map<String, Any?>>("stores/add/number", mapOf("storeId" to 5L, "prefix" to "SH", "num" to "B02"))
            http.post<Map<String, Any?>>("stores/add/number", mapOf("storeId" to 6L, "prefix" to "BJ", "num" to "C03"))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The shop's number choices are listed; the picked one is saved as the shop's number and the page closes.
    @Test
    fun thePickedNumberIsSavedAndThePageCloses() {
        var backed = false
        compose.setContent { ShopManageNumberPage(params = mapOf("storeId" to 5L), onBack = { backed = true }) }
        compose.waitUntil(20_000) { shown("A01") && shown("B02") }
        assertEquals(false, shown("C03"))
        compose.onNodeWithText("B02").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { backed }
        assertEquals("修改成功", Uni.promptState.value.toast?.title)
        compose.waitUntil(20_000) { shown("当前编号：B02") }
    }
}
