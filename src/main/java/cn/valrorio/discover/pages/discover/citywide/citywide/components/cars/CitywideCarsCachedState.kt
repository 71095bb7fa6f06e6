/*
 * Immutable snapshot of the citywide car list's query, rows, filter conditions and scroll keys,
 * saved and returned by CitywideCarsReturnCache.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.discover.services.CitywideCarParam

internal data class CitywideCarsCachedState(
  val param: CitywideCarParam,
  val dataList: List<CitywideCarRow>,
  val condition: Map<String, List<String>>,
  val noCars: Boolean,
  val smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  val lastRouteBrandKey: String,
  val lastMatchParamKey: String,
  val lastY: Long,
  val pendingShakeKey: String
)
