/*
 * Builds the starting page state from the route arguments with readInitialState.
 */
package cn.valrorio.book.pages.book.car.car_details

fun loadInitialState(route: Map<String, Any?>): CarDetailsState = readInitialState(route)
