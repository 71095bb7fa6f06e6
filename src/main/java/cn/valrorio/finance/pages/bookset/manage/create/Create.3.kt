package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun submitCreate(
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    form: MutableState<CreateBooksetForm>,
    isInit: MutableState<Boolean>,
    returnStateKey: String,
    onNavigate: (String, Map<String, Any>) -> Unit,
    logger: Logger
) {
    // Ignores repeat taps while a request is in flight.
    if (isSubmittingNow(isSubmitting)) return
    val userId = userService.runtimeUserId
    // A non-positive id means no usable signed-in user, so nothing is sent.
    if (userId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录后重试")
        return
    }

    setSubmitting(isSubmitting, true)
    // Stores the user id back into the form before the request starts.
    val payload = readForm(form).copy(userId = userId)
    writeForm(form, payload)

    Uni.showLoading(if (isInitMode(isInit)) "正在初始化" else "正在新建")
    scope.launch {
        // The request map is built from the form as it is when the coroutine runs.
        val request = readForm(form).copy(userId = userId).toRequestMap()
        val path = if (isInitMode(isInit)) "finance/bookset/init" else "finance/bookset/crt"
        try {
            try {
            val response = httpManager.post<Map<String, Any>>(path, request)

            when (response.responseCode()) {
                200 -> {
                    val data = response["data"].asMap()
                    // Entries that fail to convert, or whose bsId is not positive, are dropped.
                    val booksets = data?.get("booksets").asMapList()
                        .mapNotNull { it.toBookset() }
                        .filter { it.bsId > 0L }

                    // The cache and the bookset manager are only touched when at least one usable
                    // bookset comes back.
                    if (booksets.isNotEmpty()) {
                        // Saves the booksets to the cache on the IO dispatcher before the manager
                        // is updated with them.
                        withContext(Dispatchers.IO) {
                            booksetCache.persistBooksets(booksets, userId)
                        }

                        val selectedBsId = pickNextCurrentBsId(booksets, readForm(form).bsId, userId)
                        booksetManagerService.initializeBooksetsFromModels(booksets, selectedBsId)
                        // Only selects a bookset when a positive id was picked.
                        if (selectedBsId > 0L) {
                            booksetManagerService.selectBookset(selectedBsId)
                        }
                    }

                    Uni.showToast(if (isInitMode(isInit)) "初始化成功" else "新建成功")
                    // Waits 1100 ms so the toast has time to show before the page is left.
                    delay(1100)
                    // Clears the saved return state so this form is not restored later.
                    PageReturnStateStore.remove(returnStateKey)
                    onNavigate("pages/MainPage", mapOf(
                        "index" to 0
                    ))
                }
                // 600: the feature requires a VIP upgrade
                600 -> {
                    showVipUpgradeDialog(
                        onNavigate,
                        response.responseMsg("该功能需要升级VIP")
                    )
                }
                else -> {
                    Uni.showToast(
                        response.responseMsg(
                            if (isInitMode(isInit)) "初始化失败" else "新建失败"
                        )
                    )
                }
            }
            } catch (e: Throwable) {
                logger.error("[BooksetCreate] submit failed", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
                Uni.hideLoading()
            }
        } finally {
            setSubmitting(isSubmitting, false)
        }
    }
}

private fun onCreateTap(
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>,
    linkState: MutableState<Boolean>,
    isInit: MutableState<Boolean>,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    returnStateKey: String,
    onNavigate: (String, Map<String, Any>) -> Unit,
    logger: Logger
) {
    hideInput(manager)
    // A name made only of whitespace counts as empty.
    if (readForm(form).name.trim().isBlank()) {
        Uni.showToast("请填写企业名称")
        return
    }
    // Linked books are only required while linking is switched on.
    if (isLinkOn(linkState) && readForm(form).bookIds.isEmpty()) {
        Uni.showToast("请选择关联账本")
        return
    }

    Uni.showModal(
        title = "提示",
        content = if (isInitMode(isInit)) "确定初始化此账套吗?" else "确定新建此账套吗?",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        onResult = { result ->
            if (result.confirm) {
                // Nothing is sent unless the user confirms the dialog.
                submitCreate(scope, isSubmitting, form, isInit, returnStateKey, onNavigate, logger)
            }
        }
    )
}

@Composable
private fun registerSelectionListener(
    form: MutableState<CreateBooksetForm>,
    linkState: MutableState<Boolean>
) {
    // Subscribes once when this enters composition and unsubscribes on dispose, so listeners do
    // not pile up.
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("bookset.create.selectedBooks") { payload ->
            if (applySelectedBookIds(form, linkState, payload)) {
                // The stored selection is only deleted after the payload has been applied.
                StorageUtil.getInstance().delete("selected_bookset_books")
            }
        }
        onDispose {
            EventUtil.off("bookset.create.selectedBooks", listenerId)
        }
    }
}

private fun onNameChange(form: MutableState<CreateBooksetForm>, it: String) {
    // Keeps at most the first 50 characters.
    writeForm(form, readForm(form).copy(name = it.take(50)))
}

private fun onRemarkChange(form: MutableState<CreateBooksetForm>, it: String) {
    writeForm(form, readForm(form).copy(remark = it.take(50)))
}

private fun onDateClick(
    controller: DatePickerController,
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>
) {
    openDatePicker(controller, manager, form)
}

private fun onTypeToggle(form: MutableState<CreateBooksetForm>) {
    writeForm(
        form,
        readForm(form).copy(type = if (readForm(form).type == 0) 1 else 0)
    )
}

private fun onRuleClick(
    controller: LabelPickerController,
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>
) {
    openRulePicker(controller, manager, form)
}

private fun onApprToggle(form: MutableState<CreateBooksetForm>) {
    writeForm(
        form,
        readForm(form).copy(isAppr = !readForm(form).isAppr)
    )
}

private fun onLinkToggle(linkState: MutableState<Boolean>) {
    toggleLink(linkState)
}

private fun onBooksClick(
    onNavigate: (String, Map<String, Any>) -> Unit,
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>,
    returnStateKey: String,
    scrollState: ScrollState,
    pickerVisible: MutableState<Boolean>,
    createCategoryDialogVisible: MutableState<Boolean>,
    closingPicker: MutableState<Boolean>
) {
    openBooks(
        onNavigate,
        manager,
        form,
        returnStateKey,
        scrollState,
        pickerVisible,
        createCategoryDialogVisible,
        closingPicker
    )
}

private fun onUseCarToggle(form: MutableState<CreateBooksetForm>) {
    writeForm(
        form,
        readForm(form).copy(useCar = !readForm(form).useCar)
    )
}

private fun onCreateClick(
    manager: androidx.compose.ui.focus.FocusManager,
    form: MutableState<CreateBooksetForm>,
    linkState: MutableState<Boolean>,
    isInit: MutableState<Boolean>,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    returnStateKey: String,
    onNavigate: (String, Map<String, Any>) -> Unit,
    logger: Logger
) {
    onCreateTap(manager, form, linkState, isInit, scope, isSubmitting, returnStateKey, onNavigate, logger)
}
