/*
 * Uploads a locally chosen video and sends it to the service conversation as a "video" message
 * holding only the uploaded URL. It follows the same order as the image path: upload on the IO
 * dispatcher, then sendMessage with the caller's shared states. Upload or send exceptions are
 * caught here and end in a failure toast.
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
 * 发送已选择的服务号视频。
 */
suspend fun sendChosenVideo(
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
        // The upload result is awaited before sending, so the message always uses the finished
        // URL.
        val result = withContext(Dispatchers.IO) {
            OssService.getInstance().uploadVideo(localPath)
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
            msgType = "video"
        )
    } catch (e: Exception) {
        // Nothing is sent after a failed upload, and the user sees this toast instead.
        Uni.showFailToast("发送视频失败")
    }
}
