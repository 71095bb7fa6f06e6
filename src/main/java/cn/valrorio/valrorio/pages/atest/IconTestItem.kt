package cn.valrorio.valrorio.pages.atest

/**
 * One icon of the icon demo grid: the label under it and the font symbol drawn.
 */
internal data class IconTestItem(val name: String, val symbol: String)
