/*
 * Pairs each status color's hex string with the color resource used to display it.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

import cn.valrorio.book.R

enum class CompareStatusColor(val rawValue: String, val colorRes: Int) {
    /**
     * None has an empty hex string and is the default in CompareResultItem.
     */
    None("", R.color.color_333333),
    Green("#279f45", R.color.color_279F45),
    Yellow("#DCA900", R.color.color_DCA900),
    Red("#C40000", R.color.color_C40000)
}
