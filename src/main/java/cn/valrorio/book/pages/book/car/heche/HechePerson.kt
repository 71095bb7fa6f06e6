/*
 * Mutable record of a person: numeric userId, name and portrait, defaulting to 0 and empty
 * strings.
 */
package cn.valrorio.book.pages.book.car.heche

data class HechePerson(
    var userId: Long = 0,
    var name: String = "",
    var portrait: String = "",
)
