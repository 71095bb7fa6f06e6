/*
 * Uploads the chosen images one at a time on the IO dispatcher while a loading indicator shows.
 * Each returned URL is appended to the alarm's image list, and any failures are reported
 * afterwards in a single toast.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chooseImagesTask(uris: List<String>, remain: Int, alarm: MutableState<AlarmData>, showSave: MutableState<Boolean>) {
  Uni.showLoading("上传中...")
  var failed = 0
  val list = mutableListOf<String>()
  // Only the first remain URIs are uploaded. A thrown error or a blank URL each count as one
  // failure.
  uris.take(remain).forEach { uri ->
    val url = runCatching { withContext(Dispatchers.IO) { uploadImageUrl(uri) } }
      .getOrElse { logger.error("[BookCarAlarm] upload image failed", it.message ?: ""); "" }
    if (url.isBlank()) failed++ else list.add(url)
  }
  Uni.hideLoading()
  if (list.isNotEmpty()) {
    // The merged list is capped at three, so two existing images plus two new ones keep only the
    // first three.
    setAlarmState(alarm, alarmState(alarm).copy(imgList = (alarmState(alarm).imgList + list).take(3)))
    setShowSaveState(showSave, true)
  }
  if (failed > 0) Uni.showFailToast("部分图片上传失败")
}
