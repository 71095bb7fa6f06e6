/*
 * Holds one preview action's label, style, weight, optional dp width, enabled flag and click
 * callback, which does nothing by default.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

internal data class PreviewAction(
    val text: String,
    val style: PreviewActionStyle = PreviewActionStyle.Primary,
    val weight: Float = 1f,
    val widthDp: Int? = null,
    val enabled: Boolean = true,
    val onClick: () -> Unit = {},
)
