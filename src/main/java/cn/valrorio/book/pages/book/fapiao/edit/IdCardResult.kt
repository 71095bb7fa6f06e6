/*
 * Runs account OCR through ocrService, passing the flag as onlyTake and suspending until the
 * recognition result is returned.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import cn.valrorio.common.services.AccountRecognizeOptions
import cn.valrorio.common.services.AccountRecognizeResult
import cn.valrorio.common.services.ocrService

private suspend fun idCardResult(type: Boolean): AccountRecognizeResult {
    return ocrService.recognizeOCR(
        AccountRecognizeOptions(onlyTake = type)
    )
}
