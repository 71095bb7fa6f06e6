/*
 * Hands image picking to the OCR service and returns its nullable path unchanged.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.common.services.ocrService

/**
 * 调用图片选择，返回图片地址。
 */
suspend fun pickDrivingLicenseImage(): String? {
    return ocrService.pickImage()
}
