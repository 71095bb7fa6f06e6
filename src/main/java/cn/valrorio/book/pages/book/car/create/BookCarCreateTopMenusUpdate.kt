/*
 * Toggles the top-menu setting through BillService on the IO dispatcher, then updates the topMenus
 * state and reports the outcome through Uni.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class BookCarCreateTopMenusUpdate(
    private val value: Boolean,
    private val billService: BillService,
    private val topMenus: MutableState<Boolean>
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The state write below runs after withContext returns, back on the caller's dispatcher
        // rather than on IO.
        val result = withContext(Dispatchers.IO) { billService.toggleTopMenus() }
        if (result.success) {
            // Prefer the value reported back by the service, falling back to the requested one
            topMenus.value = asCreateBoolean(result.data?.get("topMenus"), value)
            Uni.showSuccessToast(result.message)
        } else {
            Uni.showFailToast(result.message.ifBlank { "设置失败" })
        }
    }
}
