/*
 * Single-choice filters are Strings and multi-choice filters are Lists. A default-constructed
 * instance carries the literal defaults 全国, 不限, 全部 and empty lists.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import cn.valrorio.discover.services.CitywideBrandItem

/**
 * Data class equality compares every field, so results with identical selections, including
 * CitywideFilterResult() itself, are equal.
 */
internal data class CitywideFilterResult(
  val location: String = "全国",
  val brand: List<CitywideBrandItem> = emptyList(),
  val cartype: List<String> = emptyList(),
  val priceRate: String = "不限",
  val gearbox: String = "全部",
  val outColor: List<String> = emptyList(),
  val innerColor: List<String> = emptyList(),
  val carAge: String = "全部",
  val environmentalStandard: List<String> = emptyList(),
  val vehicleMileage: String = "不限",
  val driveMode: List<String> = emptyList(),
  val zuowei: List<String> = emptyList(),
  val displacement: String = "不限",
  val fuel: List<String> = emptyList()
)
