/*
 * Runs OCR through carService with native cropping always on, passing the flag as onlyTake and
 * suspending until the recognition result returns.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import cn.valrorio.common.services.RecognizeOptions
import cn.valrorio.common.services.RecognizeResult
import cn.valrorio.common.services.carService

private suspend fun drivingLicenseResult(type: Boolean): RecognizeResult {
    return carService.doRecognizeOCR(
        RecognizeOptions(
            onlyTake = type,
            nativeCrop = true,
        )
    )
}
