/*
 * Lets the user pick a contact's role in a shop or market, then either hands the choice back to
 * the previous screen or saves it on the server. The page composable copies the shop, contact info
 * and mode from params into remembered state and renders one selectable row per role, followed by
 * a summary. A tap goes through onItemClick. In "选择" mode the pick is published as a sticky event
 * before returning. In any other mode a confirmation dialog leads to confirmSetting, which posts
 * the change. isSettingState is shared by the rows and confirmSetting, so taps are disabled and
 * repeat submissions are rejected while a request runs.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.role

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

private val RoleRed = Color(0xFFC40000)

/**
 * Row order on screen; selection is matched by string equality, so these labels must stay
 * identical to the ones checked in resolveCurrentRoleName, mapRoleType and onItemClick.
 */
private val RoleList = listOf("管理员", "普通成员")

@Composable
fun ShopManageContactsRolePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageContactsRolePage") }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val shopState = remember { mutableStateOf(params["shop"] as? Shop) }
    val infoState = remember { mutableStateOf(parseRoleInfo(params["info"])) }
    // Any value other than "选择" sends taps down the confirm-and-save path in onItemClick.
    val typeState = remember { mutableStateOf(asString(params["type"], "设置")) }
    // Empty when the contact has no recognised role, in which case no row shows as selected.
    val roleNameState = remember { mutableStateOf(resolveCurrentRoleName(infoState.value)) }
    val isSettingState = remember { mutableStateOf(false) }

    val shop = shopState.value
    // Inserted into the summary texts, so wording follows whether the shop is a market.
    val shopKind = if (shop?.market == true) "市场" else "店铺"

    // Re-runs only when params changes, and then overwrites all four states, including a role
    // chosen locally.
    LaunchedEffect(params) {
        shopState.value = params["shop"] as? Shop
        infoState.value = parseRoleInfo(params["info"])
        typeState.value = asString(params["type"], "设置").ifBlank { "设置" }
        roleNameState.value = resolveCurrentRoleName(infoState.value)
    }

    // Hides the loader when the page leaves composition, because a cancelled request never reaches
    // the hideLoading call in confirmSetting.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "选择身份",
            onBackClick = onBack,
        )

        // weight(1f) gives the scrolling list whatever height remains below the NavBar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RoleList.forEach { itemName ->
                DividerLine()
                // Rows become untappable while a save is in flight, so a second role cannot be
                // submitted concurrently.
                RoleRow(
                    text = itemName,
                    selected = itemName == roleNameState.value,
                    enabled = !isSettingState.value,
                    onClick = {
                        onItemClick(
                            onBack = onBack,
                            shopState = shopState,
                            typeState = typeState,
                            roleNameState = roleNameState,
                            infoState = infoState,
                            coroutineScope = coroutineScope,
                            isSettingState = isSettingState,
                            logger = logger,
                            itemName = itemName,
                        )
                    },
                )
            }
            RoleSummary(shopKind = shopKind)
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

@Composable
private fun RoleRow(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = if (selected) RoleRed else colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 25.dp),
        )
        // Only the selected row gets the check icon; the others keep just the label on the left.
        if (selected) {
            Image(
                painter = painterResource(R.drawable.check_red),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 75.dp)
                    .size(20.dp),
            )
        }
    }
}

@Composable
private fun RoleSummary(
    shopKind: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "*${shopKind}成员身份概述*",
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(24f).sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
        )

        RoleSummaryBlock(
            title = "管理员",
            content = "概述：和${shopKind}创建人权限基本相同；",
            topPadding = 0.dp,
        )
        RoleSummaryBlock(
            title = "普通成员",
            content = "概述：部分权限可以被管理员设置。",
            topPadding = 10.dp,
        )
    }
}

@Composable
private fun RoleSummaryBlock(
    title: String,
    content: String,
    topPadding: Dp,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .fillMaxWidth(0.8933f)
                .padding(start = 20.dp),
        )
        Text(
            content,
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            modifier = Modifier
                .fillMaxWidth(0.8933f)
                .padding(start = 20.dp),
        )
    }
}

