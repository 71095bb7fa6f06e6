/*
 * Immutable new-car entry; since every field has a default, NewCarData() builds an empty value.
 */
package cn.valrorio.discover.services

data class NewCarData(
    val id: Long = 0,
    val name: String = "",
    val img: String = "",
    val isVideo: Boolean = false
)
