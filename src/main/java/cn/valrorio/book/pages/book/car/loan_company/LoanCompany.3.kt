package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onSelectClick(
    selectedName: MutableState<String>,
    routeState: MutableState<LoanCompanyRouteState>,
    onBack: State<() -> Unit>,
    item: LoanCompanyItem,
) {
    selectedName.value = item.itemName
    emitAndBack(routeState, onBack, item.itemName)
}

private fun onSaveClick(
    inputName: MutableState<String>,
    routeState: MutableState<LoanCompanyRouteState>,
    onBack: State<() -> Unit>,
) {
    val name = inputName.value.trim()
    // A blank name shows a toast and neither emits a value nor goes back.
    if (name.isBlank()) {
        Uni.showToast("\u8bf7\u586b\u5199\u8f66\u8d37\u516c\u53f8")
        return
    }
    emitAndBack(routeState, onBack, name)
}

private suspend fun onPromptConfirm(
    logger: Logger,
    book: MutableState<LoanCompanyBookData>,
    customItems: MutableState<List<LoanCompanyItem>>,
    selectedName: MutableState<String>,
    inputName: MutableState<String>,
    name: String,
) {
    val itemName = name.trim()
    // A blank prompt result is dropped without a toast, the same as cancelling.
    if (itemName.isBlank()) {
        return
    }
    // A bookId of zero or below sends no request.
    if (book.value.bookId <= 0L) {
        Uni.showToast("\u8d26\u672c\u4fe1\u606f\u7f3a\u5931")
        return
    }
    try {
        Uni.showLoading("\u6b63\u5728\u6dfb\u52a0")
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "customItem/add/item",
                mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "itemName" to itemName,
                    "itemStatus" to "",
                    "itemType" to "loanCompany",
                ),
            )
        }
        // Loading is hidden on both the response path and the exception path, so a thrown request
        // never leaves it on screen.
        Uni.hideLoading()
        // Only code 200 counts as success; any other code shows the server message or the fallback
        // text, and the list is not reloaded.
        if (response.responseCode() == 200) {
            Uni.showSuccessToast("\u6dfb\u52a0\u6210\u529f")
            loadCustomItems(logger, book, customItems, selectedName, inputName)
        } else {
            Uni.showFailToast(response.responseMessage("\u6dfb\u52a0\u5931\u8d25"))
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[LoanCompany] add custom item failed", e.message ?: "")
        Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5")
    }
}

private fun onAddClick(
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<LoanCompanyBookData>,
    customItems: MutableState<List<LoanCompanyItem>>,
    selectedName: MutableState<String>,
    inputName: MutableState<String>,
) {
    Uni.showModal(
        title = "\u6dfb\u52a0\u5e38\u7528\u8f66\u8d37\u516c\u53f8",
        content = "",
        showCancel = true,
        cancelText = "\u53d6\u6d88",
        confirmText = "\u786e\u5b9a",
        editable = true,
        placeholderText = "\u8bf7\u8f93\u5165",
        maxLength = 9,
    ) { result ->
        if (result.confirm) {
            // onPromptConfirm suspends, so it runs in the caller's scope and only after confirm.
            scope.launch {
                onPromptConfirm(logger, book, customItems, selectedName, inputName, result.content)
            }
        }
    }
}

private fun onCustomClick(
    book: MutableState<LoanCompanyBookData>,
    openPage: State<(String, Map<String, Any>) -> Unit>,
    customItems: MutableState<List<LoanCompanyItem>>,
) {
    // Any one of the three flags is enough to allow editing; without all three the modal is shown
    // and the page is not opened.
    if (book.value.bookRole != "\u7ba1\u7406\u5458" && !book.value.managerRole && !book.value.customItem) {
        Uni.showModal(
            content = "\u60a8\u6682\u65e0\u81ea\u5b9a\u4e49\u9879\u76ee\u540d\u79f0\u7684\u6743\u9650\uff0c\u5982\u9700\u81ea\u5b9a\u4e49\u8bf7\u8054\u7cfb\u6b64\u8d26\u672c\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002",
            showCancel = false,
            confirmText = "\u786e\u5b9a",
        )
        return
    }
    openPage.value(
        "pages/book/common/custom/edit",
        mapOf(
            "title" to "\u7f16\u8f91\u8f66\u8d37\u516c\u53f8",
            "type" to "loanCompany",
            "book" to book.value.toRouteMap(),
            "customItems" to customItems.value.map { it.toRouteMap() },
        ),
    )
}

private fun DisposableEffectScope.observeResume(
    owner: LifecycleOwner,
    ready: MutableState<Boolean>,
    scope: CoroutineScope,
    hasResumed: MutableState<Boolean>,
    logger: Logger,
    book: MutableState<LoanCompanyBookData>,
    customItems: MutableState<List<LoanCompanyItem>>,
    selectedName: MutableState<String>,
    inputName: MutableState<String>,
): DisposableEffectResult {
    // Until ready is true no observer is registered, so resumes before then are neither counted
    // nor trigger a reload; the effect is expected to rerun once ready changes.
    if (!ready.value) {
        return onDispose {}
    }
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The first resume only marks the page as shown; later resumes reload the custom items.
            if (hasResumed.value) {
                scope.launch {
                    loadCustomItems(logger, book, customItems, selectedName, inputName)
                }
                return@LifecycleEventObserver
            }
            hasResumed.value = true
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops later resumes from launching reloads into a scope
    // that belongs to a page no longer shown.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}
