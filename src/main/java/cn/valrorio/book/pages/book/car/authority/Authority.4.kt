package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CarAuthority")

/**
 * With useDefault, a missing bill, a non-200 reply or a thrown error all load the default
 * authority instead; without it, state is left as it was.
 */
private suspend fun loadBillAuthorityForModify(routeState: MutableState<AuthorityRouteState>, authState: MutableState<Map<String, Any?>>, roles: MutableState<List<AuthorityRoleState>>, defaultRoles: MutableState<List<AuthorityRoleState>>, useDefault: Boolean) {
    val billId = currentRouteState(routeState).billId
    if (billId <= 0L) {
        if (useDefault) loadDefaultAuthority(routeState, authState, roles, defaultRoles)
        return
    }
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post("bill/get/authority", mapOf("userId" to userService.user.userId, "billId" to currentRouteState(routeState).billId))
        }as Map<String, Any?>
        if (responseCode(res) == 200) {
            val data = asMap(res["data"])
            // A 200 reply without a data map applies nothing and does not fall back to the
            // defaults.
            if (data != null) applyAuthority(authState, roles, defaultRoles, data)
        } else if (useDefault) {
            loadDefaultAuthority(routeState, authState, roles, defaultRoles)
        }
    } catch (e: Exception) {
        logger.error("[CarAuthority] loadBillAuthorityForModify error", e.message)
        if (useDefault) loadDefaultAuthority(routeState, authState, roles, defaultRoles)
    }
}

private suspend fun fetchRoles(routeState: MutableState<AuthorityRouteState>, bookRoles: MutableState<List<AuthorityRoleState>>, roleList: MutableState<List<AuthorityRoleState>>) {
    val bookId = getBookId(routeState)
    val uid = userService.user.userId
    // Without a book or a signed-in user no request is made and the roles stay unchanged.
    if (bookId <= 0L || uid <= 0L) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post("bookRole/get", mapOf("userId" to uid, "bookId" to bookId))
        } as Map<String, Any?>
        if (responseCode(res) == 200) {
            val data = asMap(res["data"])
            val serverRoles = asMapList(data?.get("roles"))
            // Keep roles not yet saved on the server, then append server roles that are not listed yet
            val localRoles = currentRoles(bookRoles).filterNot { it.id > 0L }.toMutableList()
            serverRoles.forEach { item ->
                val roleId = asLong(item["id"])
                // Ids of zero or below and ids already listed are skipped, so each saved role
                // appears once.
                if (roleId > 0L && localRoles.none { it.id == roleId }) {
                    val name = asString(item["role"])
                    val cached = cachedRoles(roleList).find { it.id == roleId }
                    localRoles.add(
                        AuthorityRoleState(
                            id = roleId,
                            role = name.ifBlank { cached?.role ?: "" },
                            auth = cached?.auth ?: defaultRoleAuth()
                        )
                    )
                }
            }
            val merged = syncRolesWithAuth(localRoles, cachedRoles(roleList))
            updateRoles(bookRoles, merged)
        }
    } catch (e: Exception) {
        logger.error("[CarAuthority] fetchRoles error", e.message)
    }
}
