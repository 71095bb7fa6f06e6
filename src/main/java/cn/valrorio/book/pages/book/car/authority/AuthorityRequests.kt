/*
 * Builds the bodies for the car bill authority requests and posts them through httpManager,
 * returning the response map. Share and modify take billId and the book id from the route state
 * and add the current user's id. Set posts a payload built by the caller.
 */
package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

/**
 * 根据成员和自定义角色状态构造接口需要的账单权限结构。
 *
 * @param currentAuthority 当前成员权限。
 * @param customRoles 自定义角色权限。
 * @return 接口需要的 billAuthority 结构。
 */
private fun buildBillAuthority(
    currentAuthority: Map<String, Any?>,
    customRoles: List<AuthorityRoleState>,
): Map<String, Any?> {
    // Each custom role becomes a role/auth pair keyed by its id, e.g. role 3 with auth {edit:
    // true} gives {role: 3, auth: {edit: true}}; an empty list gives an empty customRole list.
    return mapOf(
        "currentAuthority" to currentAuthority,
        "customRole" to customRoles.map { role ->
            mapOf(
                "role" to role.id,
                "auth" to role.auth
            )
        }
    )
}

/**
 * 分享车辆请求，调用 `bill/share/staff`。
 */
internal suspend fun shareCarRequest(
    routeState: MutableState<AuthorityRouteState>,
    authState: MutableState<Map<String, Any?>>,
    customRoleState: MutableState<List<AuthorityRoleState>>,
): Map<String, Any?> {
    // State values are read when the call runs, so changes made before calling are included.
    return httpManager.post(
        "bill/share/staff?",
        mapOf(
            "bookId" to getBookId(routeState),
            "billId" to routeState.value.billId,
            "userId" to userService.user.userId,
            "billAuthority" to buildBillAuthority(authState.value, customRoleState.value)
        )
    )
}

/**
 * 修改车辆权限请求，调用 `bill/modify/authority`。
 */
internal suspend fun modifyAuthorityRequest(
    routeState: MutableState<AuthorityRouteState>,
    authority: Map<String, Any?>,
): Map<String, Any?> {
    // Here authority is sent as given, whereas share builds it through buildBillAuthority.
    return httpManager.post(
        "bill/modify/authority",
        mapOf(
            "billId" to routeState.value.billId,
            "userId" to userService.user.userId,
            "bookId" to getBookId(routeState),
            "billAuthority" to authority
        )
    )
}

/**
 * 设置车辆权限请求，调用 `bill/create`。
 */
internal suspend fun setAuthorityRequest(payload: Map<String, Any?>): Map<String, Any?> {
    // No user id or book id is added here.
    return httpManager.post("bill/create?", payload)
}
