/*
 * Returns the string from ocrService.pickImage(true) and never uses its CoroutineScope receiver.
 */
package cn.valrorio.msg.pages.msg.report

import cn.valrorio.common.services.ocrService

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.chooseFromCameraPickImage(): String = ocrService.pickImage(true)
