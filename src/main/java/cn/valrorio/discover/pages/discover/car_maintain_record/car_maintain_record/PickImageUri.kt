/*
 * Suspends while ocrService picks an image, passing onlyTake through unchanged.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import cn.valrorio.common.services.ocrService

suspend fun pickImageUri(onlyTake: Boolean): String = ocrService.pickImage(onlyTake)
