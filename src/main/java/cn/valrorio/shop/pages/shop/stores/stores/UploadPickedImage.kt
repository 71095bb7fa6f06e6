/*
 * Uploads a picked image under a loading indicator, then passes onChange a state copy holding the
 * returned non-blank URL.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni

suspend fun uploadPickedImage(uri: String, state: AskSellState, onChange: (AskSellState) -> Unit) {
  Uni.showLoading("上传中...")
  // Upload exceptions become null, so they reach the failure toast.
  val result = runCatching { OssService.getInstance().uploadImage(uri) }.getOrNull()
  Uni.hideLoading()
  if (result == null || result.url.isBlank()) {
    Uni.showFailToast("选择或上传失败")
  } else {
    onChange(state.copy(url = result.url))
  }
}
