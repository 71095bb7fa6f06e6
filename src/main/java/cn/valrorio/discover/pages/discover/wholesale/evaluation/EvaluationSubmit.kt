/*
 * Builds the request body for a wholesale order evaluation by copying the evaluate map and
 * overwriting keys with the caller's form values. It sends the body off the main thread and then
 * reports the outcome. Loading is shown before the call and hidden after it returns. On success
 * the body is fired under "wholesale.order.status" before navigating back; on failure the response
 * message is toasted.
 */
package cn.valrorio.discover.pages.discover.wholesale.evaluation

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.citywide.common.cwLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitWholesaleEvaluation(
  evaluate: Map<String, Any>,
  onBack: () -> Unit,
  order: Map<String, Any>,
  userId: Long,
  result: String,
  solutionType: String,
  terminationReason: String,
  reasonImages: List<String>,
  creditScore: Int,
  serviceScore: Int,
  reliabilityScore: Int,
  remarks: String,
  evaluationImages: List<String>,
  anonymous: Boolean,
) {
  Uni.showLoading("\u8bf7\u7a0d\u5019...")
  // Copying leaves the caller's evaluate map unchanged, and any of its keys not overwritten below
  // go into the request as they are.
  val body = evaluate.toMutableMap()
  body["evaluateId"] = evaluate.cwLong("evaluateId")
  // the order's own id is the default when it carries no orderId
  body["orderId"] = order.cwLong("orderId", order.cwLong("id"))
  body["userId"] = userId
  body["result"] = result
  body["solutionType"] = solutionType
  body["terminationReason"] = terminationReason.trim()
  body["reasonImgList"] = reasonImages
  body["chengxin"] = creditScore
  body["fuwu"] = serviceScore
  body["kaopu"] = reliabilityScore
  body["remarks"] = remarks.trim()
  body["imgList"] = evaluationImages
  body["cryptonym"] = anonymous
  // Suspends on the IO dispatcher, so hideLoading below runs only once the call has returned.
  val response = withContext(Dispatchers.IO) { submitEvaluateAction(body) }
  Uni.hideLoading()
  if (response.success) {
// This is the same map that was sent, not a copy, so the event carries exactly the submitted
// fields.
val updatedOrder = body
EventUtil.fireSticky("wholesale.order.status", updatedOrder)
    // The toast text depends only on whether result equals one fixed literal; any other value gets
    // the second message.
    Uni.showSuccessToast(if (result == "\u6210\u529f") "\u5df2\u5b8c\u6210\u4ea4\u6613" else "\u5df2\u7ec8\u6b62\u4ea4\u6613")
    onBack()
  } else {
    Uni.showFailToast(response.message)
  }
}
