/*
 * Runs the stock exit on the IO dispatcher behind a loading indicator and reports the outcome by
 * toast. On success it leaves the page after a short pause.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun exitStockClick(
    isExit: Boolean,
    billService: BillService,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
                                                    // isExit only picks the messages; both modes call
                                                    // exitStock.
                                                    Uni.showLoading(if (isExit) "退库中..." else "还原中...")
    val r = withContext(Dispatchers.IO) { billService.exitStock() }
    Uni.hideLoading()
    // On failure the page stays open, and a blank message is replaced by a generic failure text.
    if (!r.success) {
        Uni.showFailToast(r.message.ifBlank { "操作失败" })
        return
    }
    Uni.showSuccessToast(if (isExit) "退库成功" else "还原成功")
    // The success toast stays up for 600 ms before leavePage runs.
    delay(600)
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
                }
