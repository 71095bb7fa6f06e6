/*
 * Holds the inputs for building poster CSS: a template JSON string, a design size defaulting to
 * 750 by 1500, and several toggle flags.
 */
package cn.valrorio.shop.pages.shop.share.render

data class BuildTemplateCssPayload(
    val templateJson: String = "",
    val designWidth: Int = 750,
    val designHeight: Int = 1500,
    val fallbackImageUrl: String = "",
    val valueMap: Map<String, String> = emptyMap(),
    val hideToggleIcon: Boolean = false,
    val fitQrHintTextWithoutTruncation: Boolean = false,
    val fitAutoWrappedQrHintSingleLine: Boolean = false
)
