/*
 * Recomputes the match count for a hydrated state by calling fetchMatchCount.
 */
package cn.valrorio.discover.pages.discover.car_details

private suspend fun reloadFromHistoryMatchCount(hydrated: CarDetailsState): Int =
  fetchMatchCount(hydrated)
