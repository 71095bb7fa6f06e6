/*
 * Shows a company's verification details on a Compose page and connects its menu, rows and buttons
 * to HTTP calls and navigation. The company record lives in a MutableState map that starts from
 * the navigation params. The action functions below all receive that same state, so a successful
 * bind, phone edit or status load changes what the page shows. While the page is composed, a
 * bind-event listener rebinds the company to a book or shop and then refreshes the record. A
 * LaunchedEffect keyed on the register number reloads the contract-auth status whenever the
 * company changes.
 */
package cn.valrorio.user.pages.user.corp.corp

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asBooleanValue
import cn.valrorio.user.pages.user.asIntValue
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.asMapValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.UserPrimaryColor
import cn.valrorio.user.pages.user.jsonObjectString
import cn.valrorio.user.pages.user.toMapValue
import cn.valrorio.user.pages.user.userListValue
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage

import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Page entry point. The params may carry "corp" (a map or JSON text), "type" and "typeId". The
 * type picks the nav-bar control and which link rows appear: a blank type gives the more menu,
 * "账本" adds the phone and contract rows.
 */
@Composable
fun UcenterCorpPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Keyed on params, so new navigation params rebuild the record. The actions below replace this
    // state's value instead of mutating the map.
    val corp = remember(params) { mutableStateOf(resolveCorp(params["corp"])) }
    val type = remember(params) { params["type"].asTextValue().trim() }
    val typeId = remember(params) { params["typeId"].asLongValue() }
    val contractAuth = remember(params) { mutableStateOf(CorpContractAuthStatus()) }
    val registerNumber = corp.value["registerNumber"].asTextValue()
    // Falls back to the runtime id when the stored id is null or not positive. The result can
    // still be zero or less, which the checks below treat as "no user".
    val userId = userService.user.userId?.takeIf { it > 0 } ?: userService.getRuntimeUserId()
    val status = corp.value["status"].asIntValue()
    // Requires a positive userId, so a record whose userId is 0 never counts as owned by a missing
    // user.
    val isOwner = userId > 0 && corp.value["userId"].asLongValue() == userId
    // Recomputed on every recomposition from the current endTime, so a replaced record updates the
    // renewal button at once.
    val canRenew = isCorpRenewalAvailable(corp.value["endTime"].asTextValue())
    val colors = CorpPageColors(
        pageBackground = colorResource(R.color.color_F0F0F0),
        cardBackground = colorResource(R.color.color_FFFFFF),
        primaryText = colorResource(R.color.color_000000),
        valueText = colorResource(R.color.color_8B8B8B),
        divider = colorResource(R.color.color_DCDCDC),
        arrow = colorResource(R.color.color_8B8B8B),
    )
    // Only status 1 uses the normal text color. Failed, in-review and unknown statuses all use
    // UserPrimaryColor.
    val statusColor = if (status == 1) colors.primaryText else UserPrimaryColor

    // Keyed only on type and typeId. The listener keeps the userId, scope and states it captured
    // when it registered, until one of those keys changes.
    DisposableEffect(type, typeId) {
        val listenerId = EventUtil.on(BIND_CORP_EVENT) { payload ->
            bindCorp(
                userId = userId,
                typeId = typeId,
                type = type,
                scope = scope,
                corp = corp,
                contractAuth = contractAuth,
                payload = payload,
            )
        }
        onDispose {
            // Removes only this listener by its id, so other subscribers to the same event stay
            // attached.
            EventUtil.off(BIND_CORP_EVENT, listenerId)
        }
    }

    // Runs again when the register number changes, for example after bindCorp swaps in a different
    // company. The request itself is launched into the page scope, so a new key does not cancel
    // the previous request. The register-number recheck inside loadContractAuthStatus discards a
    // stale result.
    LaunchedEffect(registerNumber, typeId) {
        loadContractAuthStatus(
            userId = userId,
            scope = scope,
            corp = corp,
            contractAuth = contractAuth,
            typeId = typeId,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colors.pageBackground),
    ) {
        NavBar(
            title = "企业信息",
            navBackgroundColor = colors.cardBackground,
            backIconColor = colors.primaryText,
            titleColor = colors.primaryText,
            onBackClick = onBack,
            rightButton = {
                if (type.isBlank()) {
                    CorpMoreButton(
                        onModify = { openCorpAuth(onNavigate, corp, modify = true) },
                        onAdd = { openAddCorp(onNavigate, corp) },
                        onDelete = { deleteCorp(scope, onBack, userId, corp) },
                    )
                } else {
                    CorpNavText(
                        text = "切换绑定企业",
                        color = colors.primaryText,
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .width(100.dp),
                        onClick = {
                            onNavigate(
                                BIND_ROUTE,
                                mapOf("corpName" to corp.value["name"].asTextValue()),
                            )
                        },
                    )
                }
            },
        )
        // weight(1f) gives the scrolling area all the height left under the nav bar;
        // verticalScroll alone would not bound it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(0.8667f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.cardBackground)
                    .padding(bottom = 35.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.corp),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 35.dp, bottom = 10.dp)
                        .size(70.dp),
                )
                Text(
                    text = statusText(status),
                    color = statusColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = displayService.getFontSize(17f).sp,
                    modifier = Modifier.padding(bottom = 25.dp),
                )
                Column(
                    modifier = Modifier.fillMaxWidth(0.7846f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The validity period only shows for a verified record (status 1); every other
                    // status shows an empty value.
                    CorpInfoRow(
                        label = "企业认证有效期",
                        value = if (status == 1) corp.value["endTime"].asTextValue() else "",
                        colors = colors,
                        valueColor = Color(0xff0000ff),
                    )
                    CorpInfoRow(
                        label = "营业执照:",
                        value = corp.value["name"].asTextValue(),
                        colors = colors,
                        valueBold = true,
                    )
                    CorpInfoRow(
                        label = "统一社会信用代码:",
                        value = corp.value["registerNumber"].asTextValue(),
                        colors = colors,
                    )
                    CorpInfoRow(
                        label = "法人姓名:",
                        value = corp.value["legalPerson"].asTextValue(),
                        colors = colors,
                    )
                }
            }
            // The contact-phone row appears for the book type whether or not the user owns the
            // company.
            if (type == "账本") {
                CorpLinkRow(
                    label = "填写在合同中的公司联系电话:",
                    value = corp.value["phone"].asTextValue(),
                    colors = colors,
                    onClick = { showPhoneEditor(corp, scope, userId, typeId) },
                )
            }
            // The contract real-name row also needs ownership. Its value is the status text from
            // the last successful loadContractAuthStatus, empty until then.
            if (type == "账本" && isOwner) {
                CorpLinkRow(
                    label = "电子合同企业实名认证",
                    value = contractAuth.value.status,
                    colors = colors,
                    valueColor = Color(0xff008000),
                    onClick = {
                        openContractAuth(
                            scope = scope,
                            contractAuth = contractAuth,
                            typeId = typeId,
                            onNavigate = onNavigate,
                            userId = userId,
                            corp = corp,
                        )
                    },
                )
            }
            // The renew button appears for any owner and stays clickable. When renewal is not yet
            // open it is only greyed, and renewCorp explains why in a toast.
            if (isOwner) {
                CorpBottomActionButton(
                    text = "续期认证",
                    textColor = if (canRenew) UserPrimaryColor else Color(0xffa9a9a9),
                    colors = colors,
                    onClick = { renewCorp(canRenew, onNavigate, corp) },
                )
            }
            Spacer(Modifier.height(50.dp))
        }
    }
}

