/*
 * Immutable person record whose fields all default to empty, false or zero; copy() makes changed
 * versions.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class CarStatusPersonState(
    val phone: String = "",
    val noMember: Boolean = false,
    val name: String = "",
    val portrait: String = "",
    val userId: Long = 0,
    val remarks: String = ""
)
