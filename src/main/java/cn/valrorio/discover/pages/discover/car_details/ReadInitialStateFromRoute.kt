/*
 * Builds the starting car-details state from route parameters via readInitialState.
 */
package cn.valrorio.discover.pages.discover.car_details

private fun readInitialStateFromRoute(route: Map<String, Any?>): CarDetailsState = readInitialState(route)