@Composable
private fun DividerLine() {
    // A 0.5dp line drawn above every row, acting as the separator between rows.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5f.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

/**
 * Routes a row tap to one of three outcomes: a refusal notice, an immediate local pick, or a
 * confirmation dialog leading to the server update. The modes are checked in that order, so the
 * admin restriction applies in both modes.
 */
private fun onItemClick(
    onBack: () -> Unit,
    shopState: MutableState<Shop?>,
    typeState: MutableState<String>,
    roleNameState: MutableState<String>,
    infoState: MutableState<RoleInfoModel>,
    coroutineScope: CoroutineScope,
    isSettingState: MutableState<Boolean>,
    logger: Logger,
    itemName: String,
) {
    val shop = shopState.value
    // A shop whose own storeRole is "管理者" may not grant "管理员"; every other combination falls
    // through.
    if (shop?.storeRole == "管理者" && itemName == "管理员") {
        openNoticeAlert("管理员身份仅创建人可以设置！如需设置成管理员请联系该店铺创建人设置。")
        return
    }
    // Selection mode makes no network call; it updates local state, publishes the new info, and
    // leaves at once.
    if (typeState.value == "选择") {
        val role = mapRoleType(itemName)
        roleNameState.value = itemName
        infoState.value = infoState.value.copy(role = role, roleName = itemName)
        emitRolePicked(infoState.value)
        onBack()
        return
    }
    openConfirmAlert(
        infoState = infoState,
        coroutineScope = coroutineScope,
        isSettingState = isSettingState,
        shopState = shopState,
        onBack = onBack,
        roleNameState = roleNameState,
        logger = logger,
        itemName = itemName,
    )
}

/**
 * Both buttons only close the dialog; no success callback is passed.
 */
private fun openNoticeAlert(info: String) {
    Uni.showModal(
        title = "提示",
        content = info,
        showCancel = true,
        cancelText = "我知道了",
        confirmText = "确定",
    )
}

/**
 * Builds the confirmation text from the contact's name, using a longer warning for the admin role.
 * Only a confirm tap continues to confirmSetting; cancel does nothing.
 */
private fun openConfirmAlert(
    infoState: MutableState<RoleInfoModel>,
    coroutineScope: CoroutineScope,
    isSettingState: MutableState<Boolean>,
    shopState: MutableState<Shop?>,
    onBack: () -> Unit,
    roleNameState: MutableState<String>,
    logger: Logger,
    itemName: String,
) {
    val shopItem = infoState.value
    val content = if (itemName == "管理员") {
        "管理员可以设置普通成员的所有权限，和您的权限基本相同，您确定设置${shopItem.name}为管理员吗？"
    } else {
        "确定把${shopItem.name}改为${itemName}身份吗？"
    }
    Uni.showModal(
        title = "提示",
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                confirmSetting(
                    coroutineScope = coroutineScope,
                    isSettingState = isSettingState,
                    shopState = shopState,
                    infoState = infoState,
                    onBack = onBack,
                    roleNameState = roleNameState,
                    logger = logger,
                    itemName = itemName,
                )
            }
        },
    )
}

