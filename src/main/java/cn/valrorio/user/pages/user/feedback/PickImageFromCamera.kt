/*
 * Asks ocrService to pick an image, passing true, and returns its nullable string.
 */
package cn.valrorio.user.pages.user.feedback

import cn.valrorio.common.services.ocrService

internal suspend fun pickImageFromCamera(): String? = ocrService.pickImage(true)
