package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CarAuthority")

// Falls back to the currently selected book when the route carries no valid book id.
private fun getBookId(
    routeState: MutableState<AuthorityRouteState>
): Long {
    val fromBook = routeState.value.book["bookId"].asLong()
    if (fromBook > 0) return fromBook
    val current = bookManagerService.currentBookId
    // A non-positive current id always yields 0.
    return if (current > 0) current else 0
}

private fun hasTargetIdentity(
    routeState: MutableState<AuthorityRouteState>
): Boolean {
    return routeState.value.target.hasAuthorityTarget()
}

private fun targetName(
    routeState: MutableState<AuthorityRouteState>
): String {
    return routeState.value.target?.get("name").asString()
}

private fun overviewAuth(
    routeState: MutableState<AuthorityRouteState>
): Boolean {
    // Closed and target-identity checks come before the override, so an override can never enable
    // editing in those two cases.
    if (routeState.value.closed || hasTargetIdentity(routeState)) return false
    routeState.value.overviewAuthOverride?.let { return it }
    return routeState.value.book["bookType"].asString() != "总览账本"
}

private fun checkOverviewAuth(
    routeState: MutableState<AuthorityRouteState>
): Boolean {
    if (overviewAuth(routeState)) return true
    // Same order as overviewAuth, so a closed vehicle gets the closed message even when a target
    // identity is also set.
    if (routeState.value.closed) {
        Uni.showModal(content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false)
    } else if (hasTargetIdentity(routeState)) {
        Uni.showModal(content = "您正在以${targetName(routeState)}的身份查看车辆无法操作！", showCancel = false)
    } else {
        Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false)
    }
    return false
}

private fun pageTitle(
    routeState: MutableState<AuthorityRouteState>
): String {
    return when (routeState.value.type) {
        "设置" -> "设置此车员工权限"
        "分享" -> routeState.value.book["bookName"].asString()
            .takeIf { it.isNotBlank() }?.let { "分享给 $it" } ?: "设置此车员工权限"
        "修改" -> "设置此车员工权限"
        else -> "新上架车辆的默认员工权限"
    }
}

private fun visibleRows(
    routeState: MutableState<AuthorityRouteState>
): List<AuthorityRowConfig> {
    return authorityRows(
        if (routeState.value.isAssess) "允许在评估里查看此车" else "允许在库存里查看此车"
    )
}

private fun applyAuthority(
    authority: MutableState<Map<String, Any?>>,
    roles: MutableState<List<AuthorityRoleState>>,
    cachedRoles: MutableState<List<AuthorityRoleState>>,
    nextAuth: Map<String, Any?>
) {
    authority.value = mergeAuthority(authority.value, nextAuth)
    val nextRoles = nextAuth["roles"].asMapList().mapNotNull { item ->
        val id = item["id"].asLong()
        // Entries with a missing or non-positive id are dropped.
        if (id <= 0) return@mapNotNull null
        AuthorityRoleState(
            id = id,
            role = item["role"].asString(),
            auth = mergeAuthority(defaultRoleAuth(), item["auth"].asMap() ?: emptyMap())
        )
    }
    roles.value = nextRoles
    // An empty role list clears roles but leaves cachedRoles as they were.
    if (nextRoles.isNotEmpty()) {
        cachedRoles.value = syncRolesWithAuth(cachedRoles.value, nextRoles)
    }
}

private suspend fun loadDefaultAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authority: MutableState<Map<String, Any?>>,
    roles: MutableState<List<AuthorityRoleState>>,
    cachedRoles: MutableState<List<AuthorityRoleState>>
) {
    val bookId = getBookId(routeState)
    // Without a positive book id no request is sent and all state stays unchanged.
    if (bookId <= 0) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "bill/get/default/authority",
                mapOf("bookId" to bookId)
            )
        }
        // Non-200 responses and failures leave the current state as is; failures are only logged.
        if (res.responseCode() == 200) {
            res["data"].asMap()?.let { applyAuthority(authority, roles, cachedRoles, it) }
        }
    } catch (e: Exception) {
        logger.error("[CarAuthority] getDefaultAuthority error", e.message)
    }
}
