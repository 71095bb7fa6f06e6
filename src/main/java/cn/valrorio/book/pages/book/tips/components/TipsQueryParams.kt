/*
 * Carries one query's choices: the page index, a selected value per category, chosen persons and
 * search text.
 */
package cn.valrorio.book.pages.book.tips.components

import cn.valrorio.common.models.PersonFilterRef

/**
 * brand, location, carport and filter share the same default string, and pageIndex starts at 1.
 */
data class TipsQueryParams(
    val pageIndex: Int = 1,
    val type: String = "",
    val brand: String = "全部",
    val brandInfo: TipsBrandInfo = TipsBrandInfo(),
    val location: String = "全部",
    val carport: String = "全部",
    val filter: String = "全部",
    val getcarPersons: List<PersonFilterRef> = emptyList(),
    val positive: String = "收车日期从近到远",
    val search: String = ""
)
