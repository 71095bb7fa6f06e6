/*
 * Lets the user pick a licence image through the OCR service.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import cn.valrorio.common.services.ocrService

suspend fun pickLicenseUri(onlyTake: Boolean): String? =
    ocrService.pickImage(onlyTake)
