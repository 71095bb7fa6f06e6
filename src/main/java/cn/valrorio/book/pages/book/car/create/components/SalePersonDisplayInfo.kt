/*
 * Holds a name, a portrait string and a numeric user id.
 */
package cn.valrorio.book.pages.book.car.create.components

private data class SalePersonDisplayInfo(
    val name: String,
    val portrait: String,
    val userId: Long
)
