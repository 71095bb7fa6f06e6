/*
 * Connects a contract settings page's user actions to their handlers: editing a template name
 * through an editable modal and an HTTP request, refreshing page data when the page resumes, and a
 * header that starts creating a custom contract. The name path runs from the click adapter to the
 * modal, then to a coroutine that posts the change and re-reads the names. A set of small click
 * functions passes the page's shared state holders to handlers, keeping the call sites short. Each
 * adapter only reorders and forwards its arguments, and some also launch the coroutine.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Posts the new name for the current book and type, then re-reads the template names into
 * incomeNameState. A failure shows a toast and leaves the state unchanged.
 */
internal suspend fun cashbookContractSettingDefaultDefaultPageNameChange(
    book: MutableState<DefaultBookContext>,
    typeNameState: MutableState<String>,
    incomeNameState: MutableState<DefaultTemplateNames>,
    newName: String
) {
    Uni.showLoading("修改中...")
    // runCatching turns any thrown exception into null, so the null branch below covers both
    // network errors and request failures.
    val names = runCatching {
        getHttpManager().post("contract/set/templateName", mapOf(
            "userId" to getUserService().user.userId,
            "bookId" to book.value.bookId,
            "type" to (typeNameState.value),
            "name" to newName
        ))
    }.getOrNull()
    // The loading indicator is hidden before the result is checked, so every branch clears it.
    Uni.hideLoading()
    if (names == null) {
        Uni.showFailToast("网络异常，请稍后再试")
    } else {
        // A non-200 code shows the server's message, or the given fallback text when there is
        // none.
        if (names.responseCode() != 200) {
            Uni.showFailToast(names.responseMessage("修改失败"))
        } else {
            // 修改成功后重新读取模板名称。
            cashbookContractSettingDefaultDefaultPageGetNames(
                book = book,
                incomeNameState = incomeNameState
            )
            // Names are re-read with a suspend call that runs first, so the success toast appears
            // only after the state has been refreshed.
            Uni.showSuccessToast("修改成功")
        }
    }
}

/**
 * Opens an editable modal prefilled from the current names. The modal caps input at 10 characters,
 * and the callback checks the text again before sending.
 */
private fun cashbookContractSettingDefaultDefaultPageOnName(
    typeNameState: MutableState<String>,
    incomeNameState: MutableState<DefaultTemplateNames>,
    scope: CoroutineScope,
    book: MutableState<DefaultBookContext>
) {
    Uni.showModal(
        title = "设置合同类型名称",
        content = cashbookContractSettingDefaultDefaultPageTypeName(
            typeNameState = typeNameState,
            incomeNameState = incomeNameState
        ),
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入合同类型名称",
        maxLength = 10
    ) { result ->
        if (!result.confirm) {
            // Cancelling the modal sends no request.
            return@showModal
        }
        // 名称最多保留 10 个字。
        val newName = result.content.trim().take(10)
        // The check runs on the trimmed text, so an entry of only spaces becomes "" and is
        // rejected without a network call.
        if (newName.isBlank()) {
            Uni.showToast("请输入名称")
            return@showModal
        }
        // The modal callback isn't a suspend function, so the request runs in the page's scope
        // after the modal closes.
        scope.launch {
            cashbookContractSettingDefaultDefaultPageNameChange(
                book = book,
                typeNameState = typeNameState,
                incomeNameState = incomeNameState,
                newName = newName
            )
        }
    }
}

// 页面回到前台时重新读取路由参数并刷新数据。
private fun DisposableEffectScope.cashbookContractSettingDefaultDefaultPageLifecycleEffect(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    refreshOnResume: State<Boolean>,
    routeValues: Map<String, Any>,
    routeParams: MutableState<String>,
    bookState: MutableState<*>,
    listState: MutableState<*>,
    namesState: MutableState<*>,
    permissionState: MutableState<*>,
    subsidiaryState: MutableState<*>
): DisposableEffectResult {
    // Reacts only to ON_RESUME while refreshOnResume is true. The route params are read
    // synchronously before the reload is launched, so the reload sees the updated routeParams.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && refreshOnResume.value) {
            cashbookContractSettingDefaultDefaultPageReadRouteParams(routeValues, routeParams)
            scope.launch {
                cashbookContractSettingDefaultDefaultPageReload(
                    bookState,
                    listState,
                    namesState,
                    permissionState,
                    routeParams,
                    subsidiaryState
                )
            }
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a page that has left composition from receiving
    // lifecycle events or launching reloads.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

@Composable
private fun cashbookContractSettingDefaultDefaultPageCustomHeader() {
    // clickable comes before padding in the chain, so the whole 44dp box is tappable, including
    // the horizontal padding.
    Box(modifier = Modifier.height(44.dp).clickable {
        cashbookContractSettingDefaultDefaultPageOnCreate()
    }.padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            "自定义合同",
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Passes the scope on to the permission handler, which launches its own work.
 */
private fun cashbookContractSettingDefaultDefaultPagePermissionClick(
    scope: CoroutineScope,
    first: MutableState<*>,
    second: MutableState<*>,
    flag: State<*>,
    third: MutableState<*>
) {
    cashbookContractSettingDefaultDefaultPageOnPermission(scope, first, second, flag, third)
}

private fun cashbookContractSettingDefaultDefaultPageSwitchClick(
    scope: CoroutineScope,
    first: MutableState<*>,
    second: MutableState<*>,
    third: MutableState<*>,
    flag: State<*>
) {
    // This adapter launches the coroutine itself because the switch handler is called directly as
    // a suspend function.
    scope.launch {
        cashbookContractSettingDefaultDefaultPageOnSwitch(first, second, third, flag)
    }
}

/**
 * Reorders its arguments to match the subsidiary handler and passes the scope through.
 */
private fun cashbookContractSettingDefaultDefaultPageSubsidiaryClick(
    scope: CoroutineScope,
    first: MutableState<*>,
    flag: State<*>,
    second: MutableState<*>,
    third: MutableState<*>
) {
    cashbookContractSettingDefaultDefaultPageOnSubsidiary(scope, first, flag, second, third)
}

/**
 * Entry point for the name modal, passing the same four arguments in the same order.
 */
private fun cashbookContractSettingDefaultDefaultPageNameClick(
    typeNameState: MutableState<String>,
    incomeNameState: MutableState<DefaultTemplateNames>,
    scope: CoroutineScope,
    book: MutableState<DefaultBookContext>
) {
    cashbookContractSettingDefaultDefaultPageOnName(typeNameState, incomeNameState, scope, book)
}

/**
 * Forwards the tapped template row along with the shared states to the template click handler.
 */
private fun cashbookContractSettingDefaultDefaultPageTemplateRowClick(
    scope: CoroutineScope,
    first: MutableState<*>,
    flag: State<*>,
    second: MutableState<*>,
    row: DefaultContractTemplate
) {
    cashbookContractSettingDefaultDefaultPageOnTemplateClick(scope, first, flag, second, row)
}
