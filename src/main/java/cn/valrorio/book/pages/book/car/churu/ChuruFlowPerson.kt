/*
 * Describes one person by id, name and portrait, with zero and empty defaults.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruFlowPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
)
