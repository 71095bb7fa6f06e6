package uni.dcloud.io.kj_camera

import android.hardware.Camera
import androidx.activity.ComponentActivity
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.ExampleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CameraWXComponentTest {
    @Test
    fun camerasAreListedAndCaptureWithoutPermissionAnswersTheError() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        val host = ExampleHost(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        host.registerComponent("kj-camera", CameraWXComponent::class.java)
        val (camera, _) = host.component("kj-camera")
        val callback = ExampleHost.Callback()

        host.call(camera, "android_getCameras", callback)
        host.call(camera, "captureImage", hashMapOf<String, Any>("savePath" to "/sdcard/x"), callback, null)

        val cameras = (callback.answers[0] as JSONObject).getJSONArray("cameras").map { it as JSONObject }
        assertEquals(listOf("0 back 90", "1 front 270"), cameras.map { "${it["cameraId"]} ${it["facing"]} ${it["orientation"]}" })
        assertEquals("没有 Manifest.permission.CAMERA 权限", (callback.answers[1] as JSONObject).getString("error"))
    }
}
