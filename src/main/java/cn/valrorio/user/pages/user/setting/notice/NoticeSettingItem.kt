package cn.valrorio.user.pages.user.setting.notice

/**
 * 推送类型
 */
internal data class NoticeSettingItem(
    val id: String,
    val group: String,
    val name: String,
    val voiceSupported: Boolean,
    val xiaomiVoiceSupported: Boolean = false
)
