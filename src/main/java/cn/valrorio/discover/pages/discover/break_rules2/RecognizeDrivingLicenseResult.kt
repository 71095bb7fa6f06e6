package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.ocrService

/**
 * 上传图片并接收识别结果。
 */
suspend fun recognizeDrivingLicenseResult(userId: Long, imagePath: String): CommonDrivingLicenseInfo? {
    // A null result must be handled by the caller.
    return ocrService.uploadAndRecognize(userId = userId, imagePath = imagePath)
}
