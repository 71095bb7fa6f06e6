/*
 * Gets the match count for the given state by delegating to fetchMatchCount.
 */
package cn.valrorio.book.pages.book.car.car_details

suspend fun reloadMatchCount(hydrated: CarDetailsState): Int = fetchMatchCount(hydrated)
