/*
 * Adapts Meizu push receiver callbacks to the shared push service. The registration and
 * push-switch status callbacks both report the push ID as a MEIZU token when it is present and
 * non-blank. Message arrival, notification arrival and notification clicks each go through
 * handleVendorMessage with the best payload string available.
 */
package cn.valrorio.valrorio.push

import android.content.Context
import cn.valrorio.common.services.PushVendor
import cn.valrorio.common.services.getPushService
import cn.valrorio.core.utils.Logger
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus

class MeizuPushReceiver : MzPushMessageReceiver() {

    private val logger = Logger("MeizuPushReceiver")

    override fun onRegisterStatus(context: Context, status: RegisterStatus) {
        logger.warn(
            "[MeizuPushReceiver] onRegisterStatus",
            "pushIdLen=${status.pushId?.length ?: 0} status=$status",
        )
        // A null or blank push ID is skipped, so the push service only receives non-empty tokens
        // from this receiver.
        status.pushId?.let {
            if (it.isNotBlank()) {
                getPushService().handleVendorToken(PushVendor.MEIZU, it)
            }
        }
    }

    /**
     * Switch-status results also carry the push ID and report it the same way as registration, so
     * the token can arrive through either callback.
     */
    override fun onPushStatus(context: Context, status: PushSwitchStatus) {
        logger.warn(
            "[MeizuPushReceiver] onPushStatus",
            "pushIdLen=${status.pushId?.length ?: 0} status=$status",
        )
        status.pushId?.let {
            if (it.isNotBlank()) {
                getPushService().handleVendorToken(PushVendor.MEIZU, it)
            }
        }
    }

    /**
     * Pass-through messages have no title or content here, and the payload is the message text,
     * falling back to platformExtra when that text is blank.
     */
    override fun onMessage(context: Context, message: String, platformExtra: String) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.MEIZU,
            title = "",
            content = "",
            rawPayload = message.ifBlank { platformExtra },
        )
    }

    /**
     * The payload is the self-defined content string. When that string is null or blank, the
     * message's toString() is sent instead.
     */
    override fun onNotificationArrived(context: Context, message: MzPushMessage) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.MEIZU,
            title = message.title ?: "",
            content = message.content ?: "",
            rawPayload = message.selfDefineContentString?.ifBlank { message.toString() }
                ?: message.toString(),
        )
    }

    /**
     * Clicks send the same fields as arrival, so the push service receives a click as another
     * MEIZU message with nothing marking it as a click.
     */
    override fun onNotificationClicked(context: Context, message: MzPushMessage) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.MEIZU,
            title = message.title ?: "",
            content = message.content ?: "",
            rawPayload = message.selfDefineContentString?.ifBlank { message.toString() }
                ?: message.toString(),
        )
    }
}
