/*
 * A Compose screen that creates a new customer or edits a saved one, the mode set by whether the
 * route's customer map carries a positive id. The route parameters become a CreateRouteState, and
 * its customer map seeds every editable form field. Saving copies that map, lays the edited fields
 * over it, posts it to the add or modify endpoint, and on success fires an event and goes back. A
 * saved customer also gets a follow record tab, loaded from the server and reloaded when the
 * record page answers. The source picker and the record page report back through event names built
 * from the current time, subscribed only while this screen is in composition.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.create.components.buy_car.BuyCar
import cn.valrorio.book.pages.book.customer.create.components.follow_records.FollowPersonCard
import cn.valrorio.book.pages.book.customer.create.components.follow_records.FollowRecordCard
import cn.valrorio.book.pages.book.customer.create.components.follow_records.FollowRecords
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Chosen beside customer/modify/customer (the customer info page's save): no file names the path
// that adds a customer.
private const val API_ADD_CUSTOMER = "customer/add/customer"
/**
 * Posted to when the route's customer already has a positive id; the add path above is used
 * otherwise.
 */
private const val API_MODIFY_CUSTOMER = "customer/modify/customer"
// Chosen beside customer/save/followRecord (the follow record page's save): no file names the
// path that lists a customer's follow records.
private const val API_GET_FOLLOW_RECORDS = "customer/get/followRecords"
/**
 * Item picker opened for the customer source; its answer comes back on sourceEvent.
 */
private const val ROUTE_CUSTOMER_SOURCE = "pages/book/common/custom/items"
/**
 * Opened only for a saved customer, from the customer tip or the follow person row.
 */
private const val ROUTE_FOLLOW_PERSON = "pages/book/customer/follow_person/follow_person"
/**
 * Record page that receives recordEvent as its callbackId and fires it after saving.
 */
private const val ROUTE_FOLLOW_RECORD = "pages/book/car/customer/records/records"
/**
 * Tab values equal the indexes of the two labels in the tab row, so a tapped index can be stored
 * directly as currentTab.
 */
private const val TAB_INFO = 0
private const val TAB_FOLLOW = 1

/**
 * 页面：新建 / 编辑客户
 *
 * 路由带入 customer（编辑：列表里点开的客户）/ bookId / bookRole / currentTab。新建时填客户资料，保存后发
 * customer.addCustomer；编辑时另有“跟进记录”标签，新增的跟进记录由跟进记录页保存后回传，此页重载记录并发
 * customer.refreshCustomer。关闭时发 customer-page-show，列表页即重新显示。
 */
