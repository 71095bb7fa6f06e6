/*
 * Person on a comparison entry: name, user id and portrait, all defaulted.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

data class ComparePerson(
    val name: String = "",
    val userId: Long = 0,
    val portrait: String = "",
)