private fun confirmSetting(
    coroutineScope: CoroutineScope,
    isSettingState: MutableState<Boolean>,
    shopState: MutableState<Shop?>,
    infoState: MutableState<RoleInfoModel>,
    onBack: () -> Unit,
    roleNameState: MutableState<String>,
    logger: Logger,
    itemName: String,
) {
    // Guards against a second confirm arriving before the first request has finished.
    if (isSettingState.value) {
        return
    }

    val shop = shopState.value
    val targetId = infoState.value.userId
    val currentUserId = userService.getRuntimeUserId()
    if (itemName.isBlank()) {
        return
    }
    // Ids parsed by asLong default to 0, so any non-positive id is treated as missing data and
    // nothing is sent.
    if (shop == null || shop.storeId <= 0 || currentUserId <= 0L || targetId <= 0L) {
        Uni.showFailToast("数据异常，请稍后再试")
        return
    }

    // Set before launching so the rows disable on the next recomposition, ahead of the request
    // starting.
    isSettingState.value = true
    Uni.showLoading(title = "正在设置")

    // Runs in the composition's scope, so leaving the page cancels the request and skips the reset
    // lines at the end.
    coroutineScope.launch {
        val role = mapRoleType(itemName)
        runCatching {
            // The server receives the role type from mapRoleType, not the displayed label, e.g.
            // "普通成员" is sent as "成员".
            httpManager.post<Map<String, Any?>>(
                "stores/set/contact/role?",
                mapOf(
                    "userId" to currentUserId,
                    "storeId" to shop.storeId,
                    "targetId" to targetId,
                    "roleType" to role,
                ),
            )
        }.onSuccess { response ->
            val code = responseCode(response)
            // A response with neither "code" nor "status" parses to 0 and is reported as a
            // failure.
            if (code != 200) {
                Uni.showFailToast(responseMsg(response, "设置失败"))
                return@onSuccess
            }

            // Local state and the sticky events change only after the server reports 200.
            roleNameState.value = itemName
            infoState.value = infoState.value.copy(role = role, roleName = itemName)
            emitRolePicked(infoState.value)
            EventUtil.fireSticky("contacts.init", mapOf("refresh" to true))

            Uni.showSuccessToast("设置成功")
            // Waits one second so the success toast is visible before navigating back; onBack runs
            // before the loader is hidden.
            delay(1000)
            onBack()
        }.onFailure { error ->
            if (error is CancellationException) throw error
            logger.error("[MinishopRole] set role error", error.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }

        // Reached after success, a non-200 reply or a failure, but not after cancellation.
        Uni.hideLoading()
        isSettingState.value = false
    }
}

private fun emitRolePicked(info: RoleInfoModel) {
    // Sticky, so a listener that subscribes after this page closes still receives the latest role.
    EventUtil.fireSticky("contact-info.role", info.toRaw())
}

private fun parseRoleInfo(raw: Any?): RoleInfoModel {
    // Input that is not a map, JSONObject or valid JSON string yields a default RoleInfoModel.
    // Missing fields become "" or 0.
    val data = asMap(raw) ?: return RoleInfoModel()
    return RoleInfoModel(
        name = asString(data["name"]),
        userId = asLong(data["userId"]),
        role = asString(data["role"]),
        roleName = asString(data["roleName"]),
        phone = asString(data["phone"]),
    )
}

private fun resolveCurrentRoleName(info: RoleInfoModel): String {
    // A recognised roleName wins. Otherwise the role type is mapped, e.g. role "管理者" with a blank
    // roleName gives "管理员".
    return when {
        info.roleName == "管理员" || info.roleName == "普通成员" -> info.roleName
        info.role == "管理者" -> "管理员"
        info.role == "成员" -> "普通成员"
        else -> ""
    }
}

// Maps the displayed role name to the role type sent to the server.
private fun mapRoleType(name: String): String {
    // Reverses the role-type branches of resolveCurrentRoleName; any other name is passed through
    // unchanged.
    return when (name) {
        "管理员" -> "管理者"
        "普通成员" -> "成员"
        else -> name
    }
}

private fun responseCode(response: Map<String, Any?>): Int {
    // "code" takes priority over "status". For example, {"status": "200"} gives asLong("200") =
    // 200, and {"code": 200.0} also gives 200. A code present as JSONObject.NULL is not null, so
    // "status" is skipped and the result is 0.
    return asLong(response["code"] ?: response["status"]).toInt()
}

private fun responseMsg(response: Map<String, Any?>, default: String): String {
    // A missing or blank "msg" falls back to the default text.
    return asString(response["msg"], default).ifBlank { default }
}

private fun asMap(raw: Any?): Map<String, Any?>? {
    // Map keys are converted with toString, so a null key becomes "null". JSON text that fails to
    // parse gives null rather than throwing.
    return when (raw) {
        is Map<*, *> -> raw.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> raw.toMap()
        is String -> runCatching { JSONObject(raw).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // Keeps keys in insertion order and turns JSONObject.NULL into null; nested objects and arrays
    // stay as JSON types.
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val value = opt(key)
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    // JSONObject.NULL is treated like a missing value, so JSON nulls give the default.
    if (value == null || value == JSONObject.NULL) {
        return default
    }
    // Fractions are truncated, e.g. 3.9 gives 3. A padded string such as " 42 " gives 42, "abc"
    // gives the default, and true gives 1.
    return when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun asString(value: Any?, default: String = ""): String {
    if (value == null || value == JSONObject.NULL) {
        return default
    }
    // Numbers and booleans are stringified, e.g. 5 gives "5". Maps, lists and other objects give
    // the default.
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}