@Composable
fun Create(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("CustomerCreate") }
    val scope = rememberCoroutineScope()
    // The save coroutine calls back after a network round trip, so it reads the onBack of the
    // latest composition rather than the one captured when save was tapped.
    val latestOnBack = rememberUpdatedState(onBack)
    // Keyed on params: a new params map rebuilds the route, and through remember(route) it also
    // resets the tab and every form field below.
    val route = remember(params) { params.toCreateRouteState() }
    val bookId = route.bookId
    // Both event names are remembered, so they stay fixed across recompositions and the
    // DisposableEffect keyed on them subscribes once for the screen's life.
    val sourceEvent = remember { "customer.create.source.${System.currentTimeMillis()}" }
    val recordEvent = remember { "customer.create.record.${System.currentTimeMillis()}" }
    val customer = route.customer
    // A new customer always starts on the info form because it has no tab row. Only TAB_FOLLOW
    // selects the record list, so any other route value shows the form.
    var currentTab by remember(route) { mutableIntStateOf(if (route.isCreate) TAB_INFO else route.currentTab) }
    var nickname by remember(route) { mutableStateOf(customer["nickname"].asString()) }
    var phone by remember(route) { mutableStateOf(customer["phone"].asString()) }
    // A customer without a sex value starts as 男.
    var sex by remember(route) { mutableStateOf(customer["sex"].asString().ifBlank { "男" }) }
    var hadWx by remember(route) { mutableStateOf(customer["hadWx"].asBoolean()) }
    var wechat by remember(route) { mutableStateOf(customer["wechat"].asString()) }
    var fromIntroducer by remember(route) { mutableStateOf(customer["fromIntroducer"].asBoolean()) }
    var introducer by remember(route) { mutableStateOf(customer["introducer"].asString()) }
    var customerSource by remember(route) { mutableStateOf(customer["customerSource"].asString()) }
    var customerSourceId by remember(route) { mutableLongStateOf(customer["customerSourceId"].asLong()) }
    var level by remember(route) { mutableIntStateOf(customer["level"].asInt()) }
    // Records and both counters are not keyed on route. recordsToken rises after each applied load
    // and goes to FollowRecords as refreshToken, while recordsLoads numbers every load started.
    var records by remember { mutableStateOf<List<FollowRecordCard>>(emptyList()) }
    var recordsToken by remember { mutableIntStateOf(0) }
    var recordsLoads by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    val user = userService.getUser()
    // A customer with no followPerson map shows its createPerson as the follower.
    val followPerson = customer["followPerson"].asMap() ?: customer["createPerson"].asMap()
    // For a new customer a blank name falls back to the current user, who becomes the follower on
    // save. A saved customer with no name stays blank.
    val followPersonName = followPerson?.get("name").asString().ifBlank { if (route.isCreate) user.nickname else "" }
    val followPersonPortrait = followPerson?.get("portrait").asString().ifBlank { if (route.isCreate) user.portraitUrl else "" }

    // Posts bookId and customerId to the record list endpoint and replaces records with the cards
    // it returns. A failed call or a non-200 code leaves the current list untouched.
    suspend fun loadRecords() {
        val customerId = customer["id"].asLong()
        // A customer without an id has no records to ask for.
        if (customerId <= 0L) return
        // Example: load A takes number 1, then a record event starts load B with number 2. If A
        // answers after B started, 1 != 2, so A's list is dropped.
        val load = ++recordsLoads
        // A thrown call is logged and ends the load without changing records.
        val response = runCatching {
            withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(API_GET_FOLLOW_RECORDS, mapOf("bookId" to bookId, "customerId" to customerId))
            }
        }.onFailure { logger.error("[CustomerCreate] loadRecords error", it.message ?: "") }.getOrNull() ?: return
        // A load begun after this one (a record saved meanwhile) asked later: this older answer is dropped.
        if (response.responseCode() != 200 || load != recordsLoads) return
        val data = response["data"]
        // The records may come as data.list or as data itself being the list.
        val list = data.asMap()?.get("list")?.asMapList() ?: data.asMapList()
        records = list.map { it.toFollowRecordCard() }
        recordsToken++
    }

    // Keyed on route, so a new route for a saved customer loads its records again.
    LaunchedEffect(route) { if (!route.isCreate) loadRecords() }

    DisposableEffect(sourceEvent, recordEvent) {
        val sourceSubscription = EventUtil.on(sourceEvent) { value ->
            val picked = value.asMap().orEmpty()
            // The picker's name wins when it is not blank after trimming; otherwise its itemName
            // is used. Example: {itemName: "展厅", itemId: 5} gives source 展厅 with id 5.
            customerSource = picked["name"].asString().trim().ifBlank { picked["itemName"].asString().trim() }
            // An id of 0 falls back to itemId.
            customerSourceId = picked["id"].asLong().takeIf { it != 0L } ?: picked["itemId"].asLong()
        }
        // A follow record saved or deleted on the record page: the list is read again and the
        // customer lists refresh the customer's follow dates.
        val recordSubscription = EventUtil.on(recordEvent) {
            scope.launch { loadRecords() }
            // Fired at once with the route's customer map, without waiting for the reload started
            // above.
            EventUtil.fire("customer.refreshCustomer", mapOf("customer" to customer))
        }
        onDispose {
            EventUtil.off(sourceEvent, sourceSubscription)
            EventUtil.off(recordEvent, recordSubscription)
            // Fired whenever the screen leaves composition, including the back call after a
            // successful save.
            EventUtil.fire("customer-page-show", emptyMap<String, Any?>())
        }
    }

    // Checks run in a fixed order: name, then a blank phone, then the phone format. The first
    // failure shows its toast and stops the rest.
    fun validate(): Boolean {
        if (nickname.trim().isBlank()) {
            Uni.showToast("请输入客户姓名")
            return false
        }
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isBlank()) {
            Uni.showToast("请输入客户手机号")
            return false
        }
        // Eleven digits after trimming, starting with 1 and then 3–9. "13812345678" passes,
        // "12812345678" fails on its second digit, and "+8613812345678" fails on the plus sign.
        if (!normalizedPhone.matches(Regex("^1[3-9][0-9]{9}$"))) {
            Uni.showToast("请输入正确的客户手机号")
            return false
        }
        return true
    }

    fun onSaveClick() {
        // While a save is pending, further taps do nothing, so one tap posts once.
        if (saving || !validate()) return
        // Built from the route's customer map, so fields this form does not edit, such as id, go
        // back to the server as they came.
        val payload = customer.toMutableMap().apply {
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
            put("userId", user.userId)
            put("bookId", bookId)
            if (route.isCreate) {
                // A new customer is one of the creator's own customers (我的客户), followed by them.
                put("type", "my")
                put("followPersonId", user.userId)
                put("createPerson", mapOf("userId" to user.userId, "name" to user.nickname, "portrait" to user.portraitUrl))
            }
            // bill is left out of what is posted even when the route's customer carries it.
            remove("bill")
        }
        // Set before the coroutine starts, so a second tap in the same frame is already blocked.
        saving = true
        scope.launch {
            Uni.showLoading("正在保存...")
            try {
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(if (route.isCreate) API_ADD_CUSTOMER else API_MODIFY_CUSTOMER, payload)
                }
                Uni.hideLoading()
                if (response.responseCode() == 200) {
                    // When the response data is a map, its id entry is added over the payload;
                    // otherwise the payload goes into the event unchanged.
                    val saved = payload + (response["data"].asMap()?.let { mapOf("id" to it["id"]) } ?: emptyMap())
                    Uni.showSuccessToast("保存成功")
                    EventUtil.fire(if (route.isCreate) "customer.addCustomer" else "customer.uptCustomer", mapOf("customer" to saved))
                    // The screen closes only on success. A refused save keeps the inputs for
                    // another try.
                    latestOnBack.value.invoke()
                } else {
                    Uni.showFailToast(response["msg"].asString("保存失败"))
                }
            } catch (error: Throwable) {
                Uni.hideLoading()
                logger.error("[CustomerCreate] save error", error.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Cleared on every path, so a failed save can be retried.
                saving = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = if (route.isCreate) "新建客户" else nickname.ifBlank { "客户详情" },
            rightText = if (currentTab == TAB_INFO) "保存" else "",
            onBackClick = { latestOnBack.value.invoke() },
            onRightClick = { onSaveClick() }
        )
        // A new customer has no records yet, so it gets no tab row.
        if (!route.isCreate) {
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                listOf("客户资料", "跟进记录").forEachIndexed { index, name ->
                    Box(
                        modifier = Modifier.weight(1f).height(44.dp).clickable { currentTab = index },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = name,
                            color = colorResource(if (currentTab == index) R.color.color_C40000 else R.color.color_606060),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = if (currentTab == index) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
        if (currentTab == TAB_FOLLOW) {
            // The creator card pairs createPerson with the customer's createTime, and a missing
            // map gives blank fields.
            val creator = customer["createPerson"].asMap().orEmpty()
            FollowRecords(
                isCreate = false,
                creator = FollowPersonCard(creator["name"].asString(), creator["portrait"].asString(), creator["phone"].asString(), customer["createTime"].asString()),
                followPersons = listOfNotNull(followPerson?.let { FollowPersonCard(it["name"].asString(), it["portrait"].asString(), it["phone"].asString()) }),
                records = records,
                refreshToken = recordsToken,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onDialPhone = { Uni.makePhoneCall(it) },
                onAddRecord = {
                    onNavigate(
                        ROUTE_FOLLOW_RECORD,
                        mapOf(
                            "customerId" to customer["id"].asLong(),
                            "type" to "新增",
                            "book" to mapOf("bookId" to bookId, "bookRole" to route.bookRole),
                            "target" to mapOf("name" to nickname),
                            "callbackId" to recordEvent,
                            "follow" to mapOf(
                                "userId" to user.userId,
                                "followPerson" to mapOf("userId" to user.userId, "name" to user.nickname, "portrait" to user.portraitUrl)
                            )
                        )
                    )
                }
            )
        } else {
            // The form holds no state of its own: each field shows a value from here and sends
            // edits back through its callback.
            BuyCar(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                name = nickname,
                phone = phone,
                sex = sex,
                hadWx = hadWx,
                wxCode = wechat,
                fromIntroducer = fromIntroducer,
                introducer = introducer,
                level = level,
                customerTip = if (route.isCreate) "我的客户" else customer["type"].asString().toCustomerTypeText(),
                customerSource = customerSource,
                followPersonName = followPersonName,
                followPersonPortrait = followPersonPortrait,
                onNameChange = { nickname = it },
                onPhoneChange = { phone = it },
                onSexChange = { sex = it },
                onHadWxChange = { hadWx = it },
                onWxCodeChange = { wechat = it },
                onFromIntroducerChange = { fromIntroducer = it },
                onIntroducerChange = { introducer = it },
                onLevelChange = { level = it },
                onCustomerSourceClick = {
                    Uni.hideKeyboard()
                    onNavigate(
                        ROUTE_CUSTOMER_SOURCE,
                        mapOf(
                            "title" to "选择客户来源",
                            "type" to "customerSource",
                            "event" to sourceEvent,
                            "curItem" to customerSource,
                            "curItemId" to customerSourceId,
                            "cancel" to true,
                            "book" to mapOf("bookId" to bookId, "bookRole" to route.bookRole)
                        )
                    )
                },
                // A saved customer's follow person and status are moved on the follow person page.
                onCustomerTipClick = {
                    if (!route.isCreate) onNavigate(ROUTE_FOLLOW_PERSON, mapOf("book" to mapOf("bookId" to bookId, "bookRole" to route.bookRole), "customer" to customer, "type" to "移动", "target" to "状态"))
                },
                onFollowPersonClick = {
                    if (!route.isCreate) onNavigate(ROUTE_FOLLOW_PERSON, mapOf("book" to mapOf("bookId" to bookId, "bookRole" to route.bookRole), "customer" to customer, "type" to "移动", "target" to "跟进人"))
                }
            )
            // The creation date of a saved customer; a blank value shows "--".
            if (!route.isCreate) {
                Text(
                    text = "新建客户日期：${customer["createTime"].asString().trim().ifBlank { "--" }}",
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        }
    }
}

// A customer passed in (with its id) is edited; none creates one in the route's or current book.
private fun Map<String, Any?>.toCreateRouteState(): CreateRouteState {
    val customer = this["customer"].asMap().orEmpty()
    val book = this["book"].asMap().orEmpty()
    // The first positive id wins, in this order: the route's own bookId, then book.bookId, then
    // the customer's bookId, then the current book. Example: bookId 0 with book.bookId 12 gives
    // 12.
    val bookId = this["bookId"].asLong().takeIf { it > 0L } ?: book["bookId"].asLong().takeIf { it > 0L }
        ?: customer["bookId"].asLong().takeIf { it > 0L } ?: bookService.getBookId()
    return CreateRouteState(
        isCreate = customer["id"].asLong() <= 0L,
        currentTab = this["currentTab"].asInt(),
        customer = customer,
        bookId = bookId,
        bookRole = this["bookRole"].asString().ifBlank { book["bookRole"].asString() }
    )
}

/**
 * Maps one server record to a card. The key is the record id as text, and the shown time is
 * updateTime, or createTime when updateTime is blank.
 */
private fun Map<String, Any?>.toFollowRecordCard(): FollowRecordCard {
    val person = this["followPerson"].asMap().orEmpty()
    return FollowRecordCard(
        key = this["id"].asString(),
        type = this["type"].asString(),
        details = this["details"].asString(),
        alarmDate = this["alarmDate"].asString(),
        followPersonName = person["name"].asString(),
        followPersonPortrait = person["portrait"].asString(),
        followTime = this["updateTime"].asString().ifBlank { this["createTime"].asString() },
        images = this["imgList"].asStringList()
    )
}

// The customer's list as the customer info page names it; an unknown type is 我的客户.
private fun String.toCustomerTypeText(): String = when (trim()) {
    "common" -> "公共客户"
    "sold" -> "已成交客户"
    "lost" -> "已流失客户"
    else -> "我的客户"
}
