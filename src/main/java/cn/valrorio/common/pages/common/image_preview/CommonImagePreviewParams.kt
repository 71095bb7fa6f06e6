/*
 * Carries preview inputs with defaults: no urls, start index 0, download shown, delete hidden,
 * delAuth on, mode "lite".
 */
package cn.valrorio.common.pages.common.image_preview

internal data class CommonImagePreviewParams(
    val urls: List<String> = emptyList(),
    val index: Int = 0,
    val callbackId: String = "",
    val delAuth: Boolean = true,
    val showDelete: Boolean = false,
    val showDownload: Boolean = true,
    val mode: String = "lite"
)
