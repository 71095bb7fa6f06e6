package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.common.services.CommonDrivingLicenseInfo
import cn.valrorio.common.services.OcrService
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.ossService

/**
 * 上传图片并接收识别结果。
 */
suspend fun recognizeDrivingLicenseResult(userId: Long, imagePath: String): CommonDrivingLicenseInfo? {
    // A null result must be handled by the caller.
    return ocrService.uploadAndRecognize(userId = userId, imagePath = imagePath)
}

// Uploads the picked licence photo and reads the recognised fields (plate, VIN, engine number)
// from the driving-licence OCR reply; null when recognition gives nothing.
internal suspend fun OcrService.uploadAndRecognize(userId: Long, imagePath: String): CommonDrivingLicenseInfo? {
    val url = ossService.uploadImage(imagePath).url
    val data = carService.recognizeOCR(url = url, isDrivingLicense = true) ?: return null
    val info = data["info"] as? Map<*, *> ?: data
    fun text(key: String) = info[key]?.toString().orEmpty()
    return CommonDrivingLicenseInfo(
        vin = text("vin"),
        drivingLicense = url,
        carOwner = text("owner"),
        licensePlate = text("plateNumber"),
        engineNumber = text("engineNumber"),
    )
}
