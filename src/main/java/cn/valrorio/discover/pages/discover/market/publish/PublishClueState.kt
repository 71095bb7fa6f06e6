/*
 * Immutable snapshot of the publish form, so a change means replacing the whole value; the
 * defaults give an empty form with 全款 payment and 30 days.
 */
package cn.valrorio.discover.pages.discover.market.publish

data class PublishClueState(
  val brand: List<PublishBrandItem> = emptyList(),
  val carAge: String = "",
  val startDate: String = "",
  val endDate: String = "",
  val outsideColor: List<String> = emptyList(),
  val insideColor: List<String> = emptyList(),
  val buyType: String = "全款",
  val licensePlate: String = "",
  val city: String = "",
  val days: Int = 30,
  val remarks: String = ""
)