/**
 * Serialises the record to a JSON string for the auth route. With modify and renew both true the
 * params are corp, modify, renew and renewFree. With neither flag only corp is passed.
 */
private fun openCorpAuth(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    corp: MutableState<Map<String, Any?>>,
    modify: Boolean = false,
    renew: Boolean = false,
) {
    val params = buildMap<String, Any?> {
        put("corp", jsonObjectString(corp.value))
        if (modify) {
            put("modify", true)
        }
        if (renew) {
            put("renew", true)
            put("renewFree", true)
        }
    }
    onNavigate(AUTH_ROUTE, params)
}

/**
 * Without renew the params are empty, which starts a fresh company purchase. With renew the raw
 * map is passed under "corp", not the JSON string that openCorpAuth sends.
 */
private fun openAddCorp(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    corp: MutableState<Map<String, Any?>>,
    renew: Boolean = false,
) {
    val params = buildMap<String, Any?> {
        if (renew) {
            put("renew", true)
            put("corp", corp.value)
        }
    }
    onNavigate(PAYMENT_CORP_ROUTE, params)
}

/**
 * Checks in a fixed order: the renewal window first, then VIP status. A VIP with status "已开通" goes
 * straight to the auth page with renewFree set. Everyone else goes to the payment page.
 */
private fun renewCorp(
    canRenew: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    corp: MutableState<Map<String, Any?>>,
) {
    if (!canRenew) {
        Uni.showToast("请在到期日期之前30天内提前续期认证")
        return
    }
    if (userService.user.vip.status == "已开通") {
        openCorpAuth(onNavigate, corp, modify = true, renew = true)
        return
    }
    openAddCorp(onNavigate, corp, renew = true)
}

