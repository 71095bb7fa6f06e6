package cn.valrorio.shop.pages.shop.share.modify.takephoto

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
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
class ShopShareModifyTakephotoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The share-shop poster tab opens the page with its store; with the camera not yet allowed and bound, a shutter tap takes nothing.
    @Test
    fun theShutterWaitsForTheCamera() {
        var backed = false
        compose.setContent { ShopShareModifyTakephotoPage(params = mapOf("storeId" to 5L), onBack = { backed = true }) }
        compose.onNodeWithContentDescription("拍照").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast != null }
        assertEquals("相机准备中，请稍后再试", Uni.promptState.value.toast?.title)
        assertEquals(false, backed)
    }
}
