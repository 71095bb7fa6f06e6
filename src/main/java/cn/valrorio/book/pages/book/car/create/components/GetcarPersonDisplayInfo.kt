/*
 * Same three fields as ExitPersonDisplayInfo, all required, in a separate type.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class GetcarPersonDisplayInfo(
    val name: String, val portrait: String, val userId: Long
)
