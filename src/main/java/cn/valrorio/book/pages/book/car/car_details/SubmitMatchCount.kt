/*
 * Gets the match count for the next state through fetchMatchCount, like reloadMatchCount.
 */
package cn.valrorio.book.pages.book.car.car_details

suspend fun submitMatchCount(next: CarDetailsState): Int = fetchMatchCount(next)
