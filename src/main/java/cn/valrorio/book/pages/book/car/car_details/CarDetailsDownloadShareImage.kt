/*
 * Downloads the share image named by the share data's configImg field.
 */
package cn.valrorio.book.pages.book.car.car_details

internal suspend fun carDetailsDownloadShareImage(data: CarDetailsShareData) {
    downloadCarDetailsShareImage(data.configImg)
}
