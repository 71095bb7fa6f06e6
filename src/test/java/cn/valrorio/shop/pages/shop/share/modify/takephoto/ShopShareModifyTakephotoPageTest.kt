package cn.valrorio.shop.pages.shop.share.modify.takephoto

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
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

    // With the camera allowed and a back camera on the device, CameraX (camera2) binds the preview and the
    // placeholder ("摄像头启动中..." or a camera error) leaves the camera area.
    @Test
    fun theCameraIsBoundWhenTheDeviceHasOne() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            // Internal formats: 0x21 BLOB (JPEG) for the capture, 0x22 PRIVATE for a preview no larger than the screen.
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, Size(640, 480)).addOutputSize(0x22, Size(320, 240)).build(),
            )
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        compose.setContent { ShopShareModifyTakephotoPage(params = mapOf("storeId" to 5L), onBack = {}) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("摄像头", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("拍照").assertExists()
        // CameraX is one per process: shut it down so that no later test finds this camera.
        val shutdown = ProcessCameraProvider.getInstance(app).get().shutdownAsync()
        compose.waitUntil(10_000) { shutdown.isDone }
    }
}
