/*
 * Holds a string value together with its name for one audio entry.
 */
package cn.valrorio.user.pages.user.setting.audio

internal data class AudioUiItem(val value: String, val name: String)
