/*
 * Four states a notice setting can take; private, so usable only in this file.
 */
package cn.valrorio.user.pages.user.setting.notice

/**
 * 设置状态
 */
private enum class NoticeSettingState {
    Disabled,

    Enabled,

    None,

    Unsupported
}
