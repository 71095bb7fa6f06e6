/*
 * Immutable template option whose equality and copy() compare all five fields.
 */
package cn.valrorio.common.pages.common.carsystem

data class TemplateOption(
    val key: String,
    val text: String,
    val iconRes: Int,
    val carType: String,
    val billType: String,
)
