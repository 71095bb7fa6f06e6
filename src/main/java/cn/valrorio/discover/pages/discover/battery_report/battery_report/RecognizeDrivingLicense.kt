/*
 * Sends an image URI and the signed-in user's ID to the OCR service's upload-and-recognize
 * extension, returning the driving-licence info it yields, which may be null.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import cn.valrorio.discover.pages.discover.break_rules2.uploadAndRecognize
import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.userService

internal suspend fun recognizeDrivingLicense(uri: String): CommonDrivingLicenseInfo? {
    return ocrService.uploadAndRecognize(
        userService.user.userId,
        uri
    )
}
