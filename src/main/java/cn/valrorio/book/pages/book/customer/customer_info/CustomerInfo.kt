/*
 * Shows and saves an edit form for an existing customer record. Route params are parsed once into
 * a CustomerInfoRouteState (book, customer, callback id, validity), and each editable field is
 * seeded from the customer map into Compose state keyed on that route. The BuyCar form renders
 * those values and writes edits back through callbacks. Customer-source selection happens on
 * another page that replies through EventUtil under an event name unique to this screen. Saving
 * validates name and phone, overlays the edits on the last saved customer map, posts it on the IO
 * dispatcher, then fires the caller's callback event and navigates back. The private helpers at
 * the end coerce loosely typed map and JSON values into strings, numbers, booleans and plain maps
 * or lists.
 */
package cn.valrorio.book.pages.book.customer.customer_info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.create.components.buy_car.BuyCar
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Endpoint passed to httpManager.post by onSaveClick; the body is the whole customer map with the
 * edits applied.
 */
private const val API_MODIFY_CUSTOMER = "customer/modify/customer"
/**
 * Picker page for the customer source; it receives sourceEvent and reports the chosen item back
 * through EventUtil.
 */
private const val ROUTE_CUSTOMER_SOURCE = "pages/book/common/custom/items"
/**
 * Shared by the follow-person and customer-type actions, which differ only in the "target" param
 * they send.
 */
private const val ROUTE_FOLLOW_PERSON = "pages/book/customer/follow_person/follow_person"

/**
 * Entry point that forwards every argument unchanged to the page composable below.
 */
