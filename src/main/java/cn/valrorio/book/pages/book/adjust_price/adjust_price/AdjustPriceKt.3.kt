package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("AdjustPricePage")

private fun adjustPriceOpenRecord(
    state: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    priceInputState: MutableState<Int>,
    returnStateKey: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    // Closes the custom keyboard and clears focus before leaving the page.
    adjustPriceClosePriceInput(controller, manager, priceInputState)
    // Stores scroll and form under returnStateKey so the page can restore them on return.
    adjustPriceSaveReturnState(returnStateKey, scrollState, formState)
    navigator.value(
        "pages/book/adjust-price/records/records/records",
        mapOf("type" to if (state.isBook()) 0 else 1),
    )
}

private fun adjustPriceOpenPermission(
    state: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    priceInputState: MutableState<Int>,
    bookState: MutableState<Book?>,
    shopState: MutableState<Shop?>,
    returnStateKey: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    adjustPriceClosePriceInput(controller, manager, priceInputState)
    // Book access needs the admin role or the manager flag; shop access accepts either of two
    // store roles.
    val hasPermission = if (state.isBook()) {
        bookState.value?.bookRole == "管理员" || bookState.value?.managerRole == true
    } else {
        shopState.value?.storeRole == "管理员" || shopState.value?.storeRole == "管理者"
    }
    // Checked before saving return state, so a denied user leaves no stored state behind.
    if (!hasPermission) {
        Uni.showToast("您暂无操作权限")
        return
    }
    adjustPriceSaveReturnState(returnStateKey, scrollState, formState)
    navigator.value(
        "pages/book/adjust-price/permission/permission",
        mapOf("type" to if (state.isBook()) 0 else 1),
    )
}

private fun adjustPriceSubmitSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: AdjustPriceRouteState,
    currentBook: MutableState<Book?>,
    form: MutableState<AdjustPriceFormState>,
    currentShop: MutableState<Shop?>,
    returnStateKey: String,
    latestOnBack: State<() -> Unit>,
) {
    // Guards against a second submit while one is in flight; saving is set to true only after the
    // user check, so that early exit leaves nothing to reset.
    if (saving.value) {
        return
    }
    val userId = userService.user.userId
    if (userId <= 0L) {
        Uni.showFailToast("用户信息获取失败")
        return
    }

    saving.value = true
    Uni.showLoading("正在调价...")
    scope.launch {
        try {
            val url = if (routeState.isBook()) "adjustPrice/book" else "adjustPrice/shop"
            val body = when {
                routeState.isBook() -> {
                    // With no loaded book, the id falls back to bookService.bookId; zero or below
                    // aborts the request.
                    val bookId = currentBook.value?.bookId ?: bookService.bookId
                    if (bookId <= 0L) {
                        Uni.hideLoading()
                        Uni.showFailToast("账本信息获取失败")
                        // The finally block resets saving again after this return.
                        saving.value = false
                        return@launch
                    }
                    // Map plus keeps the right-hand entries, so userId and bookId override any
                    // same keys from the form.
                    form.value.toRequestMap() + mapOf(
                        "userId" to userId,
                        "bookId" to bookId,
                    )
                }

                else -> {
                    val storeId = currentShop.value?.storeId.orZero(routeState.storeId)
                    if (storeId <= 0L) {
                        Uni.hideLoading()
                        Uni.showFailToast("店铺信息获取失败")
                        saving.value = false
                        return@launch
                    }
                    form.value.toRequestMap() + mapOf(
                        "userId" to userId,
                        "storeId" to storeId,
                    )
                }
            }
            val response = httpManager.post(url, body)
            val code = response.responseCode()
            // Book adjustments accept only code 200; shop adjustments also count 600 as success.
            val success = if (routeState.isBook()) code == 200 else code == 200 || code == 600
            Uni.hideLoading()
            if (success) {
                Uni.showModal(
                    title = "提示",
                    content = "调价成功",
                    showCancel = false,
                    confirmText = "确定",
                    success = { modal ->
                        if (modal.confirm) {
                            // Runs after the modal confirm, and reads latestOnBack at that moment
                            // so the current back handler is used.
                            scope.launch {
                                latestOnBack.value()
                            }
                        }
                    },
                )
            } else {
                Uni.showFailToast(response.responseMessage("调价失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[AdjustPricePage] submitSave failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            saving.value = false
        }
    }
}

private fun adjustPriceOpenSaveConfirmModal(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: AdjustPriceRouteState,
    currentBook: MutableState<Book?>,
    form: MutableState<AdjustPriceFormState>,
    currentShop: MutableState<Shop?>,
    returnStateKey: String,
    latestOnBack: State<() -> Unit>,
) {
    Uni.showModal(
        title = "提示",
        content = "确定批量调价吗？",
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            if (result.confirm) {
                adjustPriceSubmitSave(
                    scope,
                    saving,
                    routeState,
                    currentBook,
                    form,
                    currentShop,
                    returnStateKey,
                    latestOnBack,
                )
            }
        },
    )
}

private fun adjustPriceOnSave(
    state: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    priceInputState: MutableState<Int>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    currentBook: MutableState<Book?>,
    currentShop: MutableState<Shop?>,
    returnStateKey: String,
    latestOnBack: State<() -> Unit>,
) {
    adjustPriceClosePriceInput(controller, manager, priceInputState)
    when {
        // Vehicle selection is checked before prices, so an empty selection reports that first.
        formState.value.ids.isEmpty() -> Uni.showToast("请选择车辆")
        !formState.value.canSave(state.isBook()) -> Uni.showToast("请填写价格")
        else -> adjustPriceOpenSaveConfirmModal(scope, saving, state, currentBook, formState, currentShop, returnStateKey, latestOnBack)
    }
}
