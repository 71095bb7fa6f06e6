/*
 * Sends an approval decision on a sold record's cost to the server. On a 200 status it folds the
 * returned cost id and recheck flags into the cost state. It then fires refresh events and closes
 * the page. On failure it shows a toast and leaves the state unchanged.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleApprovalRequest(
  resultText: String,
  soldIdState: MutableState<Long>,
  cstIdState: MutableState<Long>,
  bookState: MutableState<CostBookInfo>,
  costState: MutableState<CostData>,
  itemCallbackId: String,
  latestOnBackState: State<() -> Unit>
) {
  try {
    Uni.showLoading("审批中...")
    val res = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "customer/sold/handleAppr",
        mapOf(
          "soldId" to soldIdValue(soldIdState),
          "cstId" to cstIdValue(cstIdState),
          "userId" to runtimeUserId(),
          "bookId" to bookInfoValue(bookState).bookId,
          "type" to 0,
          "result" to resultText,
          "remarks" to costDataValue(costState).approval.reply,
          "costList" to listOf(costDataValue(costState).toPayload())
        )
      )
    }
    // Loading is hidden here on the normal path and again in the catch block, because an exception
    // skips this line.
    Uni.hideLoading()

    if (responseStatus(res) == 200) {
      val data = asMap(res["data"])
      updateCost(costState) {
        val nextCostId = asLong(data?.get("costId"))
        val recheckStep = asInt(data?.get("recheckStep"))
        val recheck = asBoolean(data?.get("recheck"), it.approval.recheck)
        // A rejection always sets 已拒绝. Otherwise, recheck true keeps the state 待审批 and leaves
        // lastApproval unchanged, while false marks both as 已同意. A costId or recheckStep of 0 or
        // less keeps the old value; for example, a costId of 0 keeps it.costId.
        it.copy(
          costId = nextCostId.takeIf { value -> value > 0 } ?: it.costId,
          approval = it.approval.copy(
            state = if (resultText == "拒绝") "已拒绝" else if (recheck) "待审批" else "已同意",
            recheck = recheck,
            recheckStep = recheckStep.takeIf { step -> step > 0 } ?: it.approval.recheckStep
          ),
          lastApproval = if (resultText == "拒绝") "已拒绝" else if (recheck) it.lastApproval else "已同意"
        )
      }
      Uni.showSuccessToast("审批成功")
      // Refresh events fire only on success, before finishPage closes the page.
      emitApprovalWaitingRefresh(costState, soldIdState)
      emitCostUpdated(costState, soldIdState, "审批")
      EventUtil.fireSticky("refreshShenpi", mapOf("force" to true, "refresh" to true))
      finishPage(itemCallbackId, latestOnBackState)
    } else {
      Uni.showFailToast(responseMsg(res, "审批失败"))
    }
  } catch (e: Exception) {
    Uni.hideLoading()
    logger.error("[CustomerSoldCost] handle approval failed", e.message)
    Uni.showFailToast("网络异常，请稍后再试")
  }
}
