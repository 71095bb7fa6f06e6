/*
 * Holds a check flag and a list of persons, defaulting to false and empty.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruFlowLevel(
    val check: Boolean = false,
    val persons: List<ChuruFlowPerson> = emptyList()
)
