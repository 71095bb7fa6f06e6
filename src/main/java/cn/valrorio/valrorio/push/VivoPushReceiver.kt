/*
 * Routes Vivo push callbacks to the shared push service: the registration ID becomes the VIVO
 * token, while pass-through messages and notification clicks become VIVO messages.
 */
package cn.valrorio.valrorio.push

import android.content.Context
import cn.valrorio.common.services.PushVendor
import cn.valrorio.common.services.getPushService
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context, regId: String) {
        getPushService().handleVendorToken(PushVendor.VIVO, regId)
    }

    /**
     * Pass-through messages carry no title or content. The payload is the message text, or the
     * unpackToJson() result when that text is null or blank.
     */
    override fun onTransmissionMessage(context: Context, message: UnvarnishedMessage) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.VIVO,
            title = "",
            content = "",
            rawPayload = (message.message ?: "").ifBlank { message.unpackToJson() ?: "" },
        )
    }

    /**
     * The payload is the toString() of the params value, and null params give an empty string.
     */
    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.VIVO,
            title = message.title ?: "",
            content = message.content ?: "",
            rawPayload = message.params?.toString() ?: "",
        )
    }
}
