package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onPermission(
    scope: CoroutineScope,
    bookState: MutableState<DefaultBookContext>,
    contractTypeState: MutableState<String>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    templatesState: MutableState<List<DefaultContractTemplate>>
) {
    // Checked before any request or navigation, so users without rights trigger neither.
    if (!canManageContract(bookState)) {
        showNoPermissionToast()
        return
    }

    // Fire-and-forget request; its result is not used.
    scope.launch {
        // Swallows any failure so a bad request cannot crash the launched coroutine.
        runCatching {
            val data = mapOf(
                "userId" to userService.user.userId,
                "bookId" to book(bookState).bookId,
                "type" to contractType(contractTypeState)
            )
            httpManager.post("contract/lookPermission", data)
        }
    }

    // Navigates right away without waiting for the permission request launched above.
    navigator(navigatorState)(
        "pages/book/contract/setting/permission/permission",
        mapOf(
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState)
        )
    )

    scope.launch { systemService.reportBehaviorLog("查看", "查看\"设置合同使用权限\"") }
}

private suspend fun onApproval(
    bookState: MutableState<DefaultBookContext>,
    contractTypeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canManageContract(bookState)) {
        showNoPermissionToast()
        return
    }

    Uni.showLoading("加载中...")
    val res = runCatching {
        val data = mapOf(
            "userId" to userService.user.userId,
            "bookId" to book(bookState).bookId,
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState)
        )
        httpManager.post("contract/get/contractApprovalSetting", data)
    }.getOrNull()
    // Runs whether the request succeeded or threw, because runCatching has already turned any
    // exception into null, so the spinner is never left showing.
    Uni.hideLoading()

    // Null here means the post threw, so it is reported as a network problem rather than a server
    // rejection.
    if (res == null) {
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }
    // The server answered but refused; its own message is shown, falling back to "加载失败" when it
    // gives none.
    if (res.responseCode() != 200) {
        Uni.showFailToast(res.responseMessage("加载失败"))
        return
    }

    // Navigation happens only after the approval settings loaded, so the target page always
    // receives them.
    navigator(navigatorState)(
        "pages/book/contract/setting/approval/approval",
        mapOf(
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState),
            "approval" to res["data"].normalizeDefaultValue(),
            "book" to book(bookState).toDefaultRouteMap()
        )
    )
}

private fun onSubsidiary(
    scope: CoroutineScope,
    bookState: MutableState<DefaultBookContext>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    contractTypeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>
) {
    if (!canManageContract(bookState)) {
        showNoPermissionToast()
        return
    }

    navigator(navigatorState)(
        "pages/book/contract/setting/subsidiary/subsidiary",
        mapOf(
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState)
        )
    )

    scope.launch { systemService.reportBehaviorLog("查看", "查看\"合同中补充条款\"") }
}

private fun copyWebUrl() {
    runCatching {
        Uni.setClipboardData("https://www.example-app.example")
    }.onSuccess {
        Uni.showSuccessToast("复制成功")
    }.onFailure {
        Uni.showFailToast("复制失败")
    }
}

private fun onCreate() {
    Uni.showModal(
        title = "提示",
        content = "请登录示例应用官网自定义制作合同模板。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "复制官网"
    ) { result ->
        if (result.confirm) {
            // Cancelling the dialog does nothing.
            copyWebUrl()
        }
    }
}