/**
 * Not a suspend function: it launches its own coroutine and returns at once. When the user id is
 * not positive or the register number is blank, it resets the status to its default synchronously
 * instead.
 */
private fun loadContractAuthStatus(
    userId: Long,
    scope: CoroutineScope,
    corp: MutableState<Map<String, Any?>>,
    contractAuth: MutableState<CorpContractAuthStatus>,
    typeId: Long,
) {
    val registerNumber = corp.value["registerNumber"].asTextValue()
    if (userId > 0 && registerNumber.isNotBlank()) {
        scope.launch {
            try {
                // A positive typeId is used as the book id; otherwise the book currently held by
                // bookService is sent.
                val bookId = typeId.takeIf { it > 0 } ?: bookService.bookId
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        "contract/getCorpAuthStatus",
                        mapOf(
                            "userId" to userId,
                            "bookId" to bookId,
                            "registerNumber" to corp.value["registerNumber"].asTextValue(),
                        ),
                    )
                }
                // The register number is read again after the request because the record may have
                // been replaced while it was in flight. If company A's request returns after a
                // bind switched the page to company B, A's status is dropped.
                if (userResponseCode(response) == 200 &&
                    corp.value["registerNumber"].asTextValue() == registerNumber
                ) {
                    // A missing or non-map data field becomes an empty map, so the status is built
                    // from the converters' values for null.
                    val data = response["data"].asMapValue() ?: emptyMap()
                    contractAuth.value = CorpContractAuthStatus(
                        data["esign"].asBooleanValue(),
                        data["fadada"].asBooleanValue(),
                        data["status"].asTextValue(),
                    )
                }
            } catch (e: Exception) {
                // Failures are only logged; the previous status stays on screen.
                logger.error("[CorpPage] load auth status failed", e.message)
            }
        }
        return
    }
    contractAuth.value = CorpContractAuthStatus()
}

/**
 * Reloads every company of the user and picks the first one whose name equals corpName exactly. If
 * none matches, the record stays as it was. Afterwards it refreshes the locally cached book or
 * shop so it sees the new binding. Runs on the caller's coroutine, so exceptions reach bindCorp.
 */
private suspend fun refreshBoundCorp(
    type: String,
    typeId: Long,
    userId: Long,
    corp: MutableState<Map<String, Any?>>,
    scope: CoroutineScope,
    contractAuth: MutableState<CorpContractAuthStatus>,
    corpName: String,
) {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>("corp/getCorps", mapOf("userId" to userId))
    }
    if (userResponseCode(response) == 200) {
        val matched = userListValue(response, "data").firstOrNull { it["name"].asTextValue() == corpName }
        if (matched != null) {
            corp.value = matched
            // Only launches the status request; refreshBoundCorp does not wait for it before
            // refreshing the book or shop.
            loadContractAuthStatus(userId, scope, corp, contractAuth, typeId)
        }
    }
    // A book refresh returns early, so the shop branch is reached only for other types.
    if (type == "账本" && typeId > 0) {
        withContext(Dispatchers.IO) {
            bookService.refreshCurrentBookInfo(typeId)
        }
        return
    }
    // Only the shop type with a positive id goes on to refresh shop data. Any other type stops
    // here.
    if (type != "店铺" || typeId <= 0) return
    val shop = withContext(Dispatchers.IO) {
        shopService.getShopById(typeId)
    }
    // A shop that is not found locally is skipped without an error.
    if (shop != null) {
        withContext(Dispatchers.IO) {
            shopService.refreshShopCorpInfoFromRemote(shop)
        }
    }
}

