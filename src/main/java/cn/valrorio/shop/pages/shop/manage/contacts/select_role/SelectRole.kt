/*
 * Renders the page for adding a shop member from a join applicant: it shows the applicant card,
 * lets the user edit a remark name and pick a role, and posts the result to the "stores/addMember"
 * endpoint. State is seeded from the navigation params into several MutableState holders, which
 * the top-level helpers read and write directly. A picked role comes back as a "contact-info.role"
 * payload, either as a sticky event consumed on entry or as a live event, and both paths go
 * through applyRolePayload. Every save path (top button, bottom button, unsaved-changes prompt)
 * goes through onSure, which asks for confirmation and then calls addMember. Server responses are
 * read with loose coercion helpers, so numbers, strings and JSON nulls in any field are accepted.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.select_role

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The remark name is capped at 9 characters in two places: the edit modal gets it as maxLength,
 * and onAlias truncates the returned text again with take().
 */
private const val ALIAS_MAX_LENGTH = 9

private const val ROLE_ROUTE = "pages/shop/manage/contacts/role/role"
private const val VIP_ROUTE = "pages/payment/vip/vip"

private val SelectRoleRed = Color(0xFFC40000)

@Composable
fun ShopManageContactsSelectRolePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageContactsSelectRolePage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // These holders are seeded only once by remember, so they do not follow later params on their
    // own; the LaunchedEffect below re-seeds them when params changes. Dependency order matters:
    // info is built from applicant, and alias and roleName are built from info.
    val shop = remember { mutableStateOf(params["shop"] as? Shop) }
    val applicant = remember {
        mutableStateOf(SelectRoleApplier.from(params["info"]))
    }
    val info = remember {
        mutableStateOf(SelectRoleInfo.fromApplier(applicant.value))
    }
    val alias = remember {
        mutableStateOf(info.value.name)
    }
    val roleName = remember {
        mutableStateOf(info.value.roleName)
    }
    val isSaving = remember { mutableStateOf(false) }

    // Resets all state from the new params first, then applies any pending sticky role payload. A
    // role picked while this page was not listening therefore overrides the defaults from params
    // instead of being overwritten by them.
    LaunchedEffect(params) {
        shop.value = params["shop"] as? Shop
        applicant.value = SelectRoleApplier.from(params["info"])
        info.value = SelectRoleInfo.fromApplier(applicant.value)
        alias.value = info.value.name
        roleName.value = info.value.roleName
        applyRolePayload(info, roleName, EventUtil.consumeSticky("contact-info.role"))
    }

    // Keyed on Unit, so the listener is registered once for the lifetime of the composable. The
    // returned id is needed to unregister it on dispose, so a stale handler cannot write into
    // disposed state.
    DisposableEffect(Unit) {
        val id = EventUtil.on("contact-info.role") { payload ->
            applyRolePayload(info, roleName, payload)
        }
        onDispose { EventUtil.off(id) }
    }

    val grayBackground = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(grayBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The unsaved-changes check watches alias, role code and role name, and it resets its
        // baseline whenever params changes. Choosing to save from that prompt still goes through
        // onSure's confirmation modal.
        NavBar(
            title = "添加店铺成员",
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(
                listOf(alias.value, info.value.role, roleName.value),
                resetKey = params,
            ),
            rightButton = {
                TopSureButton(
                    enabled = !isSaving.value,
                    onClick = {
                        onSure(isSaving, scope, shop, applicant, alias, info, onBack, onNavigate, logger)
                    },
                )
            },
            onSaveUnsavedChanges = {
                onSure(isSaving, scope, shop, applicant, alias, info, onBack, onNavigate, logger)
            },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(grayBackground)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // onCall does nothing when the phone is blank. If the dial call throws, the error is
            // only logged and no toast is shown.
            ApplicantCard(
                info = info.value,
                storeName = applicant.value.storeName,
                cardBg = whiteColor,
                onCall = {
                    if (info.value.phone.isNotBlank()) {
                        runCatching { Uni.makePhoneCall(info.value.phone) }
                            .onFailure { logger.error("[MinishopSelectRole] makeCall error", it.message ?: "") }
                    }
                },
            )

            // A blank alias is shown as the placeholder "无" in gray. A non-blank alias is shown in
            // black.
            SelectRoleRow(
                label = "修改备注名",
                value = alias.value.ifBlank { "无" },
                valueColor = colorResource(
                    if (alias.value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                ),
                modifier = Modifier.padding(top = 8.dp),
                cardBg = whiteColor,
                enabled = !isSaving.value,
                onClick = { onAlias(alias, info) },
            )

            SelectRoleRow(
                label = "设置身份",
                value = roleName.value,
                valueColor = SelectRoleRed,
                modifier = Modifier.padding(top = 1.dp),
                cardBg = whiteColor,
                enabled = !isSaving.value,
                onClick = { onRole(onNavigate, shop, info) },
            )

            ConfirmButton(
                enabled = !isSaving.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 55.dp, end = 15.dp),
                onClick = {
                    onSure(isSaving, scope, shop, applicant, alias, info, onBack, onNavigate, logger)
                },
            )

            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * Merges a role selection into the page state. For example, payload {"role":"3","roleName":""}
 * updates info.role to "3" and keeps the current roleName. A payload that is not a map, JSONObject
 * or parseable JSON string is ignored, and so is one where both fields are blank.
 */
private fun applyRolePayload(
    info: MutableState<SelectRoleInfo>,
    roleName: MutableState<String>,
    payload: Any?,
) {
    val data = asMap(payload) ?: return
    val role = asString(data["role"], "")
    val name = asString(data["roleName"], "")
    if (role.isBlank() && name.isBlank()) {
        return
    }

    info.value = info.value.copy(
        role = role.ifBlank { info.value.role },
        roleName = name.ifBlank { info.value.roleName },
    )
    // roleName is a separate holder from info.roleName, so it must be updated here as well to keep
    // the displayed row in sync.
    roleName.value = name.ifBlank { roleName.value }
}

/**
 * Entry point shared by all three save triggers. It returns early while a save is running, then
 * shows a confirmation modal and calls addMember only when the user confirms.
 */
private fun onSure(
    isSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    shop: MutableState<Shop?>,
    applicant: MutableState<SelectRoleApplier>,
    alias: MutableState<String>,
    info: MutableState<SelectRoleInfo>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
) {
    if (isSaving.value) {
        return
    }

    Uni.showModal(
        title = "提示",
        content = "确定添加吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) {
            addMember(
                scope = scope,
                isSaving = isSaving,
                shop = shop,
                applicant = applicant,
                alias = alias,
                info = info,
                onBack = onBack,
                onNavigate = onNavigate,
                logger = logger,
            )
        }
    }
}

/**
 * Performs the save. isSaving is checked again because the confirmation modal completes
 * asynchronously, and a second request could have started in the meantime. The request is rejected
 * locally, with no network call, if the shop is missing or if the store id, applicant id or
 * runtime user id is not positive.
 */
private fun addMember(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    shop: MutableState<Shop?>,
    applicant: MutableState<SelectRoleApplier>,
    alias: MutableState<String>,
    info: MutableState<SelectRoleInfo>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
) {
    if (isSaving.value) {
        return
    }

    val currentShop = shop.value
    val userId = userService.runtimeUserId
    if (currentShop == null || currentShop.storeId <= 0 || applicant.value.id <= 0 || userId <= 0) {
        Uni.showFailToast("数据异常，请稍后再试")
        return
    }

    // Set before launching, so that all buttons and rows bound to !isSaving are disabled for the
    // whole request.
    isSaving.value = true
    Uni.showLoading("请稍候...")

    scope.launch {
        runCatching {
            // The request sends the edited alias as "name", and the phone and role code are taken
            // from info. Any exception from the post is routed to onFailure.
            httpManager.post<Map<String, Any?>>(
                "stores/addMember",
                mapOf(
                    "userId" to userId,
                    "storeId" to currentShop.storeId,
                    "applyId" to applicant.value.id,
                    "name" to alias.value,
                    "phone" to info.value.phone,
                    "role" to info.value.role,
                ),
            )
        }.onSuccess { response ->
            val code = responseCode(response)
            // The response code is taken from "code", falling back to "status". A response with
            // neither field yields 0, which is treated as a failure here.
            if (code != 200) {
                val message = responseMsg(response, "添加失败")
                // A failure message containing "VIP" in any letter case opens the upgrade prompt
                // instead of a plain toast.
                if (message.contains("VIP", ignoreCase = true)) {
                    openVipAlert(onNavigate, message)
                } else {
                    Uni.showToast(message)
                }
            } else {
                Uni.showSuccessToast("添加成功")
                // Waits one second so the success toast stays visible before the page closes. The
                // sticky "contacts.init" event with refresh=true is fired before onBack, so the
                // contacts page can pick it up when it becomes active again.
                delay(1000)
                EventUtil.fireSticky("contacts.init", mapOf("refresh" to true))
                onBack()
            }
        }.onFailure {
            logger.error("[MinishopSelectRole] addMember error", it.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }

        // Reached after both the success and the failure branch, so the loading overlay is always
        // hidden and isSaving is cleared once the request settles.
        Uni.hideLoading()
        isSaving.value = false
    }
}

/**
 * Shows the server's own message and, on confirm, navigates to the VIP page with "up" set to 1.
 */
private fun openVipAlert(onNavigate: (String, Map<String, Any?>) -> Unit, message: String) {
    Uni.showModal(
        title = "提示",
        content = message,
        showCancel = true,
        cancelText = "取消",
        confirmText = "立即升级VIP",
    ) { result ->
        if (result.confirm) {
            onNavigate(VIP_ROUTE, mapOf("up" to 1))
        }
    }
}

/**
 * Opens an editable modal pre-filled with the current alias. On confirm the text is truncated to
 * ALIAS_MAX_LENGTH and written to both alias and info.name, so the request and the value passed
 * through toRaw() agree.
 */
private fun onAlias(
    alias: MutableState<String>,
    info: MutableState<SelectRoleInfo>,
) {
    Uni.showModal(
        title = "修改备注名",
        content = alias.value,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入",
        maxLength = ALIAS_MAX_LENGTH,
    ) { result ->
        if (result.confirm) {
            val next = result.content.take(ALIAS_MAX_LENGTH)
            alias.value = next
            info.value = info.value.copy(name = next)
        }
    }
}

/**
 * Without a shop this does nothing. Otherwise it opens the role page with the shop, the current
 * info as raw data and type "选择". The chosen role is accepted back through the "contact-info.role"
 * handlers above.
 */
private fun onRole(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: MutableState<Shop?>,
    info: MutableState<SelectRoleInfo>,
) {
    val currentShop = shop.value ?: return
    onNavigate(
        ROLE_ROUTE,
        mapOf(
            "shop" to currentShop,
            "info" to info.value.toRaw(),
            "type" to "选择",
        ),
    )
}

@Composable
private fun TopSureButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The label turns gray while disabled. Placing clip before clickable keeps the ripple inside
    // the rounded corners, and the inner padding enlarges the tappable area around the text.
    val textColor = colorResource(if (enabled) R.color.color_333333 else R.color.color_A9A9A9)
    Text(
        text = "确定添加",
        modifier = Modifier
            .padding(end = 10.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 5.dp, vertical = 4.dp),
        color = textColor,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A white card with the avatar on the left. On the right it shows the nickname, the phone with a
 * call button, a divider and the store being applied to, and each text line is limited to one line
 * with an ellipsis.
 */
@Composable
private fun ApplicantCard(
    info: SelectRoleInfo,
    storeName: String,
    cardBg: Color,
    onCall: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(
            url = info.portrait,
            modifier = Modifier
                .padding(start = 15.dp, end = 7.5.dp)
                .size(64.dp),
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = info.nickname,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = info.phone,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Image(
                    painter = painterResource(R.drawable.call_phone),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(60.dp)
                        .height(18.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .clickable(onClick = onCall),
                    contentScale = ContentScale.Fit,
                )
            }

            // The divider spans 73.33% of the text column width and is drawn between the phone row
            // and the store line.
            Box(
                modifier = Modifier
                    .padding(vertical = 5.dp)
                    .fillMaxWidth(0.7333f)
                    .height(1.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )

            Text(
                text = "申请加入 -> $storeName",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * A 60dp circular photo is drawn centered over the frame image that fills the box (64dp on the
 * card). A blank url shows the bundled default portrait instead of loading anything.
 */
@Composable
private fun Avatar(
    url: String,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        if (url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * A full-width, 55dp tappable row with the label on the left and the value plus an icon on the
 * right. The value is limited to one line with an ellipsis, and taps are ignored while the row is
 * disabled.
 */
@Composable
private fun SelectRoleRow(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    cardBg: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
        )

        Row(
            modifier = Modifier.padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = value,
                color = valueColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 7.5.dp),
            )
        }
    }
}

@Composable
private fun ConfirmButton(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The background switches from red to gray while disabled, and clickable also stops taps in
    // that state.
    val bg = if (enabled) SelectRoleRed else colorResource(R.color.color_A9A9A9)
    Row(
        modifier = modifier
            .height(45.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(bg)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "确定添加",
            color = Color.White,
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Example: {"status":200} has no "code", so the result is asInt(null, 200) = 200. Example:
 * {"code":"500","status":200} gives 500, because a parseable "code" wins.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return asInt(response["code"], asInt(response["status"]))
}

/**
 * A missing, null or blank "msg" falls back to defaultMessage. A numeric msg is turned into its
 * text form.
 */
private fun responseMsg(response: Map<String, Any?>, defaultMessage: String): String {
    return asString(response["msg"], defaultMessage).ifBlank { defaultMessage }
}

/**
 * The Map branch is an unchecked cast, so key types are not verified. A string that is not valid
 * JSON gives null, and applyRolePayload then ignores the payload.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    @Suppress("UNCHECKED_CAST")
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Copies only the top level. JSONObject.NULL becomes a Kotlin null, while nested objects and
 * arrays are kept as JSON types.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = opt(key).takeIf { it != JSONObject.NULL }
    }
    return map
}

/**
 * Lenient integer conversion. Fractions truncate toward zero (3.9 becomes 3), a Long beyond the
 * Int range wraps, strings are trimmed first (" 200 " becomes 200), and unparseable text uses
 * defaultValue.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt, but the result is a Long, so values up to the Long range are kept without
 * wrapping.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers and booleans become their text form (200 becomes "200", 2.0 becomes "2.0"). Maps, lists
 * and other objects return defaultValue rather than their toString output.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}
