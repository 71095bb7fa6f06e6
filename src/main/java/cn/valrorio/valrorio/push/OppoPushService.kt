/*
 * Turns each Oppo data message into an OPPO message call on the shared push service, and this
 * service handles no tokens.
 */
package cn.valrorio.valrorio.push

import android.content.Context
import cn.valrorio.common.services.PushVendor
import cn.valrorio.common.services.getPushService
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class OppoPushService : DataMessageCallbackService() {

    /**
     * Content falls back to the description when it is blank. The payload is dataExtra, or the
     * message's toString() when dataExtra is null or blank.
     */
    override fun processMessage(context: Context, message: DataMessage) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.OPPO,
            title = message.title ?: "",
            content = (message.content ?: "").ifBlank { message.description ?: "" },
            rawPayload = message.dataExtra?.ifBlank { message.toString() } ?: message.toString(),
        )
    }
}
