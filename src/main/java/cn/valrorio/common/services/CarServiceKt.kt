/*
 * Holds one CarService, fetched from getInstance when the file loads, and shares it through a
 * property and a Java-named getter.
 */
package cn.valrorio.common.services


private const val OCR_IMAGE_MAX_UPLOAD_BYTES = 2726297L

val carService: CarService = CarService.getInstance()
@JvmName("getCarServiceCall") fun getCarService() = carService
