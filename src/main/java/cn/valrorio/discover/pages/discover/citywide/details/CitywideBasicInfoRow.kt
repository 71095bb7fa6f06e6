/*
 * Label and value text pair, two display flags off by default, width 57.5 and margin 5.
 */
package cn.valrorio.discover.pages.discover.citywide.details

internal data class CitywideBasicInfoRow(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
    val ghost: Boolean = false,
    val labelWidth: Float = 57.5f,
    val valueMarginLeft: Float = 5f
)
