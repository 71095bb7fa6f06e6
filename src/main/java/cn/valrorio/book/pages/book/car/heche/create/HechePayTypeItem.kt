/*
 * Describes one pay type entry; every field has a default, so it can be built without arguments.
 */
package cn.valrorio.book.pages.book.car.heche.create

data class HechePayTypeItem(
    val id: Long = 0L,
    val itemName: String = "",
    val sort: Int = 0,
    val balance: Double = 0.0,
)