/**
 * Handles a bind-event payload, a map with corpId, corpName and an optional success callback. A
 * non-map payload is ignored. So is a call with a non-positive user or type id or a blank type,
 * without any message. A positive corpId is reported as a bind, anything else as an unbind.
 */
private fun bindCorp(
    userId: Long,
    typeId: Long,
    type: String,
    scope: CoroutineScope,
    corp: MutableState<Map<String, Any?>>,
    contractAuth: MutableState<CorpContractAuthStatus>,
    payload: Any?,
) {
    val data = payload.asMapValue() ?: return
    val corpId = data["corpId"].asLongValue()
    val corpName = data["corpName"].asTextValue()
    val success = data["success"].asCallback()
    if (userId <= 0 || typeId <= 0 || type.isBlank()) return
    scope.launch {
        Uni.showLoading()
        try {
            // "店铺" posts to the stores endpoint with storeId. Every other non-blank type posts to
            // the account-book endpoint with bookId.
            val path = if (type == "店铺") "stores/bindCorp" else "accountBook/bindCorp"
            val body = if (type == "店铺") {
                mapOf("userId" to userId, "storeId" to typeId, "corpId" to corpId, "corpName" to corpName)
            } else {
                mapOf("userId" to userId, "bookId" to typeId, "corpId" to corpId, "corpName" to corpName)
            }
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(path, body)
            }
            // Hidden before the response code is checked, so both the failure and the success path
            // close the loading overlay. The outer catch hides it for exceptions.
            Uni.hideLoading()
            if (userResponseCode(response) != 200) {
                Uni.showFailToast(userResponseMessage(response, "操作失败"))
                return@launch
            }
            Uni.showSuccessToast(if (corpId > 0) "绑定成功" else "解绑成功")
            // A separate try keeps a failed refresh from showing the network-error toast after the
            // server has already confirmed the bind. Cancellation is rethrown so the coroutine can
            // still stop.
            try {
                refreshBoundCorp(type, typeId, userId, corp, scope, contractAuth, corpName)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                logger.error("[CorpPage] refresh bound corp failed", e.message)
            }
            // The success callback runs one second after the success toast, and only after the
            // refresh has finished or failed.
            delay(1000L)
            success?.invoke()
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CorpPage] bind corp failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Opens an editable modal prefilled with the current phone and capped at 30 characters. On confirm
 * the trimmed text is sent, even if empty. typeId is used directly as the book id here, with no
 * fallback to bookService.
 */
private fun showPhoneEditor(
    corp: MutableState<Map<String, Any?>>,
    scope: CoroutineScope,
    userId: Long,
    typeId: Long,
) {
    Uni.showModal(
        title = "合同中公司联系电话",
        content = corp.value["phone"].asTextValue(),
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入电话号码",
        maxLength = 30,
    ) { result ->
        if (result.confirm) {
            val phone = result.content.trim()
            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        httpManager.post<Map<String, Any?>>(
                            "accountBook/updateCorpPhone",
                            mapOf("userId" to userId, "bookId" to typeId, "phone" to phone),
                        )
                    }
                    if (userResponseCode(response) == 200) {
                        // map + pair builds a new map, so assigning it to the state triggers
                        // recomposition with the new phone.
                        corp.value = corp.value + ("phone" to phone)
                    } else {
                        Uni.showFailToast(userResponseMessage(response, "操作失败"))
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    logger.error("[CorpPage] update phone failed", e.message)
                    Uni.showFailToast("网络异常，请稍后再试")
                }
            }
        }
    }
}

