package cn.valrorio.discover.pages.discover.wholesale.evaluation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.citywide.common.cwLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitEvaluation(
  original: Map<String, Any>,
  onBack: () -> Unit,
  order: Map<String, Any>,
  userId: Long,
  resultState: MutableState<String>,
  solutionTypeState: MutableState<String>,
  terminationReasonState: MutableState<String>,
  reasonImagesState: MutableState<List<String>>,
  chengxinState: MutableIntState,
  fuwuState: MutableIntState,
  kaopuState: MutableIntState,
  remarksState: MutableState<String>,
  imagesState: MutableState<List<String>>,
  cryptonymState: MutableState<Boolean>,
) {
  Uni.showLoading("\u8bf7\u7a0d\u5019...")
  // Starts from a copy of the original evaluation so fields not set below are sent unchanged; the
  // caller's map is not modified.
  val body = original.toMutableMap()
  body["evaluateId"] = cwLong(original, "evaluateId")
  // the order's own id is the default when it carries no orderId
  body["orderId"] = cwLong(order, "orderId", cwLong(order, "id"))
  body["userId"] = userId
  body["result"] = resultState.value
  body["solutionType"] = solutionTypeState.value
  body["terminationReason"] = terminationReasonState.value.trim()
  body["reasonImgList"] = reasonImagesState.value
  body["chengxin"] = chengxinState.intValue
  body["fuwu"] = fuwuState.intValue
  body["kaopu"] = kaopuState.intValue
  body["remarks"] = remarksState.value.trim()
  body["imgList"] = imagesState.value
  body["cryptonym"] = cryptonymState.value
  // The request runs on the IO dispatcher; the loading indicator is hidden after it returns,
  // whether or not it succeeded.
  val result = withContext(Dispatchers.IO) { evaluationAction(body) }
  Uni.hideLoading()
  if (result.success) {
val updatedOrder = body
// Sticky, so a listener that subscribes later still receives the submitted body as the new order
// status.
EventUtil.fireSticky("wholesale.order.status", updatedOrder)
    // The toast wording depends on whether the chosen result matches the success value.
    Uni.showSuccessToast(if (resultState.value == "\u6210\u529f") "\u5df2\u5b8c\u6210\u4ea4\u6613" else "\u5df2\u7ec8\u6b62\u4ea4\u6613")
    // Leaves the page only on success; on failure the user stays with the entered values intact.
    onBack()
  } else {
    Uni.showFailToast(result.message)
  }
}
