/*
 * Downloads the customer service QR code and saves it to the photo album, clearing the saving flag
 * and writing a status message on every return path.
 */
package cn.valrorio.common.components

import android.content.Context
import androidx.compose.runtime.MutableState

// 下载客服二维码并保存到相册，结果写入状态文本
private suspend fun saveServiceQr(
  context: Context,
  savingServiceQr: MutableState<Boolean>,
  serviceStatusText: MutableState<String>,
) {
  val bytes = downloadServiceQr(context)
  // A blank download result ends here, before anything is saved.
  if (bytes.isBlank()) {
    savingServiceQr.value = false
    serviceStatusText.value = "下载失败，请稍后重试"
    return
  }
  val ok = saveServiceQrToAlbum(bytes)
  savingServiceQr.value = false
  serviceStatusText.value = if (ok) "二维码已保存到相册，请微信扫码添加客服" else "保存失败，请检查相册权限"
}
