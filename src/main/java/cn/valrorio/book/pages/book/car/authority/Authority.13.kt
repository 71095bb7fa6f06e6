package cn.valrorio.book.pages.book.car.authority

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.bookManagerService
import org.json.JSONObject

// 角色去重和已存在授权合并在这里统一处理。
private fun syncRolesWithAuth(
    roles: List<AuthorityRoleState>,
    cached: List<AuthorityRoleState>
): List<AuthorityRoleState> {
    // Roles with a positive id are deduplicated by id and the rest by role name; the first
    // occurrence wins, so two entries named the same with id 0 collapse into one.
    return roles.distinctBy { role ->
        if (role.id > 0L) "id:${role.id}" else "builtin:${role.role}"
    }.map { role ->
        val cachedRole = cached.firstOrNull {
            // Only positive ids match a cached role, so roles without an id never take cached
            // auth.
            it.id == role.id && role.id > 0L
        }
        if (cachedRole == null) {
            role
        } else {
            // The new role name is kept unless blank, but auth always comes from the cache, so
            // local edits survive a role list refresh.
            role.copy(role = role.role.ifBlank { cachedRole.role }, auth = cachedRole.auth)
        }
    }
}

// 构造查看/修改字段的依赖对，修改后缀默认与查看后缀相同。
private fun viewModifyDependencies(
    allView: String,
    allModify: String,
    scopedViewSuffix: String,
    scopedModifySuffix: String = scopedViewSuffix
): List<ViewModifyDependency> {
    return buildList {
        add(ViewModifyDependency(allView, allModify))
        add(ViewModifyDependency("coreStaffGet$scopedViewSuffix", "coreStaffModify$scopedModifySuffix"))
        add(ViewModifyDependency("getcarPersonGet$scopedViewSuffix", "getcarPersonModify$scopedModifySuffix"))
        add(ViewModifyDependency("salePersonGet$scopedViewSuffix", "salePersonModify$scopedModifySuffix"))
    }
}

// 权限依赖关系：根据开关处理查看/修改的补打开和补关闭。
private fun withDependencies(
    values: Map<String, Any?>,
    field: String,
    enabled: Boolean
): Map<String, Any?> {
    val next = values.toMutableMap()
    // Plain view/modify pairs are checked before ledger groups, and the first match wins if a
    // field appears in both.
    val dependency = VIEW_MODIFY_DEPENDENCIES.firstOrNull {
        it.view == field || it.modify == field
    } ?: run {
        val ledgerDependency = LEDGER_DEPENDENCIES.firstOrNull {
            field == it.viewOwn ||
                field == it.modifyOwn ||
                field == it.viewGroup ||
                field == it.modifyGroup ||
                field == it.viewAll ||
                field == it.modifyAll
        } ?: return next
        // Ledger levels nest own < group < all, and each modify needs its view. Enabling modifyAll
        // turns on all five others, while disabling it touches nothing.
        when (field) {
            ledgerDependency.viewOwn -> {
                if (!enabled) {
                    next[ledgerDependency.modifyOwn] = false
                    next[ledgerDependency.viewGroup] = false
                    next[ledgerDependency.modifyGroup] = false
                    next[ledgerDependency.viewAll] = false
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.modifyOwn -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                } else {
                    next[ledgerDependency.modifyGroup] = false
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.viewGroup -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                } else {
                    next[ledgerDependency.modifyGroup] = false
                    next[ledgerDependency.viewAll] = false
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.modifyGroup -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                    next[ledgerDependency.modifyOwn] = true
                    next[ledgerDependency.viewGroup] = true
                } else {
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.viewAll -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                    next[ledgerDependency.viewGroup] = true
                } else {
                    next[ledgerDependency.modifyAll] = false
                }
            }
            ledgerDependency.modifyAll -> {
                if (enabled) {
                    next[ledgerDependency.viewOwn] = true
                    next[ledgerDependency.modifyOwn] = true
                    next[ledgerDependency.viewGroup] = true
                    next[ledgerDependency.modifyGroup] = true
                    next[ledgerDependency.viewAll] = true
                }
            }
        }
        return next
    }
    // Only dependent fields are written; the toggled field itself is left as it was in values.
    // Turning modify on forces view on, and turning view off forces modify off.
    if (field == dependency.modify && enabled) {
        next[dependency.view] = true
    } else if (field == dependency.view && !enabled) {
        next[dependency.modify] = false
    }
    return next
}

