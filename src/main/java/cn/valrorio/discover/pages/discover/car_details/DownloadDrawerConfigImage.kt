/*
 * Downloads the config image named in the given share data.
 */
package cn.valrorio.discover.pages.discover.car_details

internal suspend fun downloadDrawerConfigImage(data: CarDetailsShareData) {
    downloadCarDetailsShareImage(data.configImg)
}
