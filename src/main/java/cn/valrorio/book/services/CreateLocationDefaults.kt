/*
 * Default car location and license attribution strings, both empty unless supplied.
 */
package cn.valrorio.book.services

internal data class CreateLocationDefaults(
    val carLocation: String = "",
    val licenseAttribution: String = ""
)
