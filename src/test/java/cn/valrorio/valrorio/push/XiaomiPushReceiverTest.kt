/*
 * Calls XiaomiPushReceiver's callbacks directly with hand-built MiPush messages. Before each test,
 * storage and pushService are initialised and notification posting is granted. Results are then
 * read from Robolectric's shadow of the notification manager and from the pushToken entry in
 * StorageUtil.
 */
package cn.valrorio.valrorio.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import cn.valrorio.common.services.pushService
import cn.valrorio.common.utils.StorageUtil
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XiaomiPushReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StorageUtil.getInstance(app)
        // Grants notification posting in the shadow, so posting is not held back for lack of the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pushService.init(app)
    }

    @Test
    fun passThroughMessageIsShownAsNotification() {
        XiaomiPushReceiver().onReceivePassThroughMessage(
            app,
            MiPushMessage("新消息", "张三：车已到店", "{\"type\":\"chat\"}", emptyMap()),
        )

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Timed on the monotonic clock: the wall clock can step (a VM restored from a snapshot sets it ~30 s ahead at once).
        val start = System.nanoTime()
        // Polls every 20 ms for up to 5 s, since the notification may be posted after the
        // receiver's call has returned.
        while (notifications.allNotifications.isEmpty() && System.nanoTime() - start < 5_000_000_000L) {
            Thread.sleep(20)
        }
        // single() fails if the wait ended with no notification, or if more than one was posted.
        val shown = notifications.allNotifications.single()
        assertEquals("新消息", shown.extras.getString("android.title"))
        // The description wins over the raw content as the text.
        assertEquals("张三：车已到店", shown.extras.getString("android.text"))
    }

    @Test
    fun onlyASuccessfulRegisterGivesTheToken() {
        val receiver = XiaomiPushReceiver()
        // A non-zero result code with a failure reason stores no token, so getSync returns its ""
        // default.
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage("register", 70000003L, "failed", listOf("reg-failed")))
        assertEquals("", StorageUtil.getInstance().getSync("pushToken", ""))

        // With result code 0, the first command argument, reg-ok, becomes the stored pushToken.
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage("register", 0L, "", listOf("reg-ok")))
        assertEquals("reg-ok", StorageUtil.getInstance().getSync("pushToken", ""))
    }
}
