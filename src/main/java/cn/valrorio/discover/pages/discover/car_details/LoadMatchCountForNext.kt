/*
 * Delegates to fetchMatchCount to get the match count for the next state.
 */
package cn.valrorio.discover.pages.discover.car_details

private suspend fun loadMatchCountForNext(next: CarDetailsState): Int = fetchMatchCount(next)
