/*
 * Toggle outcome: whether the toggle went through, and the setting to show afterwards.
 */
package cn.valrorio.user.services

data class UserVoiceToggleResult(
    val success: Boolean,
    val enabled: Boolean
)
