/*
 * Delegates to fetchShareData to build share data for the given state.
 */
package cn.valrorio.discover.pages.discover.car_details

private suspend fun loadShareData(state: CarDetailsState): CarDetailsShareData = fetchShareData(state)
