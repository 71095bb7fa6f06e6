package cn.valrorio.msg.services

val chatAudioPermissionService: ChatAudioPermissionService = ChatAudioPermissionService()

/**
 * 聊天语音的麦克风权限结果，由 MainActivity 转交。
 */
class ChatAudioPermissionService {

    // 发起麦克风请求的聊天页不在本工程中，没有请求码在等结果。
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean = false
}
