/*
 * Uploads the image at the given URI to the OCR service with the current user's id and returns the
 * recognized driving-licence info.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.userService

suspend fun uploadLicenseResult(uri: String): CommonDrivingLicenseInfo =
    ocrService.uploadAndRecognize(
        userService.getUser().userId,
        uri,
    )