/**
 * A status of "已认证" short-circuits with a toast and no request. Otherwise it asks for an auth link
 * and opens it in the contract-auth page. A 200 response with a blank link does nothing.
 */
private fun openContractAuth(
    scope: CoroutineScope,
    contractAuth: MutableState<CorpContractAuthStatus>,
    typeId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    userId: Long,
    corp: MutableState<Map<String, Any?>>,
) {
    if (contractAuth.value.status == "已认证") {
        Uni.showToast("已认证")
        return
    }
    scope.launch {
        Uni.showLoading()
        try {
            val bookId = typeId.takeIf { it > 0 } ?: bookService.bookId
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "contract/getCorpAuthUrl",
                    mapOf(
                        "userId" to userId,
                        "bookId" to bookId,
                        "registerNumber" to corp.value["registerNumber"].asTextValue(),
                    ),
                )
            }
            Uni.hideLoading()
            if (userResponseCode(response) == 200) {
                val url = response["data"].asTextValue().trim()
                if (url.isNotBlank()) {
                    onNavigate(CONTRACT_AUTH_ROUTE, mapOf("url" to url))
                }
            } else {
                Uni.showFailToast(userResponseMessage(response, "获取认证链接失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            // The overlay is hidden before a cancellation is rethrown, so a cancelled request does
            // not leave it on screen.
            if (e is CancellationException) throw e
            logger.error("[CorpPage] get auth url failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Asks for confirmation, then deletes by the record's id. On success it leaves the page through
 * onBack, because the shown record no longer exists.
 */
private fun deleteCorp(
    scope: CoroutineScope,
    onBack: () -> Unit,
    userId: Long,
    corp: MutableState<Map<String, Any?>>,
) {
    Uni.showModal(
        content = "确定删除此企业实名认证吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) {
            scope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        httpManager.post<Map<String, Any?>>(
                            "corp/deleteCorp",
                            mapOf("userId" to userId, "corpId" to corp.value["id"].asLongValue()),
                        )
                    }
                    if (userResponseCode(response) == 200) {
                        onBack()
                    } else {
                        Uni.showFailToast(userResponseMessage(response, "操作失败"))
                    }
                } catch (e: Exception) {
                    logger.error("[CorpPage] delete corp failed", e.message)
                }
            }
        }
    }
}

/**
 * Takes the value as a map when it already is one. Otherwise its text is parsed as a JSON object,
 * and any parse failure, including empty text, yields an empty map. For example, the text
 * {"name":"A"} becomes a one-entry map.
 */
private fun resolveCorp(value: Any?): Map<String, Any?> {
    val map = value.asMapValue()
    if (map != null) return map

    val rawText = value.asTextValue()
    return runCatching { JSONObject(rawText).toMapValue() }.getOrDefault(emptyMap())
}

/**
 * Status 0 or any other unlisted value yields an empty string, so the status line under the image
 * shows nothing.
 */
private fun statusText(status: Int): String = when (status) {
    -1 -> "认证失败"
    1 -> "已认证"
    2 -> "正在审核中"
    else -> ""
}

// Renewal opens 30 days before the expiry date and stays open afterwards.
private fun isCorpRenewalAvailable(endTime: String, today: LocalDate = LocalDate.now()): Boolean {
    // Takes the first year-month-day triple with any non-digit separators, so both dashes and
    // Chinese date characters match. Text without a match gives false. An impossible date such as
    // month 13 makes LocalDate.of throw, which gives null and then false.
    val expireDate = Regex("""(\d{4})\D+(\d{1,2})\D+(\d{1,2})""")
        .find(endTime.trim())
        ?.let { match ->
            runCatching {
                LocalDate.of(
                    match.groupValues[1].toInt(),
                    match.groupValues[2].toInt(),
                    match.groupValues[3].toInt(),
                )
            }.getOrNull()
        } ?: return false
    // Worked example: with expiry 40 days away, expireDate minus 30 days is still 10 days ahead,
    // today is before it, and the result is false. At 30 days away, on the expiry day or after it,
    // the result is true.
    return !today.isBefore(expireDate.minusDays(30))
}

/**
 * Casts the value to a no-argument function and wraps it. Any other value, including null, yields
 * null, so success?.invoke() is skipped.
 */
private fun Any?.asCallback(): (() -> Unit)? {
    val callback = (this as? (() -> Unit)) ?: return null
    return { callback() }
}

/**
 * A clickable "..." that opens an action sheet. The tapped index is mapped back to its label. An
 * index outside the three options, such as a cancel tap, makes getOrNull return null and nothing
 * runs.
 */
@Composable
private fun CorpMoreButton(
    onModify: () -> Unit,
    onAdd: () -> Unit,
    onDelete: () -> Unit,
) {
    Text(
        text = "...",
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 30.sp,
        color = colorResource(R.color.color_333333),
        modifier = Modifier
            .padding(end = 15.dp, bottom = 8.dp)
            .clickable {
                val options = listOf("修改", "新增", "删除")
                Uni.showActionSheet(options, "取消") { result ->
                    when (options.getOrNull(result.tapIndex)) {
                        "修改" -> onModify()
                        "新增" -> onAdd()
                        "删除" -> onDelete()
                    }
                }
            },
    )
}

/**
 * A clickable 44dp-high box with a single line of text aligned to its right edge; the caller's
 * modifier sets its width.
 */
@Composable
private fun CorpNavText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(17f).sp,
            maxLines = 1,
        )
    }
}

