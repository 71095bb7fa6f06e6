/*
 * Shows one notification switch per message type and keeps the switches in step with the server's
 * list of ignored types for the current user. On entry it loads the ignored names and turns those
 * switches off, leaving the rest on. Each toggle rewrites the shared items state, then posts the
 * full list of unchecked names, so the server always gets the whole ignore list rather than a
 * single change.
 */
package cn.valrorio.user.pages.user.setting.msg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.UserScrollScaffold
import cn.valrorio.user.pages.user.UserSection
import cn.valrorio.user.pages.user.UserSwitchRow
import cn.valrorio.user.pages.user.asTextListValue
import cn.valrorio.user.pages.user.jsonArrayString
import cn.valrorio.user.pages.user.userResponseCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List order sets row order, and each name is both the value sent to the server and the key used
 * by titleForItem.
 */
private val MSG_NAMES = listOf(
    "申请加入",
    "退出账本",
    "新记车源",
    "修改账单",
    "删除账单",
    "还原账单",
    "新记日常记账",
    "修改日常记账",
    "删除日常记账",
    "还原日常记账"
)

private val logger = Logger("MsgSetting")

@Composable
fun MsgSettingPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val userId = remember(params) { userService.user.userId }
    // Every item starts checked, so if the load fails or returns a non-200 code, all switches stay
    // on.
    val items = remember(params) { mutableStateOf(MSG_NAMES.map { MsgUiItem(name = it, checked = true) }) }

    // Keyed on userId, so the ignored list is fetched again only when the id changes.
    LaunchedEffect(userId) {
        Uni.showLoading("请稍候...")
        try {
            val p = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>("user/get/ignore/msg", mapOf("userId" to userId))
            }
            Uni.hideLoading()
            if (p.userResponseCode() == 200) {
                // applyIgnored only maps the existing items, so names in data that are not in
                // MSG_NAMES have no effect.
                val ignored = asTextListValue(p["data"])
                applyIgnored(items, ignored)
            }
        } catch (e: Exception) {
            logger.warn("[MsgSetting] load ignored failed", e.message)
            Uni.hideLoading()
        }
    }

    // toggle reads state.value when the click happens, so it works on the latest list rather than
    // the one captured during composition.
    val onToggle = { item: MsgUiItem -> toggle(scope, items, userId, item) }

    UserScrollScaffold(title = "设置我接收的通知", onBack = onBack) {
        UserSection(top = 5.dp) {
            items.value.forEachIndexed { index, item ->
                UserSwitchRow(
                    title = titleForItem(item.name),
                    checked = item.checked,
                    showDivider = index < items.value.lastIndex,
                    onCheckedChange = { onToggle(item) }
                )
            }
        }
    }
}

/**
 * A switch is checked exactly when its name is absent from ignored. For example, ignored ["退出账本"]
 * turns off only that row.
 */
private fun applyIgnored(state: MutableState<List<MsgUiItem>>, ignored: List<String>) {
    setItems(state, state.value.map { it.copy(checked = !ignored.contains(it.name)) })
}

private fun toggle(scope: CoroutineScope, state: MutableState<List<MsgUiItem>>, userId: Long, item: MsgUiItem) {
    // The switch flips before the request is sent; it is reverted if the server rejects the change,
    // but not if the request fails.
    val newList = state.value.map {
        if (it.name == item.name) it.copy(checked = !it.checked) else it
    }
    setItems(state, newList)
    // Built from the new list, so the ignore list already includes the change just made.
    val ignore = newList.filter { !it.checked }.map { it.name }
    // The toggled item's new state, or false if its name is not in the list.
    val checked = newList.firstOrNull { it.name == item.name }?.checked ?: false
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val p = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "user/set/ignore/msg?",
                    mapOf("userId" to userId, "ignore" to jsonArrayString(ignore))
                )
            }
            Uni.hideLoading()
            if (p.userResponseCode() != 200) {
                // Sets the item back to !checked, its value before the toggle, on the current list
                // so other rows keep their state.
                setItems(state, state.value.map { if (it.name == item.name) it.copy(checked = !checked) else it })
                Uni.showFailToast("设置失败，请稍后再试")
                return@launch
            }
            // The toast reports the new state.
            Uni.showSuccessToast(title = if (checked) "已开启" else "已关闭")
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
            logger.error("[MsgSetting] set ignore failed", e.message)
        }
    }
}

/**
 * Unknown names fall through and are shown as is.
 */
private fun titleForItem(name: String): String {
    return when (name) {
        "申请加入" -> "新成员申请加入账本的通知"
        "退出账本" -> "成员退出账本的通知"
        "新记车源" -> "新记车源账单的通知"
        "修改账单" -> "修改车源账单的通知"
        "删除账单" -> "删除车源账单的通知"
        "还原账单" -> "还原车源账单的通知"
        "新记日常记账" -> "新记日常记账的通知"
        "修改日常记账" -> "修改日常记账的通知"
        "删除日常记账" -> "删除日常记账的通知"
        "还原日常记账" -> "还原日常记账的通知"
        else -> name
    }
}

/**
 * Assigning a new list to the Compose state is what recomposes the rows.
 */
private fun setItems(state: MutableState<List<MsgUiItem>>, value: List<MsgUiItem>) {
    state.value = value
}
