/*
 * Checks ScanService.startScan against a Robolectric activity. With camera permission it launches
 * the scan activity for a result and returns the text fed back through onActivityResult. When the
 * permission is denied it returns an empty string and never opens that activity. Each test starts
 * startScan on the main dispatcher, then drains the main looper so the coroutine and the service's
 * callbacks run before results are read.
 */
package cn.valrorio.common.services

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Uni.init(app)
        Uni.currentActivity = activity
        scanService.init(app)
    }

    /**
     * Launched on Main and left pending; nothing runs until idle drains the paused main looper.
     */
    private fun startScan(): Deferred<String> = CoroutineScope(Dispatchers.Main).async { scanService.startScan() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scannedTextComesBackFromTheScanPage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = startScan()
        idle()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("cn.valrorio.valrorio.scan.ScanActivity", started.intent.component?.className)
        val data = Intent().putExtra("scan_result", "https://example.com/a")
        // True means the service recognised the request code it started the scan with.
        assertTrue(scanService.onActivityResult(started.requestCode, Activity.RESULT_OK, data))
        idle()

        // getCompleted throws if the deferred is still pending, so this also proves the scan
        // finished.
        assertEquals("https://example.com/a", result.getCompleted())
    }

    @Test
    fun deniedCameraGivesEmptyTextAndOpensNoPage() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val result = startScan()
        idle()

        // An explanation dialog comes first; its positive button leads on to the permission
        // request read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(scanService.onRequestPermissionsResult(request.requestCode, intArrayOf(PackageManager.PERMISSION_DENIED)))
        idle()

        assertEquals("", result.getCompleted())
        // The permission request itself shows up as a started activity; the scan page must not.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()
        assertTrue(started.none { it.intent.component?.className == "cn.valrorio.valrorio.scan.ScanActivity" })
    }
}
