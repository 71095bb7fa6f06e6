/*
 * Runs a delete action from start to finish. It shows a loading indicator and sends the delete
 * request on the IO dispatcher. On failure it reports the problem. On a 200 code it confirms the
 * delete, emits reload and save events, waits a second, clears the page cache and navigates back.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.asHecheString
import cn.valrorio.common.utils.Uni
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.responseCode

internal suspend fun deleteHecheClick(
    routeState: MutableState<HecheRouteState>,
    heche: MutableState<HecheEntry>,
    book: MutableState<HecheBookData>,
    onBackState: State<() -> Unit>,
) {
    Uni.showLoading()
    // deleteHecheResponse sets this only when the request throws, which lets the caller tell a
    // network failure apart from a server rejection.
    val networkError = Ref.BooleanRef()
    val response = withContext(Dispatchers.IO) {
        deleteHecheResponse(routeState, heche, book, networkError)
    }
    Uni.hideLoading()
    // A null response only comes from a thrown request, so the flag is set then. A non-200 reply
    // shows the server's msg, with the given fallback text passed to asHecheString.
    if (response == null || responseCode(response) != 200) {
        Uni.showToast(
            if (networkError.element) "网络异常，请稍后再试"
            else response?.get("msg").asHecheString("删除失败"),
        )
        return
    }
    Uni.showToast("删除成功")
    emitInvestmentReload(routeState, book, "删除")
    emitSavePayload(routeState, "删除")
    delay(1_000)
    // The cache is cleared only on the success path, so a failed delete leaves the cached page
    // state in place.
    HecheCreatePageStateCache.clear()
    getOnBack(onBackState).invoke()
}
