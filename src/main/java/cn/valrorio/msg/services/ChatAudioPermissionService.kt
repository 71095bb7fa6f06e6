/*
 * A single shared service whose permission-result handler claims no request code: it always
 * returns false.
 */
package cn.valrorio.msg.services

val chatAudioPermissionService: ChatAudioPermissionService = ChatAudioPermissionService()

/**
 * 聊天语音的麦克风权限结果，由 MainActivity 转交。
 */
class ChatAudioPermissionService {

    // 聊天页按住说话时请求麦克风，授权后再按即可录音，没有请求码在等结果。
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean = false
}
