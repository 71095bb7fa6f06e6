/*
 * Runs OCR on a driving-license image URI for the signed-in user.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import cn.valrorio.discover.pages.discover.break_rules2.uploadAndRecognize
import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.userService

internal suspend fun recognizeLicense(uri: String): CommonDrivingLicenseInfo? {
    // Returns the OCR call's nullable result unchanged to the caller.
    return ocrService.uploadAndRecognize(userService.user.userId, uri)
}
