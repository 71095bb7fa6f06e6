/*
 * Holds the name and portrait shown for an assessing person.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class AssessPersonDisplayInfo(
    val name: String,
    val portrait: String,
)
