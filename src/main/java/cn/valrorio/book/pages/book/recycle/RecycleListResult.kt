/*
 * Holds a status code, a message and a list of recycle items.
 */
package cn.valrorio.book.pages.book.recycle

data class RecycleListResult(
    val status: Int = -1,
    val msg: String = "",
    val list: List<RecycleItemData> = emptyList()
)