// 路由数据到 AuthorityRouteState 的转换，优先读取 data 节点。
private fun Map<String, Any?>.toRouteState(): AuthorityRouteState {
    // A route wrapped in a "data" map is read from there; otherwise the map itself is the payload.
    val data = this["data"].asMap() ?: this
    val bill = data["bill"].asMap() ?: data["billData"].asMap()
    val book = (data["book"].asMap() ?: fallbackBookMap()).let { value ->
        val ledgerAuth = data["billAuthority"].asMap()
        if (ledgerAuth == null) value else value + ("billAuthority" to ledgerAuth)
    }
    // A top-level billId wins, and the bill's own billId is the fallback.
    val billId = data["billId"].asLong(bill?.get("billId").asLong())
    // A target whose values are all null, blank, zero, false or empty is treated as absent.
    val target = data["target"].asMap()?.takeIf { targetValue ->
        targetValue.hasAuthorityTarget()
    }
    return AuthorityRouteState(
        type = data["type"].asString("设置"),
        carSystem = data["carSystem"].asString(bill?.get("carSystem").asString()),
        isAssess = data["isAssess"].asBoolean(false),
        billId = billId,
        book = book,
        billData = data["billData"].asMap() ?: bill,
        closed = if (data.containsKey("closed")) data["closed"].asBoolean(false) else false,
        target = target,
        overviewAuth = if (data.containsKey("overviewAuth")) data["overviewAuth"].asBoolean() else null
    )
}

// billAuthority 优先从 book 读取，其次从 billData 读取。
private fun AuthorityRouteState.billAuthority(): Map<String, Any?>? {
    return book["billAuthority"].asMap() ?: billData?.get("billAuthority").asMap()
}

private fun AuthorityRouteState.headerSeatCount(): String {
    val snapshot = billData ?: return ""
    // "zuoweishu" is preferred, with "zuowei" as the fallback key.
    return snapshot["zuoweishu"].asString(snapshot["zuowei"].asString())
}

private fun AuthorityRouteState.headerFirstLicenceDate(): String {
    val snapshot = billData ?: return ""
    return snapshot["firstLicenceDate"].asString(snapshot["firstLicenseDate"].asString())
}

private fun AuthorityRouteState.headerDepartureDate(): String {
    return billData?.get("departureDate").asString()
}

private fun AuthorityRouteState.headerBillType(): String {
    return billData?.get("billType").asString()
}

private fun AuthorityRouteState.headerPrice(): String {
    val snapshot = billData ?: return ""
    // Returns the first non-blank price in this priority order, or "" when none is set.
    return listOf(
        "carPrice",
        "zhidaojia",
        "price",
        "externalBiddingPrice",
        "hallPrice"
    ).firstNotNullOfOrNull { key ->
        snapshot[key].asString().takeIf { it.isNotBlank() }
    }.orEmpty()
}

// 没有 book 数据时，用当前账套信息构造默认的 book。
private fun fallbackBookMap(): Map<String, Any?> {
    val book = bookManagerService.getBook()
    return mapOf(
        "bookId" to book.bookId,
        "bookName" to book.bookName,
        "bookType" to book.bookType,
        "bookRole" to book.bookRole,
        "vip" to book.vip,
        "vipStatus" to book.vipStatus,
        "acctClosed" to book.acctClosed,
        "roles" to emptyList<Any>()
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is preferred, with "status" as the fallback.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMessage(fallback: String): String {
    return this["msg"].asString(fallback)
}

private fun displayRoleName(role: String): String {
    return when (role) {
        "核心员工" -> "员工一组"
        "普通员工" -> "员工二组"
        else -> role
    }
}

private fun Map<String, Any?>?.hasAuthorityTarget(): Boolean {
    if (isNullOrEmpty()) return false
    return values.any { value ->
        when (value) {
            // JSONObject.NULL counts as empty, like Kotlin null.
            null, JSONObject.NULL -> false
            is String -> value.isNotBlank()
            is Number -> value.toLong() != 0L
            is Boolean -> value
            is Collection<*> -> value.isNotEmpty()
            is Map<*, *> -> value.isNotEmpty()
            else -> true
        }
    }
}

private fun totalRoleWidth(roles: List<AuthorityRoleState>): Dp {
    return roleColumnWidth(roles.size) * roles.size + customColumnWidth()
}

private fun rowHeight(title: String): Dp {
    return if (title.contains("出险记录、维保记录")) 61.dp else 52.dp
}

private fun shouldShowAuthorityThinDivider(
    rows: List<AuthorityRowConfig?>,
    index: Int
): Boolean {
    // A null entry is a full separator line. For [A, null, B], A gets no thin divider because the
    // next entry is null, while B, the last row, does.
    return index in rows.indices && rows[index] != null && !hasNextAuthorityLine(rows, index)
}

private fun hasNextAuthorityLine(rows: List<AuthorityRowConfig?>, index: Int): Boolean {
    return index >= 0 && index < rows.lastIndex && rows[index + 1] == null
}

private fun Modifier.authorityCellBorder(
    color: Color,
    top: Boolean = false,
    bottom: Boolean = false,
    right: Boolean = false
): Modifier = drawBehind {
    // Each line is inset by half its stroke so the whole 0.5dp stroke stays inside the cell: a top
    // line centred at 0.25dp covers 0 to 0.5dp.
    val strokeWidth = 0.5.dp.toPx()
    if (top) {
        val y = strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
        )
    }
    if (bottom) {
        val y = size.height - strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
        )
    }
    if (right) {
        val x = size.width - strokeWidth / 2f
        drawLine(
            color = color,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = strokeWidth
        )
    }
}
