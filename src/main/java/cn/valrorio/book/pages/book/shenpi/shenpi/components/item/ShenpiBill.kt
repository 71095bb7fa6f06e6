/*
 * Immutable value pairing a first image string with a car system string, both defaulted so either
 * can be omitted.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

data class ShenpiBill(
    val firstImg: String = "",
    val carSystem: String = ""
)
