package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun toggleRoleField(
    routeState: MutableState<AuthorityRouteState>,
    roleStates: MutableState<List<AuthorityRoleState>>,
    billAuthority: MutableState<Map<String, Any?>>,
    dirty: MutableState<Boolean>,
    index: Int,
    field: String,
) {
    // A failed auth check or an index out of range returns before anything changes, and dirty
    // stays as it was.
    if (!checkOverviewAuth(routeState)) return
    if (index !in roleStatesValue(roleStates).indices) return
    val role = roleStatesValue(roleStates)[index]
    // Roles without an id edit the bill-wide authority map instead of their own.
    val source = if (role.id <= 0L) billAuthorityValue(billAuthority) else role.auth
    val next = !asBoolean(source[field])
    if (role.id <= 0L) {
        setBillAuthority(billAuthority, withDependencies(billAuthorityValue(billAuthority) + (field to next), field, next))
    } else {
        val auth = withDependencies(role.auth + (field to next), field, next)
        setRoleStates(roleStates, roleStatesValue(roleStates).replaceAt(index, role.copy(auth = auth)))
    }
    setDirty(dirty, true)
}

fun buildBillAuthority(
    billAuthority: MutableState<Map<String, Any?>>,
    roleStates: MutableState<List<AuthorityRoleState>>,
): Map<String, Any?> {
    // This works on a copy, so the map held in billAuthority is not changed.
    val next = billAuthorityValue(billAuthority).toMutableMap()
    val seen = mutableSetOf<Long>()
    // Roles with id <= 0 are left out, and a repeated id keeps only its first entry. The result
    // replaces any "roles" key already in the bill map.
    next["roles"] = roleStatesValue(roleStates)
        .mapNotNull { role ->
            if (role.id <= 0L || !seen.add(role.id)) null
            else mapOf(
                "id" to role.id,
                "role" to role.role,
                "auth" to role.auth,
            )
        }
    return next
}

private suspend fun updateDefaultAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authority: Map<String, Any?>,
): Boolean {
    // Only the request runs on IO. The toast runs back on the caller's context.
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            "bill/modify/default/authority",
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to getBookId(routeState),
                "billId" to routeStateValue(routeState).billId,
                "billAuthority" to authority,
            ),
        )
    }
    // Any code other than 200 shows the server message, or "设置失败" as a fallback, and returns
    // false.
    if (response.responseCode() != 200) {
        Uni.showToast(response.responseMessage("设置失败"))
        return false
    }
    return true
}

private suspend fun updateAllBillAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authority: Map<String, Any?>?,
): Boolean {
    val params = mutableMapOf<String, Any?>(
        "userId" to userService.user.userId,
        "bookId" to getBookId(routeState),
        "billId" to routeStateValue(routeState).billId,
    )
    // When authority is null, no "billAuthority" key is sent.
    if (authority != null) params["billAuthority"] = authority
    val response = withContext(Dispatchers.IO) {
        httpManager.post("bill/modify/allBill/defaultAuthority", params)
    }
    if (response.responseCode() != 200) {
        Uni.showToast(response.responseMessage("设置失败"))
        return false
    }
    return true
}

private fun finishAfterSuccess(
    scope: CoroutineScope,
    onBack: State<() -> Unit>,
    changed: Int,
) {
    scope.launch {
        // The screen closes one second after success. The callback is read from onBack only when
        // the delay ends.
        delay(1000L)
        latestOnBackAction(onBack)()
    }
}
