/*
 * Suspends until the shared OCR service's image picker returns a string; onlyTake passes through
 * unchanged.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import cn.valrorio.common.services.ocrService

internal suspend fun pickLicenseImage(onlyTake: Boolean): String {
    return ocrService.pickImage(onlyTake)
}
