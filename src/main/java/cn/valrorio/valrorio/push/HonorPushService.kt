/*
 * Bridges Honor push callbacks into the shared push service: new tokens go through as HONOR
 * tokens, and data messages go through with an empty title and content.
 */
package cn.valrorio.valrorio.push

import cn.valrorio.common.services.PushVendor
import cn.valrorio.common.services.getPushService
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

class HonorPushService : HonorMessageService() {

    override fun onNewToken(token: String) {
        getPushService().handleVendorToken(PushVendor.HONOR, token)
    }

    /**
     * Only the raw data string is forwarded, and a null data value becomes an empty payload.
     */
    override fun onMessageReceived(message: HonorPushDataMsg) {
        getPushService().handleVendorMessage(
            vendor = PushVendor.HONOR,
            title = "",
            content = "",
            rawPayload = message.data ?: "",
        )
    }
}
