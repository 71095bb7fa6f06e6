/*
 * Links an item and a bookset id to jie and dai codes, each with its name.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostDailySubjectBindItem(
    val item: String = "",
    val bsId: Long = 0L,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = "",
)
