/*
 * Fetches the match count for the hydrated state; the result may be null.
 */
package cn.valrorio.book.pages.book.car.car_details

internal suspend fun loadMatchCount(hydrated: CarDetailsState): Int? {
    return fetchMatchCount(hydrated)
}
