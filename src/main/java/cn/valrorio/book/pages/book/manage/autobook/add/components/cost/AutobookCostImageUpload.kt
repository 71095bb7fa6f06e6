/*
 * Mutable, module-internal state for one image upload: url, tmp, ok flag, integer progress and
 * error text, with empty, false or zero defaults.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

internal data class AutobookCostImageUpload(var url : String="", var tmp : String="", var ok : Boolean=false, var progress: Int = 0, var error: String = "")