/**
 * The label takes the remaining width and the value a fixed 175dp, right-aligned. A long value
 * wraps to two lines and is then cut with an ellipsis. A thin divider follows each row.
 */
@Composable
private fun CorpInfoRow(
    label: String,
    value: String,
    colors: CorpPageColors,
    valueColor: Color = colors.valueText,
    valueBold: Boolean = false,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                fontSize = displayService.getFontSize(13f).sp,
                lineHeight = displayService.getFontSize(15f).sp,
                maxLines = 1,
            )
            Text(
                text = value,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(175.dp),
                color = valueColor,
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = if (valueBold) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
    }
}

/**
 * A full-width clickable card row ending in an arrow icon. The value is auto-sized in 0.5sp steps
 * from 14 down to 8 (both scaled) so it fits on one line. A blank value is replaced by a weighted
 * spacer, so the arrow still sits at the right edge.
 */
@Composable
private fun CorpLinkRow(
    label: String,
    value: String,
    colors: CorpPageColors,
    valueColor: Color = colors.primaryText,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(top = 15.dp)
            .fillMaxWidth(0.8667f)
            .height(45.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.cardBackground)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.primaryText,
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            softWrap = false,
            maxLines = 1,
        )
        if (value.isNotBlank()) {
            BasicText(
                text = value,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .weight(1f),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = displayService.getFontSize(8f).sp,
                    maxFontSize = displayService.getFontSize(14f).sp,
                    stepSize = 0.5.sp,
                ),
                style = TextStyle(
                    color = valueColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    lineHeight = displayService.getFontSize(16f).sp,
                ),
                maxLines = 1,
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colors.arrow,
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

/**
 * A centered text button on a card-shaped background, the same width and height as the link rows
 * above it.
 */
@Composable
private fun CorpBottomActionButton(
    text: String,
    textColor: Color,
    colors: CorpPageColors,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(top = 15.dp)
            .fillMaxWidth(0.8667f)
            .height(45.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.cardBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(16f).sp,
        )
    }
}

/**
 * Event name used with EventUtil; whatever emits the bind result must use the same name for
 * bindCorp to run.
 */
private const val BIND_CORP_EVENT = "bind-corp"
/**
 * Routes passed to onNavigate; each is only a string that the navigation host resolves.
 */
private const val AUTH_ROUTE = "pages/user/corp/auth/auth"
private const val BIND_ROUTE = "pages/user/corp/bind/bind"
private const val PAYMENT_CORP_ROUTE = "pages/payment/corp/corp"
private const val CONTRACT_AUTH_ROUTE = "pages/book/contract/setting/info/auth/auth"
/**
 * Internal, so other code in the module can also log under this tag.
 */
internal val logger = Logger("CorpPage")
