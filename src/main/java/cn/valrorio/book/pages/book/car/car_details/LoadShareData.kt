/*
 * Loads share data for a car details state by delegating to fetchShareData.
 */
package cn.valrorio.book.pages.book.car.car_details

suspend fun loadShareData(state: CarDetailsState): CarDetailsShareData = fetchShareData(state)