@Composable
fun CustomerInfo(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerCustomerInfoCustomerInfoPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Second entry point with exactly the same behaviour as CustomerInfo.
 */
@Composable
fun CustomerInfoCustomerInfoPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerCustomerInfoCustomerInfoPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * params is the raw route map; onBack is used for the NavBar back button, the exit after invalid
 * params and the exit after a successful save; onNavigate opens the picker and follow-person
 * pages.
 */
@Composable
fun CashbookCustomerCustomerInfoCustomerInfoPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomerInfoPage") }
    val scope = rememberCoroutineScope()
    // The latest callbacks are read through these holders so that code running later inside
    // effects and coroutines calls the current lambdas rather than those captured at first
    // composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Parsed again only when params changes; every field state below is keyed on this value, so a
    // new route discards all unsaved edits.
    val route = remember(params) { params.toCustomerInfoRouteState() }
    // The current time makes the event name differ between page instances, so a picker result
    // reaches only this screen; with no key it stays fixed for the page's lifetime.
    val sourceEvent = remember { "customer.info.source.${System.currentTimeMillis()}" }
    val book = route.book
    val initialCustomer = route.customer
    // Holds the last saved customer map: it starts as the route's customer, is replaced after a
    // successful save, and is the base for the next payload and the map sent to the follow-person
    // page.
    var customer by remember(route) { mutableStateOf(initialCustomer) }
    var nickname by remember(route) { mutableStateOf(initialCustomer.asString("nickname")) }
    var phone by remember(route) { mutableStateOf(initialCustomer.asString("phone")) }
    // A missing or blank sex falls back to the same default, so "" becomes "男".
    var sex by remember(route) { mutableStateOf(initialCustomer.asString("sex", "男").ifBlank { "男" }) }
    var hadWx by remember(route) { mutableStateOf(initialCustomer.asBoolean("hadWx", false)) }
    var wechat by remember(route) { mutableStateOf(initialCustomer.asString("wechat")) }
    var fromIntroducer by remember(route) { mutableStateOf(initialCustomer.asBoolean("fromIntroducer", false)) }
    var introducer by remember(route) { mutableStateOf(initialCustomer.asString("introducer")) }
    var customerSource by remember(route) { mutableStateOf(initialCustomer.asString("customerSource")) }
    // Tolerates numeric strings, so a value of "12" gives 12L.
    var customerSourceId by remember(route) { mutableStateOf(initialCustomer.asLong("customerSourceId", 0L)) }
    var level by remember(route) { mutableIntStateOf(initialCustomer.asInt("level", 0)) }
    // These display-only values are read from the route's customer on each recomposition and are
    // not changed by saving.
    val createTime = initialCustomer.asString("createTime")
    val followPerson = initialCustomer.asMap("followPerson").orEmpty()
    val followPersonName = followPerson.asString("name")
    val followPersonPortrait = initialCustomer.asMap("followPerson").orEmpty().asString("portrait")
    val customerTypeText = initialCustomer.asString("type").toCustomerTypeText()
    // Not keyed on route; it blocks repeated submits and greys out the save button.
    var saving by remember { mutableStateOf(false) }

    // Accepts a map, JSONObject or JSON text via asMap, preferring "name" over "itemName" and "id"
    // over "itemId" when id is 0; for example {itemName: "Expo", itemId: "7"} sets the source to
    // "Expo" and the id to 7. Unreadable input clears both to "" and 0.
    fun applyCustomerSourceResult(result: Any?) {
        val selected = result.asMap().orEmpty()
        val name = selected.asString("name").trim().ifBlank { selected.asString("itemName").trim() }
        val id = selected.asLong("id").takeIf { it != 0L } ?: selected.asLong("itemId")
        customerSource = name
        customerSourceId = id
    }

    // Listens only while the page is composed and removes the listener with the key returned by
    // EventUtil.on when it leaves.
    DisposableEffect(sourceEvent) {
        val listenerKey = EventUtil.on(sourceEvent) { value ->
            applyCustomerSourceResult(value)
        }
        onDispose { EventUtil.off(sourceEvent, listenerKey) }
    }

    // Handles a result held as a sticky event instead of one delivered to the live listener; a
    // null result means nothing is waiting.
    LaunchedEffect(sourceEvent) {
        val result = EventUtil.consumeSticky(sourceEvent) ?: return@LaunchedEffect
        applyCustomerSourceResult(result)
    }

    // A route without a book or customer map shows a failure toast and, after 300 ms, leaves the
    // page; keyed on route.valid, so it runs again only when validity changes.
    LaunchedEffect(route.valid) {
        if (!route.valid) {
            Uni.showFailToast("页面参数错误")
            delay(300)
            latestOnBack.value.invoke()
        }
    }

    // Only the ten editable values are passed in; createTime, follow person and type text are not
    // among them.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(nickname, phone, sex, hadWx, wechat, fromIntroducer, introducer, customerSource, customerSourceId, level),
        route.valid,
        route
    )
    // Registers a prompt block under the owner key "customer-info" that follows hasUnsavedChanges.
    PromptBlockEffect(
        rememberPromptBlockOwner("customer-info"),
        hasUnsavedChanges,
        "客户资料编辑中"
    )

    // Hides the keyboard, then opens the picker with the current source name and id, only the
    // book's id and role, and sourceEvent as the reply channel.
    fun onCustomerSourceClick() {
        Uni.hideKeyboard()
        latestOnNavigate.value.invoke(
            ROUTE_CUSTOMER_SOURCE,
            mapOf(
                "title" to "选择客户来源",
                "type" to "customerSource",
                "event" to sourceEvent,
                "curItem" to customerSource,
                "curItemId" to customerSourceId,
                "cancel" to true,
                "book" to mapOf(
                    "bookId" to book.asLong("bookId", 0L),
                    "bookRole" to book.asString("bookRole")
                )
            )
        )
    }

    // Sends the whole book map and the last saved customer, with "跟进人" as the target.
    fun onFollowPersonClick() {
        latestOnNavigate.value.invoke(
            ROUTE_FOLLOW_PERSON,
            mapOf(
                "book" to book,
                "customer" to customer,
                "type" to "移动",
                "target" to "跟进人"
            )
        )
    }

    // Same navigation as onFollowPersonClick, but with "状态" as the target.
    fun onCustomerTypeClick() {
        latestOnNavigate.value.invoke(
            ROUTE_FOLLOW_PERSON,
            mapOf(
                "book" to book,
                "customer" to customer,
                "type" to "移动",
                "target" to "状态"
            )
        )
    }

    // Checks the trimmed phone without changing any state: it must be 11 digits, start with 1 and
    // have 3–9 as its second digit, so "13812345678" passes and "12812345678" fails. A toast
    // explains each rejection before false is returned.
    fun normalizePhone(): Boolean {
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isBlank()) {
            Uni.showToast("请输入客户手机号")
            return false
        }
        if (!normalizedPhone.matches(Regex("^1[3-9][0-9]{9}$"))) {
            Uni.showToast("请输入正确的客户手机号")
            return false
        }
        return true
    }

    // Copies the last saved customer so that keys this form does not edit are sent back as they
    // were, then overwrites the edited fields (text fields trimmed), adds the current user's
    // userId and drops the "bill" key.
    fun buildSavePayload(): Map<String, Any?> {
        return customer.toMutableMap().apply {
            put("nickname", nickname.trim())
            put("phone", phone.trim())
            put("sex", sex)
            put("hadWx", hadWx)
            put("wechat", wechat.trim())
            put("fromIntroducer", fromIntroducer)
            put("introducer", introducer.trim())
            put("customerSource", customerSource.trim())
            put("customerSourceId", customerSourceId)
            put("level", level)
            put("userId", userService.getUser().userId)
            remove("bill")
        }.let { payload ->
            if (!hadWx && wechat.trim().isBlank()) {
                payload["hadWx"] = false
            }
            payload
        }
    }

    // Validation order is: skip if a save is already running, require a non-blank name, then a
    // valid phone; the payload is built before saving is set, so the request sends exactly the
    // values present at the tap.
    fun onSaveClick() {
        if (saving) {
            return
        }
        if (nickname.trim().isBlank()) {
            Uni.showToast("请输入客户姓名")
            return
        }
        if (!normalizePhone()) {
            return
        }

        val payload = buildSavePayload()
        saving = true
        scope.launch {
            Uni.showLoading("正在保存...")
            try {
                // The POST runs on the IO dispatcher, and the coroutine resumes on the composition
                // scope to update state and the UI.
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(API_MODIFY_CUSTOMER, payload)
                }
                // Success means a code of 200, read from "code" or else from "status" by
                // responseCode.
                if (response.responseCode() == 200) {
                    // Stores a read-only copy of the payload, so a second save starts from the
                    // values just accepted.
                    customer = payload.toMap()
                    Uni.showSuccessToast("保存成功")
                    // Fires only when the route supplied an "event" or "callbackId"; listeners
                    // receive the saved map under "customer".
                    if (route.callbackId.isNotBlank()) {
                        EventUtil.fire(route.callbackId, mapOf("customer" to payload.toMap()))
                    }
                    // The loading dialog stays up during the one-second pause and the back
                    // navigation, and is hidden only after onBack has run.
                    delay(1000)
                    latestOnBack.value.invoke()
                    Uni.hideLoading()
                } else {
                    Uni.hideLoading()
                    Uni.showFailToast(response.responseMsg(defaultValue = "保存失败"))
                }
            } catch (error: Throwable) {
                Uni.hideLoading()
                logger.error("[CustomerInfoPage] save error", error.message)
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Always clears the flag, so the button is enabled again after success, failure or
                // an exception.
                saving = false
            }
        }
    }

    // Vertical layout: the nav bar, the form taking all remaining height through weight, the
    // creation-date line, then the save bar.
    Column(
        modifier = modifier.fillMaxSize().background(color = colorResource(R.color.color_F0F0F0))
    ) {
        // Passes the unsaved-change flag to the nav bar and lets it start the same save path as
        // the bottom button.
        NavBar(
            title = "修改客户信息",
            onBackClick = { latestOnBack.value.invoke() },
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = { onSaveClick() }
        )
        // The form keeps no state of its own here: each value comes from the states above, and
        // each change callback writes one of them back; the tip click opens the customer-type
        // page.
        BuyCar(
            modifier = Modifier
                .weight(1F)
                .fillMaxWidth(),
            showForm = true,
            name = nickname,
            phone = phone,
            sex = sex,
            onCustomerTipClick = { onCustomerTypeClick() },
            onCustomerSourceClick = { onCustomerSourceClick() },
            onNameChange = { nickname = it },
            onPhoneChange = { phone = it },
            onSexChange = { sex = it },
            onHadWxChange = { hadWx = it },
            onWxCodeChange = { wechat = it },
            onFromIntroducerChange = { fromIntroducer = it },
            onIntroducerChange = { introducer = it },
            onLevelChange = { level = it },
            followPersonName = followPersonName,
            followPersonPortrait = followPersonPortrait,
            customerTip = customerTypeText,
            customerSource = customerSource,
            hadWx = hadWx,
            wxCode = wechat,
            fromIntroducer = fromIntroducer,
            introducer = introducer,
            level = level,
            onFollowPersonClick = { onFollowPersonClick() }
        )
        // A blank or missing creation time is shown as "--".
        Text(
            text = "新建客户日期：${createTime.trim().ifBlank { "--" }}",
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
                .padding(top = 10.dp, bottom = 12.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(12F).sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        CustomerInfoBottomBar(
            saving = saving,
            onSaveClick = { onSaveClick() }
        )
    }
}

/**
 * Draws a divider and a full-width pill button; the 21 dp corner radius on a 42 dp height makes
 * its ends fully round.
 */
@Composable
private fun CustomerInfoBottomBar(
    saving: Boolean,
    onSaveClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 15.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(color = colorResource(if (saving) R.color.color_A9A9A9 else R.color.color_C40000))
                    .clickable(enabled = !saving) { onSaveClick() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "保存",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(17F).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * A non-blank trimmed "msg" wins; otherwise "message" is used, and a missing or blank one gives
 * the default, so {msg: " ", message: "x"} yields "x".
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    val message = asString("msg").trim()
    if (message.isNotBlank()) {
        return message
    }
    return asString("message", defaultValue).ifBlank { defaultValue }
}

/**
 * "code" takes priority, and "status" serves as its default when code is missing or not numeric;
 * for example {code: "500", status: 200} gives 500 and {status: 200} gives 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asInt("code", asInt("status", 0))
}

private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? {
    return get(key).asMap()
}

/**
 * Turns a Map (keys stringified, nested JSON values converted), a JSONObject or JSON text into a
 * plain map; null, JSON null, unparsable text and other types give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (entryKey, entryValue) ->
            entryKey.toString() to entryValue.normalizeValue()
        }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * Numbers and booleans are stringified, so 3 becomes "3"; nested maps, lists and JSON null give
 * the default.
 */
private fun Map<String, Any?>.asString(key: String, defaultValue: String = ""): String {
    return when (val value = get(key)) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Doubles are truncated by toLong (4.9 gives 4), booleans map to 1 or 0, and strings like "4.2"
 * that fail toLongOrNull give the default.
 */
private fun Map<String, Any?>.asLong(key: String, defaultValue: Long = 0): Long {
    return when (val value = get(key)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * toInt keeps only the low 32 bits, so longs outside the Int range wrap around.
 */
private fun Map<String, Any?>.asInt(key: String, defaultValue: Int = 0): Int {
    return asLong(key, defaultValue.toLong()).toInt()
}

/**
 * Numbers are truncated to Int first, so 0.5 gives false; strings are matched case-insensitively,
 * and other words give the default.
 */
private fun Map<String, Any?>.asBoolean(key: String, defaultValue: Boolean = false): Boolean {
    return when (val value = get(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase(Locale.ROOT).let {
            when (it) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off" -> false
                else -> defaultValue
            }
        }
        else -> defaultValue
    }
}

/**
 * Reads fields from a nested "data" value (map, JSONObject or JSON text) when present, otherwise
 * from the params themselves. The customer comes from "customer", or from "item" only when
 * "customer" is missing or unreadable. The callback comes from "event", falling back to
 * "callbackId". The route is valid only when both maps are non-empty.
 */
private fun Map<String, Any?>.toCustomerInfoRouteState(): CustomerInfoRouteState {
    val data = asMap("data") ?: this
    val book = data.asMap("book").orEmpty()
    val customer = data.asMap("customer") ?: data.asMap("item").orEmpty()
    val callbackId = data.asString("event").trim().ifBlank { data.asString("callbackId").trim() }
    return CustomerInfoRouteState(
        callbackId = callbackId,
        book = book,
        customer = customer,
        valid = book.isNotEmpty() && customer.isNotEmpty()
    )
}

/**
 * Blank or unrecognised types fall into the default label.
 */
private fun String.toCustomerTypeText(): String {
    return when (trim()) {
        "common" -> "公共客户"
        "sold" -> "已成交客户"
        "lost" -> "已流失客户"
        else -> "我的客户"
    }
}

/**
 * Uses a linked map so entries keep the JSONObject's key iteration order, and converts nested
 * values recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).normalizeValue()
    }
    return result
}

/**
 * Presizes the list to the array length and converts each element in index order.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (index in 0 until length()) {
            add(opt(index).normalizeValue())
        }
    }
}

/**
 * Base case of the recursive conversion: JSON null becomes Kotlin null, nested objects and arrays
 * become maps and lists, and other values are returned unchanged.
 */
private fun Any?.normalizeValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}
