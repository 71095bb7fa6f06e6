/*
 * Adapts Xiaomi push receiver callbacks to the shared push service and logs each event with its
 * fields. Registration results and command results share one path, which forwards the first
 * command argument as the XIAOMI token only when the result code is 0. Pass-through messages and
 * notification clicks map to handleVendorMessage in the same way.
 */
package cn.valrorio.valrorio.push

import android.content.Context
import cn.valrorio.common.services.PushVendor
import cn.valrorio.common.services.getPushService
import cn.valrorio.core.utils.Logger
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushReceiver : PushMessageReceiver() {

    private val logger = Logger("XiaomiPushReceiver")

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        logger.warn(
            "[XiaomiPushReceiver] register result",
            "resultCode=${message.resultCode} command=${message.command} reason=${message.reason} args=${message.commandArguments}",
        )
        // Only result code 0 counts as success. On success, the first command argument is used
        // only if it is non-blank, and an empty or null argument list sends nothing.
        if (message.resultCode == 0L) {
            message.commandArguments?.firstOrNull()?.takeIf { it.isNotBlank() }?.let {
                getPushService().handleVendorToken(PushVendor.XIAOMI, it)
            }
        }
    }

    /**
     * Every command result goes through the register-result path, so any successful command whose
     * first argument is non-blank is also reported as a token.
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        onReceiveRegisterResult(context, message)
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        logger.warn(
            "[XiaomiPushReceiver] pass through",
            "title=${message.title} content=${message.content} extra=${message.extra}",
        )
        // Content prefers the description over the content field. The payload is the content,
        // falling back to the string form of extra when content is null or blank. For example, a
        // blank content with a null extra gives an empty payload.
        getPushService().handleVendorMessage(
            vendor = PushVendor.XIAOMI,
            title = message.title ?: "",
            content = (message.description ?: "").ifBlank { message.content ?: "" },
            rawPayload = message.content?.ifBlank { message.extra?.toString().orEmpty() }
                ?: message.extra?.toString().orEmpty(),
        )
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        logger.warn(
            "[XiaomiPushReceiver] notification clicked",
            "title=${message.title} content=${message.content} extra=${message.extra}",
        )
        // Clicks build the same fields as pass-through messages, so the push service cannot tell
        // the two apart from these arguments.
        getPushService().handleVendorMessage(
            vendor = PushVendor.XIAOMI,
            title = message.title ?: "",
            content = (message.description ?: "").ifBlank { message.content ?: "" },
            rawPayload = message.content?.ifBlank { message.extra?.toString().orEmpty() }
                ?: message.extra?.toString().orEmpty(),
        )
    }
}
