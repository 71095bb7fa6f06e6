/*
 * Deletes the currently shown cost from its bill on the server, with a loading indicator around
 * the request. A non-200 code shows the server's msg, or a default failure text. On success it
 * shows a toast and broadcasts the change through emitCostUpdated with reason "删除". It then waits
 * one second and finishes the page. Other exceptions are logged and reported as a network failure.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode

internal suspend fun deleteCostItem(
    billId: MutableState<Long>,
    currentCost: MutableState<CommonCostItem>,
    bookId: MutableState<Long>,
    routeIndex: Int,
    billType: String,
    routeCostList: List<CommonCostItem>,
    cacheKey: String,
    latestOnBack: State<(() -> Unit)?>
) {
    Uni.showLoading("正在删除")
    try {
        val response = httpManager.post<Map<String, Any?>>(
            "bill/delete/cost/item",
            mapOf(
                "billId" to billIdOf(billId),
                "costList" to listOf(currentCostOf(currentCost).costId),
                "userId" to userService.user.userId,
                "bookId" to bookIdOf(bookId)
            )
        )
        // The loading indicator is hidden before the code is checked, so both the failure return
        // and the success path clear it. The catch blocks cover a throwing request.
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showFailToast(asString(response["msg"], "删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        emitCostUpdated(
            routeIndex = routeIndex,
            billType = billType,
            routeCostList = routeCostList,
            billId = billId,
            bookId = bookId,
            currentCost = currentCost,
            reason = "删除"
        )
        delay(1000)
        finishPage(cacheKey, latestOnBack)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        costLogger.error("[CostPage] delete failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
