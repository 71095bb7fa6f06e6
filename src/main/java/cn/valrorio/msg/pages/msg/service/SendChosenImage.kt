/*
 * Uploads a locally chosen image and sends it to the service conversation as an "img" message
 * whose content carries only the uploaded URL. The upload runs on the IO dispatcher, then
 * sendMessage gets the caller's shared states (user info, service type, message list, scroll tick,
 * service id). Any exception from the upload or the send ends in a failure toast instead of being
 * thrown.
 */
package cn.valrorio.msg.pages.msg.service

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatContent
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatUserInfo
import cn.valrorio.msg.services.MessageService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发送已选择的服务号图片。
 */
suspend fun sendChosenImage(
    localPath: String,
    scope: CoroutineScope,
    userInfo: MutableState<ChatUserInfo?>,
    serviceType: MutableState<String>,
    msgList: MutableState<List<ChatRow>>,
    scrollToBottomTick: MutableLongState,
    serviceId: MutableLongState,
    messageService: MessageService
) {
    try {
        // withContext suspends until the upload returns, so sendMessage only runs once a URL
        // exists.
        val result = withContext(Dispatchers.IO) {
            OssService.getInstance().uploadImage(localPath)
        }
        sendMessage(
            scope = scope,
            userInfo = userInfo,
            serviceType = serviceType,
            msgList = msgList,
            scrollToBottomTick = scrollToBottomTick,
            serviceId = serviceId,
            messageService = messageService,
            content = ChatContent(
                url = result.url
            ),
            msgType = "img"
        )
    } catch (e: Exception) {
        // A failed upload sends nothing, and the user sees this toast.
        Uni.showFailToast("发送图片失败")
    }
}
