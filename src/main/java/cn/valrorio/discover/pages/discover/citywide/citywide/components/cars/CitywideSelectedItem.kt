/*
 * Pairs a filter type with its displayed text, and equality compares both fields.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

data class CitywideSelectedItem(
  val type: String,
  val text: String
)
