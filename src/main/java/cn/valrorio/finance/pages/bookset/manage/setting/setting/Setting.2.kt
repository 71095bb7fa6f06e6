package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun SettingPage_submitSave(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    bookset: MutableState<Bookset>,
    returnStateKey: String,
    onBack: () -> Unit,
    logger: cn.valrorio.core.utils.Logger,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>
) {
    // Guard against double submission. The flag is cleared only in the finally block of the
    // launched coroutine.
    if (isSaving.value) return
    isSaving.value = true
    val next = bookset.value.snapshot().normalized()
    // Use the runtime user id when it is positive; otherwise fall back to the bookset's own uid.
    val runtimeUid = userService.runtimeUserId.takeIf { it > 0 } ?: next.uid
    // The list and object fields are sent as JSON strings, and bookId is always 0.
    val request = mapOf(
        "uid" to runtimeUid,
        "bsId" to next.bsId,
        "name" to next.name,
        "sname" to next.sname,
        "date" to next.date,
        "rule" to next.rule,
        "type" to next.type,
        "isAppr" to next.isAppr,
        "useCar" to next.useCar,
        "bookId" to 0,
        "bookIds" to next.bookIds.toJsonString(),
        "pwd" to next.pwd,
        "encLevel" to next.encLevel,
        "encoder" to next.encoder.toJsonString(),
        "account" to next.account.toMapValue().toJsonString(),
        "corp" to next.corp.toMapValue().toJsonString()
    )
    Uni.showLoading()
    scope.launch {
        try {
            val response = httpManager.post("finance/bookset/upt", request)
            // On a non-200 code, show the server message and stop. The finally block still hides
            // the loading indicator and clears isSaving.
            if (response.responseCode() != 200) {
                Uni.showToast(response.responseMsg("保存失败"))
                return@launch
            }

            // Sync local storage before replacing state and firing the reload event, so listeners
            // see the saved bookset.
            SettingPage_syncLocalBookset(next)
            bookset.value = next
            // A timestamp token makes each reload event payload distinct.
            EventUtil.fire("bookset.reload", mapOf("token" to System.currentTimeMillis()))
            Uni.showToast("保存成功")
            // The one-second pause lets the success toast show before leaving. isSaving stays true
            // until finally runs, so the button stays disabled and no second save can start.
            delay(1000)
            // The saved value becomes the new baseline before leaving the page.
            initialBooksetSnapshot.value = next.toMapValue()
            // Drop the stored return state so a later visit does not restore this session's edits
            // or scroll.
            PageReturnStateStore.remove(returnStateKey)
            onBack()
        } catch (e: Exception) {
            logger.error("[BooksetSetting] save error", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isSaving.value = false
        }
    }
}

private fun SettingPage_onSave(
    isSaving: MutableState<Boolean>,
    bookset: MutableState<Bookset>,
    scope: CoroutineScope,
    returnStateKey: String,
    onBack: () -> Unit,
    logger: cn.valrorio.core.utils.Logger,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>
) {
    // This is checked again in submitSave, because the modal's confirm can arrive after a save has
    // already started.
    if (isSaving.value) return
    // Whitespace-only names and dates are rejected.
    if (bookset.value.name.trim().isEmpty()) {
        Uni.showToast("请填写企业名称")
        return
    }
    if (bookset.value.date.trim().isEmpty()) {
        Uni.showToast("请选择账套启用时间")
        return
    }

    Uni.showModal(
        title = "提示",
        content = "确定保存吗?",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消"
    ) { result ->
        if (result.confirm) {
            SettingPage_submitSave(scope, isSaving, bookset, returnStateKey, onBack, logger, initialBooksetSnapshot)
        }
    }
}

private fun SettingPage_openDatePicker(
    controller: LabelPickerController,
    bookset: MutableState<Bookset>
) {
    Uni.hideKeyboard()
    val options = buildDateOptions()
    val selectedDate = bookset.value.date
    // Preselect the picker columns matching the current date.
    val defaultIndexes = findDateIndexes(options, selectedDate)
    controller.open(LabelPickerOptions(options, defaultIndexes, onConfirm = { result: PickerResult ->
        val year = result.value.getOrNull(0).orEmpty()
        val month = result.value.getOrNull(1).orEmpty()
        if (!year.isBlank() && !month.isBlank()) {
            SettingPage_updateBookset(bookset) {
                date = "$year-${month.padStart(2, '0')}"
            }
        }
    }))
}

private fun SettingPage_openPassword(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    bookset: MutableState<Bookset>,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
    isSaving: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    // Store scroll position and edits before navigating, so they can be restored when this page
    // returns.
    SettingPage_saveReturnState(returnStateKey, scrollState, bookset, initialBooksetSnapshot, isSaving)
    // The current edits, including unsaved ones, are passed to the next page.
    onNavigate("pages/bookset/manage/setting/password/password", mapOf("bookset" to bookset.value.toMapValue()))
}

private fun SettingPage_openSubject(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    bookset: MutableState<Bookset>,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
    isSaving: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    SettingPage_saveReturnState(returnStateKey, scrollState, bookset, initialBooksetSnapshot, isSaving)
    onNavigate("pages/bookset/manage/setting/subject/subject", mapOf("bookset" to bookset.value.toMapValue()))
}

// Listens for the results of the password and subject pages until the effect is disposed.
private fun SettingPage_subscribeResultEvents(
    bookset: MutableState<Bookset>,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    val passwordSub = EventUtil.on("bookset.uptPwd") { value ->
        SettingPage_applyPasswordResult(bookset, value)
    }
    val subjectSub = EventUtil.on("bookset.uptSub") { value ->
        SettingPage_applySubjectResult(bookset, value)
    }
    // Unsubscribe both listeners on dispose so they no longer update the disposed state.
    return disposableEffect.onDispose {
        EventUtil.off(passwordSub)
        EventUtil.off(subjectSub)
    }
}

// Save button shown in the navigation bar; disabled while a save is running.
@Composable
private fun SettingPage_saveButton(
    bookset: MutableState<Bookset>,
    scope: CoroutineScope,
    initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
    returnStateKey: String,
    onBack: () -> Unit,
    logger: cn.valrorio.core.utils.Logger,
    isSaving: MutableState<Boolean>
) {
    val onSave = remember(bookset, scope, initialBooksetSnapshot, returnStateKey, onBack, logger) {
        {
            SettingPage_onSave(
                isSaving,
                bookset,
                scope,
                returnStateKey,
                onBack,
                logger,
                initialBooksetSnapshot
            )
        }
    }
    return NavSaveButton(!isSaving.value, onSave)
}

private fun SettingPage_onNameInput(
    bookset: MutableState<Bookset>,
    value: String
) {
    return SettingPage_updateBookset(bookset) {
        name = value
    }
}

private fun SettingPage_onCorpInput(
    bookset: MutableState<Bookset>,
    value: String
) {
    return SettingPage_updateBookset(bookset) {
        corp = corp.copy(value)
    }
}

private fun SettingPage_onInput(
    bookset: MutableState<Bookset>,
    value: String
) {
    return SettingPage_updateBookset(bookset) {
        SettingPage_applyTextInput(value, this)
    }
}
