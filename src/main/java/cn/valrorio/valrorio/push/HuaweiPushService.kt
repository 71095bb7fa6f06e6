/*
 * Forwards Huawei HMS push callbacks to the shared push service, logging only the lengths of
 * tokens and data rather than their contents. Both token callbacks route the token the same way,
 * and each message passes its notification title and body plus its data string.
 */
package cn.valrorio.valrorio.push

import android.os.Bundle
import cn.valrorio.common.services.PushVendor
import cn.valrorio.common.services.getPushService
import cn.valrorio.core.utils.Logger
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HuaweiPushService : HmsMessageService() {

    private val logger = Logger("HuaweiPushService")

    override fun onNewToken(token: String) {
        logger.info("[HuaweiPush] onNewToken", "tokenLen=${token.length}")
        getPushService().handleVendorToken(PushVendor.HUAWEI, token)
    }

    /**
     * The bundle is ignored here, so this overload reports the token exactly as the
     * single-argument one does, and either path yields the same HUAWEI token.
     */
    override fun onNewToken(token: String, bundle: Bundle?) {
        logger.info("[HuaweiPush] onNewToken bundle", "tokenLen=${token.length}")
        getPushService().handleVendorToken(PushVendor.HUAWEI, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        logger.info("[HuaweiPush] onMessageReceived", "dataLen=${message.data?.length ?: 0}")
        // Missing notification parts or data become empty strings, so a data-only message arrives
        // with a blank title and content.
        getPushService().handleVendorMessage(
            vendor = PushVendor.HUAWEI,
            title = message.notification?.title ?: "",
            content = message.notification?.body ?: "",
            rawPayload = message.data ?: "",
        )
    }
}
