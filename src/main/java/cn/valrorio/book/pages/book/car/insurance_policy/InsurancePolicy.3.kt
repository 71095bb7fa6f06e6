package cn.valrorio.book.pages.book.car.insurance_policy

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlin.collections.listOf
import kotlin.collections.mapOf

internal fun noAction() = Unit

internal fun noOpCallback(path: String, params: Map<String, Any?>) = Unit

private fun readOverviewAuth(state: MutableState<Boolean>) = state.value

private fun writeOverviewAuth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTabIndex(state: MutableIntState) = state.intValue

private fun readPolicy(state: MutableState<InsurancePolicyData>) = state.value

private fun readLink(state: MutableState<String>) = state.value

private fun readImage(state: MutableState<String>) = state.value

private fun readList(state: MutableState<List<String>>) = state.value

private fun readDirty(state: MutableState<Boolean>) = state.value

private fun writeDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreview(state: MutableState<Boolean>) = state.value

private fun writePreview(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditing(state: MutableState<Boolean>) = state.value

private fun writeEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoaded(state: MutableState<Boolean>) = state.value

private fun writeLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readWebView(state: MutableState<WebView?>) = state.value

private fun savePageSnapshot(
    pageKey: String,
    overviewAuth: MutableState<Boolean>,
    policy: MutableState<InsurancePolicyData>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    imagePath: MutableState<String>,
    imageList: MutableState<List<String>>,
    dirty: MutableState<Boolean>,
    preview: MutableState<Boolean>,
    editing: MutableState<Boolean>,
) {
    InsurancePolicyPageStateCache.save(
        pageKey = pageKey,
        snapshot = InsurancePolicyPageSnapshot(
            overviewAuth = readOverviewAuth(overviewAuth),
            editor = InsurancePolicyEditorState(
                policy = readPolicy(policy),
                tabIndex = readTabIndex(tabIndex),
                linkUrl = readLink(linkUrl),
                imagePath = readImage(imagePath),
                imageList = readList(imageList),
                dirty = readDirty(dirty),
                preview = readPreview(preview),
                editing = readEditing(editing),
            ),
        ),
    )
}

private fun navigateChild(
    pageKey: String,
    overviewAuth: MutableState<Boolean>,
    policy: MutableState<InsurancePolicyData>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    imagePath: MutableState<String>,
    imageList: MutableState<List<String>>,
    dirty: MutableState<Boolean>,
    preview: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
    path: String,
    params: Map<String, Any?>,
) {
    // The snapshot is stored under pageKey before navigating, so the editor can be rebuilt when
    // the child page returns.
    savePageSnapshot(
        pageKey = pageKey,
        overviewAuth = overviewAuth,
        policy = policy,
        tabIndex = tabIndex,
        linkUrl = linkUrl,
        imagePath = imagePath,
        imageList = imageList,
        dirty = dirty,
        preview = preview,
        editing = editing,
    )
    readOnNavigate(onNavigate)(path, params)
}

private fun finishPage(pageKey: String, onFinish: State<() -> Unit>) {
    // The cache entry is dropped before finishing, so a later visit with the same key starts
    // fresh.
    InsurancePolicyPageStateCache.clear(pageKey)
    readOnFinish(onFinish)()
}

/**
 * The policy has data only when its first value is non-blank after trimming. An empty value list
 * counts as no data.
 */
private fun hasPolicyData(policy: MutableState<InsurancePolicyData>) =
    readPolicy(policy).value.firstOrNull().orEmpty().trim().isNotBlank()

private fun overviewAuth(state: InsurancePolicyRouteState, flag: MutableState<Boolean>) =
    when {
        // A closed vehicle or viewing as a target member always blocks editing, even when an
        // override is set; the override only decides otherwise.
        state.closed || state.hasTarget -> false
        state.hasOverviewAuthOverride -> state.overviewAuthOverride
        else -> readOverviewAuth(flag)
    }

/**
 * A blank type falls back to "保险", giving "保险保单".
 */
private fun pageTitle(state: InsurancePolicyRouteState) = "${state.type.ifBlank { "保险" }}保单"

private fun showPreviewMode(
    policy: MutableState<InsurancePolicyData>,
    editing: MutableState<Boolean>,
    preview: MutableState<Boolean>,
) = hasPolicyData(policy) && !readEditing(editing) && readPreview(preview)

/**
 * Share is shown when there is data and no edit is in progress; otherwise the button saves.
 */
private fun navPrimaryText(policy: MutableState<InsurancePolicyData>, editing: MutableState<Boolean>) =
    if (hasPolicyData(policy) && !readEditing(editing)) "分享"
    else "保存"

private fun showNavModifyButton(policy: MutableState<InsurancePolicyData>, editing: MutableState<Boolean>) =
    hasPolicyData(policy) && !readEditing(editing)

/**
 * A link URL takes priority over the image path, and the image path is converted to a link path.
 * If neither is set, the result is "".
 */
private fun linkPath(linkUrl: MutableState<String>, imagePath: MutableState<String>) = when {
    readLink(linkUrl).isNotBlank() -> readLink(linkUrl)
    readImage(imagePath).isNotBlank() -> toInsurancePolicyLinkPath(readImage(imagePath))
    else -> ""
}

private fun showReadOnlyTip(state: InsurancePolicyRouteState) {
    val message = when {
        state.closed -> "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
        // A blank target name is shown as "目标成员".
        state.hasTarget -> "您正在以${state.targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！"
        else -> "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。"
    }
    Uni.showModal(content = message, showCancel = false, confirmText = "确定")
}

private fun checkOverviewAuth(state: InsurancePolicyRouteState, flag: MutableState<Boolean>): Boolean {
    if (overviewAuth(state, flag)) {
        return true
    }
    showReadOnlyTip(state)
    return false
}

private fun checkModifyPermission(state: InsurancePolicyRouteState, flag: MutableState<Boolean>): Boolean {
    // The overview check runs first, so a read-only modal shows instead of the permission toast,
    // and the user never sees both.
    if (!checkOverviewAuth(state, flag)) {
        return false
    }
    if (!state.modifyAuth) {
        Uni.showToast("您暂无权限修改")
        return false
    }
    return true
}

private fun switchTab(tabIndex: MutableIntState, policy: MutableState<InsurancePolicyData>, nextIndex: Int) {
    writeTabIndex(tabIndex, nextIndex)
    writePolicy(
        policy = policy,
        value = readPolicy(policy).copy(name = if (nextIndex == 1) "img" else "link"),
    )
}

internal fun enterModifyMode(
    editing: MutableState<Boolean>,
    routeState: InsurancePolicyRouteState,
    overviewAuth: MutableState<Boolean>,
    policy: MutableState<InsurancePolicyData>,
    imagePath: MutableState<String>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    dirty: MutableState<Boolean>,
    imageList: MutableState<List<String>>,
    preview: MutableState<Boolean>,
) {
    // Re-entering while already editing does nothing. A failed permission check has already shown
    // its modal or toast.
    if (readEditing(editing) || !checkModifyPermission(routeState, overviewAuth)) {
        return
    }
    // In link mode the link tab (2) wins over the image tab (0) because it is written second. Only
    // a non-blank link marks the editor dirty.
    val hasContent = if (readPolicy(policy).name == "link") {
        if (readImage(imagePath).isNotBlank()) {
            writeTabIndex(tabIndex, 0)
        }
        if (readLink(linkUrl).isNotBlank()) {
            writeTabIndex(tabIndex, 2)
            writeDirty(dirty, true)
        }
        readLink(linkUrl).isNotBlank() || readImage(imagePath).isNotBlank()
    } else {
        writeTabIndex(tabIndex, 1)
        readList(imageList).isNotEmpty()
    }
    // With no link, no image path and an empty image list, the editing flag stays off and preview
    // is left unchanged.
    if (hasContent) {
        writePreview(preview, false)
        writeEditing(editing, true)
    }
}

private fun currentPolicyValue(
    policy: MutableState<InsurancePolicyData>,
    tabIndex: MutableIntState,
    linkUrl: MutableState<String>,
    imagePath: MutableState<String>,
    imageList: MutableState<List<String>>,
): InsurancePolicyData {
    return if (readPolicy(policy).name == "link") {
        // The active tab's entry wins; otherwise fall back to whichever entry is filled in.
        val policyLink = when {
            readTabIndex(tabIndex) == 2 && readLink(linkUrl).isNotBlank() -> listOf(readLink(linkUrl))
            readTabIndex(tabIndex) == 0 && readImage(imagePath).isNotBlank() -> listOf(readImage(imagePath))
            readLink(linkUrl).isNotBlank() -> listOf(readLink(linkUrl))
            readImage(imagePath).isNotBlank() -> listOf(readImage(imagePath))
            else -> emptyList()
        }
        readPolicy(policy).copy(value = policyLink)
    } else {
        // Outside link mode the whole image list is saved as the value.
        readPolicy(policy).copy(value = readList(imageList))
    }
}

private fun triggerSaveCallback(state: InsurancePolicyRouteState, policyJson: String) {
    // Without a callback id no event fires. When it fires, the same JSON goes under both
    // "insurancePolicy" and "value".
    if (state.callbackId.isBlank()) {
        return
    }
    EventUtil.fire(
        state.callbackId,
        mapOf(
            "type" to state.type,
            "insurancePolicy" to policyJson,
            "value" to policyJson,
        ),
    )
}
