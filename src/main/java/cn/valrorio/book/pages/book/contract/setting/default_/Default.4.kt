package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun getLookPermission(
    contextState: MutableState<DefaultBookContext>,
    loadedState: MutableState<Boolean>,
    permissionList: MutableState<List<String>>
) {
    // Any exception from the request or the cast becomes null, so failures take the fallback path
    // below instead of propagating.
    val response = runCatching {
        httpManager.post(
            path = "contract/ifLookPermission",
            data = mapOf(
                "userId" to userService.user.userId,
                "bookId" to readContext(contextState).bookId
            )
        ) as Map<String, Any?>
    }.getOrNull()

    if (response != null && response.responseCode() == 200) {
        // Permissions are written before loaded is set, so code reacting to loaded already sees
        // the list.
        writePermissions(permissionList, response["data"].asDefaultStringList())
        writeLoaded(loadedState, true)
        return
    }

    // A failed request still counts as loaded, with no permissions
    writeLoaded(loadedState, true)
    writePermissions(permissionList, emptyList())
}

private suspend fun loadTemplates(
    contextState: MutableState<DefaultBookContext>,
    typeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>
) {
    // A failed request or a non-200 response returns without writing, so the templates already
    // shown stay in place.
    val response = runCatching {
        httpManager.post(
            path = "contract/get/contractTemplates",
            data = mapOf(
                "bookId" to readContext(contextState).bookId,
                "userId" to userService.user.userId
            )
        ) as Map<String, Any?>
    }.getOrNull() ?: return

    if (response.responseCode() != 200) return
    val templates = response["data"].toDefaultContractTemplates()
    writeTemplates(templatesState, templates.filter { it.type == readTypeName(typeState) })
}

internal suspend fun refreshAll(
    contextState: MutableState<DefaultBookContext>,
    namesState: MutableState<DefaultTemplateNames>,
    loadedState: MutableState<Boolean>,
    permissionList: MutableState<List<String>>,
    typeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>,
    showLoading: Boolean
) {
    // The context is loaded first because the id check below reads bookId from it.
    loadContext(contextState)

    // Without a positive user id and book id, nothing is requested and no loading indicator
    // appears.
    if (userService.user.userId <= 0L || readContext(contextState).bookId <= 0L) {
        return
    }

    if (showLoading) {
        Uni.showLoading("加载中...")
    }
    // The requests run one after another, so the loading indicator spans all three.
    getNames(contextState, namesState)
    getLookPermission(contextState, loadedState, permissionList)
    loadTemplates(contextState, typeState, templatesState)
    if (showLoading) {
        Uni.hideLoading()
    }
}

private fun showNoPermissionToast() {
    Uni.showToast("您暂无管理权限")
}

private fun onTemplateClick(
    scope: CoroutineScope,
    contextState: MutableState<DefaultBookContext>,
    routeState: State<(String, Map<String, Any?>) -> Unit>,
    templatesState: MutableState<List<DefaultContractTemplate>>,
    template: DefaultContractTemplate
) {
    if (!canManageContract(contextState)) {
        showNoPermissionToast()
        return
    }

    readRouteInvoker(routeState).invoke(
        "pages/book/contract/setting/preview/preview",
        mapOf(
            "contract" to template.toDefaultRouteMap(),
            "version" to getVersionId(templatesState)
        )
    )

    // The log is sent in the background after navigation, so it does not delay opening the
    // preview.
    scope.launch {
        systemService.reportBehaviorLog("查看", "查看默认合同\"${template.name}\"")
    }
}
