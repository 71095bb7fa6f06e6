/*
 * Shows and edits a car's sale info and its customer. Route params become a CarCustomerRouteState,
 * and the page's mutable states start from a cached snapshot when one exists, otherwise from the
 * route. Field edits go through updateCustomerValue, which merges one key into the customer map
 * and saves a new snapshot. Picker pages are opened with openChild, which snapshots, marks a child
 * as open, then navigates. Their answers come back as EventUtil events on per-page callback ids,
 * and the subscriptions and cache survive dispose only while a child is open. Saving validates the
 * phone, may bind or modify the customer on the server, then writes the customer into the
 * BillService under routeBillId.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.BuyCar
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.License
import cn.valrorio.common.components.LicenseController
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * 页面：车辆销售信息（业务员、销售日期、销售方式、客户）
 *
 * 路由带入 book / bookId / billId / routeBillId / saleInfo / closed；车辆页以 routeBillId 登记了它的
 * BillService，保存时写回该账单（已保存的车辆另把客户绑定到服务器）。
 */
@Composable
fun BookCarCustomerCustomerCustomerPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // This scope is used only for saving, and Compose cancels it when the page leaves composition,
    // so a save still in progress stops then.
    val scope = rememberCoroutineScope()
    // The route is read again only when params changes; the states below are plain remember calls,
    // so they keep their first values even if the route changes later.
    val route = remember(params) { readCarCustomerRoute(params) }
    // Both ids go into the key, e.g. billId 12 and routeBillId 34 give "car-customer:12:34", so
    // pages for different bills do not share a snapshot.
    val cacheKey = remember(route) { "car-customer:${route.billId}:${route.routeBillId}" }
    // A snapshot kept when the page left for a child page (a picker) and was rebuilt.
    val snapshot = remember(cacheKey) { CustomerPageStateCache.get(cacheKey) }
    val customer = remember { mutableStateOf<Map<String, Any?>>(snapshot?.customer ?: route.saleInfo.customer) }
    // Seeded with the same map as customer, so the two stay equal until a field is edited;
    // saveSaleInfo relies on that equality to skip the modify request.
    val boundCustomer = remember { mutableStateOf<Map<String, Any?>>(snapshot?.boundCustomer ?: route.saleInfo.customer) }
    val salePerson = remember { mutableStateOf(snapshot?.salePerson ?: route.saleInfo.salePerson) }
    val saleDate = remember { mutableStateOf(snapshot?.saleDate ?: route.saleInfo.saleDate) }
    val saleType = remember { mutableStateOf(snapshot?.saleType ?: route.saleInfo.saleType) }
    val portrait = remember { mutableStateOf(snapshot?.portrait ?: route.saleInfo.portrait) }
    // A closed bill makes the page read-only even when the sale info itself allows changes.
    val canModifyInfo = remember { mutableStateOf(snapshot?.canModifyInfo ?: (route.saleInfo.canModifyInfo && !route.closed)) }
    // Entries of interestedCars that are not maps are dropped by asRecordList, and their null
    // values are removed.
    val interestedCarDetails = remember { mutableStateOf<List<Map<String, Any?>>>(snapshot?.interestedCarDetails ?: asRecordList(route.saleInfo.customer["interestedCars"])) }
    val activeTab = remember { mutableIntStateOf(snapshot?.activeTab ?: 0) }
    // The three offsets are restored from the snapshot, so returning from a child page lands at
    // the same scroll position on each tab.
    val customerScrollState = rememberScrollState(snapshot?.customerScrollOffset ?: 0)
    val followScrollState = rememberScrollState(snapshot?.followScrollOffset ?: 0)
    val intentionScrollState = rememberScrollState(snapshot?.intentionScrollOffset ?: 0)
    val labelPickerController = remember { LabelPickerController() }
    val datePickerController = remember { DatePickerController() }
    val licenseController = remember { LicenseController() }
    // Kept as a State so that handlers built earlier call the newest onNavigate rather than the
    // one captured when they were built.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val canModify = canModifyInfo.value
    // The ids are remembered, so they stay fixed for this composition. The prefixes keep the five
    // event channels apart, and the timestamp suffix separates one page instance from another.
    val bindCallbackId = remember { "car-customer.bind.${System.currentTimeMillis()}" }
    val memberCallbackId = remember { "car-customer.member.${System.currentTimeMillis()}" }
    val customerSourceCallbackId = remember { "car-customer.source.${System.currentTimeMillis()}" }
    val soldGuaranteeCallbackId = remember { "car-customer.guarantee.${System.currentTimeMillis()}" }
    val wxCallbackId = remember { "car-customer.wx.${System.currentTimeMillis()}" }
    // Takes the same states, in the same order, as updateCustomerValue's leading parameters; it is
    // called below as update(key, value).
    val update = UpdateCustomerValueHandler(route, cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab,
        salePerson, saleDate, saleType, portrait, canModifyInfo, interestedCarDetails)

    // Keyed on a remembered id, so the subscriptions are made once per page instance and are not
    // renewed on recomposition.
    DisposableEffect(bindCallbackId) {
        // Coming back into composition means no child is open any more, so the flag is cleared; a
        // later dispose then unsubscribes and drops the cache.
        CustomerPageStateCache.clearChildNavigating(cacheKey)
        // A bound customer replaces both customer and boundCustomer, so a freshly bound customer
        // counts as unedited when saving.
        val bindSub = EventUtil.on(bindCallbackId) { data ->
            asRecord(data)?.let {
                customer.value = it; boundCustomer.value = it
                keepSnapshot(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate,
                    saleType, portrait, canModifyInfo, interestedCarDetails)
            }
        }
        // The pickers' answers: the follow person, the source, the after-sale guarantee, the WeChat picture.
        val memberSub = EventUtil.on(memberCallbackId) { data ->
            val person = asRecord(data).orEmpty()
            // A missing userId becomes 0 through asLong, and a missing name or portrait becomes an
            // empty string, so the stored record always has all three keys.
            update("followPerson", mapOf("userId" to asLong(person["userId"]), "name" to person["name"]?.toString().orEmpty(), "portrait" to person["portrait"]?.toString().orEmpty()))
            // followId is kept equal to the userId stored in followPerson.
            update("followId", asLong(person["userId"]))
        }
        val sourceSub = EventUtil.on(customerSourceCallbackId) { data ->
            val item = asRecord(data).orEmpty()
            // The picker's item may carry name/id or itemName/itemId; the first form wins when
            // both are present.
            update("customerSource", (item["name"] ?: item["itemName"])?.toString().orEmpty())
            update("customerSourceId", asLong(item["id"] ?: item["itemId"]))
        }
        val guaranteeSub = EventUtil.on(soldGuaranteeCallbackId) { data ->
            val item = asRecord(data).orEmpty()
            // Resolved the same way as the customer source: name before itemName, id before
            // itemId.
            update("soldGuarantee", (item["name"] ?: item["itemName"])?.toString().orEmpty())
            update("soldGuaranteeId", asLong(item["id"] ?: item["itemId"]))
        }
        // Only the wx field of the answer is kept; a missing field stores an empty string, which
        // makes the row show the upload label again.
        val wxSub = EventUtil.on(wxCallbackId) { data -> update("wx", asRecord(data)?.get("wx")?.toString().orEmpty()) }
        onDispose {
            // While a child page is open, the subscriptions and the snapshot must outlive this
            // dispose, or the child's answer would have no listener and the rebuilt page no state.
            if (!CustomerPageStateCache.isChildNavigating(cacheKey)) {
                EventUtil.off(bindCallbackId, bindSub)
                EventUtil.off(memberCallbackId, memberSub)
                EventUtil.off(customerSourceCallbackId, sourceSub)
                EventUtil.off(soldGuaranteeCallbackId, guaranteeSub)
                EventUtil.off(wxCallbackId, wxSub)
                // Leaving the page for good drops the snapshot, so the next visit starts from the
                // route's data.
                CustomerPageStateCache.clear(cacheKey)
            }
        }
    }

    // The customer map is read once per composition, and all rows below use this copy.
    val c = customer.value
    // Counts as bound when customerId is present, even if it is 0, or when the nickname is not
    // blank; the tabs are shown only for a bound customer.
    val bound = c["customerId"] != null || c["nickname"]?.toString().orEmpty().isNotBlank()
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
            // The save text is empty when editing is not allowed. The save reads customer.value
            // and boundCustomer.value at click time, not the c captured in this composition.
            NavBar(
                title = "销售信息",
                rightText = if (canModify) "保存" else "",
                onBackClick = onBack,
                onRightClick = { scope.launch { saveSaleInfo(route, customer.value, boundCustomer.value, onBack) } }
            )
            CustomerLine("业务员", salePerson.value.name)
            CustomerLine("销售日期", saleDate.value)
            // Blank parts are skipped: type "全款销售" with an empty loanCompany shows just "全款销售",
            // with no trailing space.
            CustomerLine("销售方式", listOf(saleType.value.type, saleType.value.loanCompany).filter { it.isNotBlank() }.joinToString(" "))
            // The customer row is clickable only when editing is allowed. The bind page gets the
            // book, its id and bindCallbackId, and answers on that id.
            CustomerLine("客户", c["nickname"]?.toString().orEmpty().ifBlank { "请选择" }, canModify) {
                openChild(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
                    portrait, canModifyInfo, interestedCarDetails, latestOnNavigate, "pages/book/car/customer/bind_customer/bind_customer",
                    mapOf("book" to route.book, "bookId" to route.bookId, "callbackId" to bindCallbackId))
            }
            if (bound) {
                Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))) {
                    // Switching tabs only changes activeTab; it reaches the cache with the next
                    // snapshot, which each edit or child navigation takes.
                    listOf("客户资料", "跟进", "意向").forEachIndexed { index, title ->
                        Text(text = title, fontSize = 15.sp, color = colorResource(id = if (activeTab.intValue == index) R.color.color_C40000 else R.color.color_333333),
                            modifier = Modifier.weight(1f).clickable { activeTab.intValue = index }.padding(12.dp))
                    }
                }
                // Any index other than 0 or 1 falls to the intention tab.
                when (activeTab.intValue) {
                    // The customer form scrolls by itself (BuyCar), the rows below it stay in view.
                    0 -> Column(modifier = Modifier.weight(1f)) {
                        // Sex falls back to "男" when blank. hadWx and fromIntroducer are true only
                        // for a Boolean true, not for the string "true". level goes through
                        // asLong, so "3.7" becomes 3.
                        BuyCar(
                            modifier = Modifier.weight(1f),
                            name = c["nickname"]?.toString().orEmpty(), phone = c["phone"]?.toString().orEmpty(),
                            sex = c["sex"]?.toString().orEmpty().ifBlank { "男" }, hadWx = c["hadWx"] == true, wxCode = c["wechat"]?.toString().orEmpty(),
                            fromIntroducer = c["fromIntroducer"] == true, introducer = c["introducer"]?.toString().orEmpty(),
                            level = asLong(c["level"]).toInt(), customerTip = "等级说明", customerSource = c["customerSource"]?.toString().orEmpty(),
                            followPersonName = asRecord(c["followPerson"])?.get("name")?.toString().orEmpty(),
                            onNameChange = { update("nickname", it) }, onPhoneChange = { update("phone", it) }, onSexChange = { update("sex", it) },
                            onHadWxChange = { update("hadWx", it) }, onWxCodeChange = { update("wechat", it) },
                            onFromIntroducerChange = { update("fromIntroducer", it) }, onIntroducerChange = { update("introducer", it) },
                            onLevelChange = ChangeCustomerLevel(route, canModifyInfo, cacheKey, customer, boundCustomer, customerScrollState, followScrollState,
                                intentionScrollState, activeTab, salePerson, saleDate, saleType, portrait, interestedCarDetails),
                            onCustomerTipClick = OpenCustomerLevelTip,
                            onCustomerSourceClick = CustomerSourcePageOpener(customerSourceCallbackId, route, canModifyInfo, customer, cacheKey, customerScrollState,
                                followScrollState, intentionScrollState, activeTab, boundCustomer, salePerson, saleDate, saleType, portrait, interestedCarDetails, latestOnNavigate),
                            onFollowPersonClick = OpenMemberSelector(memberCallbackId, route, canModifyInfo, customer, cacheKey, customerScrollState, followScrollState,
                                intentionScrollState, activeTab, boundCustomer, salePerson, saleDate, saleType, portrait, interestedCarDetails, latestOnNavigate)
                        )
                        // Shows "未设置" until an alarm is picked.
                        CustomerLine("生日提醒", c["birthdayAlarm"]?.toString().orEmpty().ifBlank { "未设置" }, canModify,
                            OpenBirthdayAlarmPicker(labelPickerController, route, canModifyInfo, customer, cacheKey, boundCustomer, customerScrollState, followScrollState,
                                intentionScrollState, activeTab, salePerson, saleDate, saleType, portrait, interestedCarDetails))
                        // Always enabled, unlike the other rows. The arguments follow
                        // onCustomerWxImageClick's parameter list, and that function shows an
                        // existing picture even when editing is not allowed.
                        CustomerLine("微信截图", if (c["wx"]?.toString().orEmpty().isBlank()) "上传" else "查看", true,
                            WxImageClickHandler(emptyList(), route, canModifyInfo, "", "", "", customer, wxCallbackId, cacheKey, customerScrollState, followScrollState,
                                intentionScrollState, activeTab, boundCustomer, salePerson, saleDate, saleType, portrait, interestedCarDetails, latestOnNavigate))
                    }
                    // The follow tab scrolls on its own state, so its offset is kept apart from
                    // the intention tab's.
                    1 -> Column(modifier = Modifier.weight(1f).verticalScroll(followScrollState)) {
                        CustomerLine("跟进人", asRecord(c["followPerson"])?.get("name")?.toString().orEmpty().ifBlank { "请选择" }, canModify,
                            OpenMemberSelector(memberCallbackId, route, canModifyInfo, customer, cacheKey, customerScrollState, followScrollState,
                                intentionScrollState, activeTab, boundCustomer, salePerson, saleDate, saleType, portrait, interestedCarDetails, latestOnNavigate))
                        // Opens the plate keyboard drawn by License at the bottom of this page;
                        // the typed plate comes back through its onChange.
                        CustomerLine("新车牌", c["newLicence"]?.toString().orEmpty().ifBlank { "请填写" }, canModify,
                            OpenNewLicenceKeyboard(licenseController, route, canModifyInfo, customer))
                        CustomerLine("售后保障", c["soldGuarantee"]?.toString().orEmpty().ifBlank { "请选择" }, canModify,
                            OpenSoldGuaranteePage(soldGuaranteeCallbackId, route, canModifyInfo, customer, cacheKey, customerScrollState, followScrollState,
                                intentionScrollState, activeTab, boundCustomer, salePerson, saleDate, saleType, portrait, interestedCarDetails, latestOnNavigate))
                    }
                    else -> Column(modifier = Modifier.weight(1f).verticalScroll(intentionScrollState)) {
                        // A blank buyDate shows "不限"; picked dates are stored as digit groups
                        // joined by "-".
                        CustomerLine("购车时间", c["buyDate"]?.toString().orEmpty().ifBlank { "不限" }, canModify,
                            OpenIntentionBuyDatePickerAction(datePickerController, route, canModifyInfo, customer, boundCustomer, cacheKey, customerScrollState,
                                followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType, portrait, interestedCarDetails))
                        // The car-age picker stores "不限车龄" as an empty string, so this fallback
                        // label shows that choice.
                        CustomerLine("车龄要求", c["carAge"]?.toString().orEmpty().ifBlank { "不限车龄" }, canModify,
                            OpenIntentionCarAgePickerAction(labelPickerController, route, canModifyInfo, customer, boundCustomer, cacheKey, customerScrollState,
                                followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType, portrait, interestedCarDetails))
                        // Brands may be maps with a name or plain values: [{name: A}, "B"] shows
                        // "A、B", and a missing or empty list shows "不限". Brands are shown only; no
                        // row edits them.
                        CustomerLine("品牌要求", (c["carBrands"] as? List<*>).orEmpty().joinToString("、") { (asRecord(it)?.get("name") ?: it).toString() }.ifBlank { "不限" })
                        // The count comes from interestedCarDetails, not from the customer map, so
                        // it reflects the list taken from the route or the snapshot.
                        CustomerLine("意向车辆", "${interestedCarDetails.value.size}辆")
                        // Each car shows carSystem and licenseNumber, skipping null or blank
                        // parts; a car with neither shows an empty value.
                        interestedCarDetails.value.forEach { car ->
                            CustomerLine("", listOf(car["carSystem"], car["licenseNumber"]).mapNotNull { it?.toString()?.ifBlank { null } }.joinToString(" "))
                        }
                    }
                }
            }
        }
        // The pickers and the plate keyboard come after the Column inside the Box, so they are
        // drawn above the page content.
        LabelPicker(labelPickerController)
        LabelDatePicker(datePickerController)
        // The plate is stored upper-cased, and this goes through update like any other field edit.
        License(controller = licenseController, plateNumber = c["newLicence"]?.toString().orEmpty(), onChange = { update("newLicence", it.uppercase()) })
    }
}

/**
 * A row is read-only unless enabled is passed as true; a disabled row ignores onClick.
 */
@Composable
private fun CustomerLine(name: String, value: String, enabled: Boolean = false, onClick: () -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).clickable(enabled = enabled, onClick = onClick).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 15.sp)
    }
}

/**
 * The server is called only for a saved bill bound to a customer. In every case that does not
 * return early, the customer is written into the bill's service and the page closes.
 */
private suspend fun saveSaleInfo(route: CarCustomerRouteState, customer: Map<String, Any?>, boundCustomer: Map<String, Any?>, onBack: () -> Unit) {
    val customerId = asLong(customer["customerId"])
    val phone = customer["phone"]?.toString().orEmpty().trim()
    // Checked only for a bound customer with a non-blank phone: 11 digits, starting with 1 then
    // 3-9. So "13812345678" passes and "12812345678" is rejected.
    if (customerId > 0L && phone.isNotBlank() && !phone.matches(Regex("^1[3-9][0-9]{9}$"))) {
        Uni.showToast("请输入正确的客户手机号")
        return
    }
    // Both ids must be positive. Otherwise nothing is sent, and the change lives only in the
    // BillService until the bill itself is saved.
    if (route.billId > 0L && customerId > 0L) {
        Uni.showLoading()
        // A thrown exception becomes null, which is reported below as a failed save.
        val response = runCatching { postBindCustomer(mapOf("billId" to route.billId, "bookId" to route.bookId, "customerId" to customerId)) }.getOrNull()
        // The customer's own data edited on the tabs is kept on the customer, as the customer's info page saves it.
        val modified = if (response == null || asLong(response["code"]) != 200L || customer == boundCustomer) response else runCatching {
            // Null values are dropped. bookId and userId are added last, so they replace any keys
            // of the same name in the customer map.
            httpManager.post<Map<String, Any>>("customer/modify/customer", customer.filterValues { it != null } + mapOf("bookId" to route.bookId, "userId" to userService.getUser().userId))
        }.getOrNull()
        // Loading is hidden before the result is checked, so it closes on both the failure and the
        // success path.
        Uni.hideLoading()
        if (modified == null || asLong(modified["code"]) != 200L) {
            // The server's msg is shown when present, otherwise "保存失败"; the page stays open.
            Uni.showFailToast(modified?.get("msg")?.toString().orEmpty().ifBlank { "保存失败" })
            return
        }
    }
    // If no BillService is registered under routeBillId, nothing is written back, but the page
    // still goes back.
    getServiceRegistry().getBillService(route.routeBillId)?.applySaleInfoFromPagePayload(mapOf("customer" to customer), true)
    onBack()
}

/**
 * Missing or non-map params become empty maps and missing ids become 0, so the page can always be
 * built from any params.
 */
private fun readCarCustomerRoute(params: Map<String, Any?>): CarCustomerRouteState {
    val saleInfo = asRecord(params["saleInfo"]).orEmpty()
    val salePerson = asRecord(saleInfo["salePerson"]).orEmpty()
    val saleType = asRecord(saleInfo["saleType"]).orEmpty()
    return CarCustomerRouteState(
        book = asRecord(params["book"]).orEmpty(),
        bookId = asLong(params["bookId"]),
        billId = asLong(params["billId"]),
        routeBillId = asLong(params["routeBillId"]),
        closed = params["closed"] == true,
        overviewAuth = params["overviewAuth"] as? Boolean,
        saleInfo = SaleInfoState(
            salePerson = SalePersonState(name = salePerson["name"]?.toString().orEmpty(), userId = asLong(salePerson["userId"])),
            saleDate = saleInfo["saleDate"]?.toString().orEmpty(),
            portrait = saleInfo["portrait"]?.toString().orEmpty(),
            saleType = SaleTypeState(
                type = saleType["type"]?.toString()?.ifBlank { null } ?: "全款销售",
                money = saleType["money"]?.toString().orEmpty(),
                downPayment = saleType["downPayment"]?.toString().orEmpty(),
                monthlyMoney = saleType["monthlyMoney"]?.toString().orEmpty(),
                loanCompany = saleType["loanCompany"]?.toString().orEmpty()
            ),
            customer = asRecord(saleInfo["customer"]).orEmpty(),
            canModifyInfo = saleInfo["canModifyInfo"] != false
        )
    )
}

/**
 * Returns null for anything that is not a map. Otherwise it keeps only entries with String keys
 * and non-null values: {"a":1,"b":null,2:"x"} becomes {"a":1}.
 */
private fun asRecord(value: Any?): Map<String, Any>? =
    (value as? Map<*, *>)?.entries?.filter { it.key is String && it.value != null }?.associate { it.key as String to it.value!! }

/**
 * Non-map items are dropped, so a list [map, "x", null] yields one record.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> = (value as? List<*>).orEmpty().mapNotNull { asRecord(it) }

/** Whether the customer may be edited; a closed bill or a sale info that may not be changed says so. */
private fun canEditCustomer(canModifyInfo: MutableState<Boolean>): Boolean {
    if (!canModifyInfo.value) Uni.showToast("当前无权限修改")
    return canModifyInfo.value
}

/** The page as it stands, kept under cacheKey while a child page is open. */
private fun keepSnapshot(
    cacheKey: String, customer: MutableState<Map<String, Any?>>, boundCustomer: MutableState<Map<String, Any?>>, customerScrollState: ScrollState,
    followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState, salePerson: MutableState<SalePersonState>,
    saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>, portrait: MutableState<String>, canModifyInfo: MutableState<Boolean>,
    interestedCarDetails: MutableState<List<Map<String, Any?>>>
) {
    // The snapshot holds Map<String, Any>, so null values are removed before saving; after a
    // restore, a key set to null reads the same as a missing one.
    fun clean(map: Map<String, Any?>): Map<String, Any> = map.filterValues { it != null }.mapValues { it.value!! }
    // Arguments are passed by position and must follow CustomerPageSnapshot's parameter order.
    CustomerPageStateCache.save(cacheKey, CustomerPageSnapshot(activeTab.intValue, clean(customer.value), clean(boundCustomer.value), salePerson.value,
        saleDate.value, saleType.value, portrait.value, canModifyInfo.value, interestedCarDetails.value.map(::clean),
        customerScrollState.value, followScrollState.value, intentionScrollState.value))
}

/**
 * The order matters. The snapshot must exist before the child page opens, and the flag must be set
 * before navigating, so that a dispose caused by the navigation finds it and keeps the
 * subscriptions and the cache.
 */
private fun openChild(
    cacheKey: String, customer: MutableState<Map<String, Any?>>, boundCustomer: MutableState<Map<String, Any?>>, customerScrollState: ScrollState,
    followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState, salePerson: MutableState<SalePersonState>,
    saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>, portrait: MutableState<String>, canModifyInfo: MutableState<Boolean>,
    interestedCarDetails: MutableState<List<Map<String, Any?>>>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    route: String, params: Map<String, Any?>
) {
    keepSnapshot(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
        portrait, canModifyInfo, interestedCarDetails)
    CustomerPageStateCache.markChildNavigating(cacheKey)
    latestOnNavigate.value(route, params)
}

/**
 * Edits are silently ignored when editing is not allowed; unlike canEditCustomer, no toast is
 * shown.
 */
internal fun updateCustomerValue(
    routeState: CarCustomerRouteState, cacheKey: String, customer: MutableState<Map<String, Any?>>, boundCustomer: MutableState<Map<String, Any?>>,
    customerScrollState: ScrollState, followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState,
    salePerson: MutableState<SalePersonState>, saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>, portrait: MutableState<String>,
    canModifyInfo: MutableState<Boolean>, interestedCarDetails: MutableState<List<Map<String, Any?>>>, key: String, value: Any?
) {
    if (!canModifyInfo.value) return
    // A new map is assigned rather than the old one being changed, so the state change triggers
    // recomposition. boundCustomer is left as it was, so saving sees the difference.
    customer.value = customer.value + (key to value)
    keepSnapshot(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
        portrait, canModifyInfo, interestedCarDetails)
}

/**
 * Checks edit rights with a toast first; the silent check inside updateCustomerValue then passes
 * as well.
 */
internal fun changeCustomerLevel(
    routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>, cacheKey: String, customer: MutableState<Map<String, Any?>>,
    boundCustomer: MutableState<Map<String, Any?>>, customerScrollState: ScrollState, followScrollState: ScrollState, intentionScrollState: ScrollState,
    activeTab: MutableIntState, salePerson: MutableState<SalePersonState>, saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>,
    portrait: MutableState<String>, interestedCarDetails: MutableState<List<Map<String, Any?>>>, nextLevel: Int
) {
    if (!canEditCustomer(canModifyInfo)) return
    // The level is clamped to 0..5: a value of 7 is stored as 5, and -1 as 0.
    updateCustomerValue(routeState, cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson,
        saleDate, saleType, portrait, canModifyInfo, interestedCarDetails, "level", nextLevel.coerceIn(0, 5))
}

internal fun openCustomerLevelTip() {
    Uni.showModal(title = "客户级别", content = "星级越高，客户的购车意向越强", showCancel = false, confirmText = "知道了")
}

/**
 * The current source name and id go to the items page so it can mark the current choice. The
 * answer comes back on customerSourceCallbackId.
 */
internal fun openCustomerSourcePage(
    customerSourceCallbackId: String, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>, customer: MutableState<Map<String, Any?>>,
    cacheKey: String, customerScrollState: ScrollState, followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState,
    boundCustomer: MutableState<Map<String, Any?>>, salePerson: MutableState<SalePersonState>, saleDate: MutableState<String>,
    saleType: MutableState<SaleTypeState>, portrait: MutableState<String>, interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canEditCustomer(canModifyInfo)) return
    openChild(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
        portrait, canModifyInfo, interestedCarDetails, latestOnNavigate, "pages/book/common/custom/items",
        mapOf("title" to "选择客户来源", "type" to "customerSource", "event" to customerSourceCallbackId, "curItem" to customer.value["customerSource"]?.toString().orEmpty(),
            "curItemId" to asLong(customer.value["customerSourceId"]), "cancel" to true,
            "book" to mapOf("bookId" to routeState.bookId, "bookRole" to routeState.book["bookRole"]?.toString().orEmpty())))
}

/**
 * The current follow person record goes to the contact selector, and the pick comes back on
 * memberCallbackId.
 */
internal fun openMemberSelector(
    memberCallbackId: String, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>, customer: MutableState<Map<String, Any?>>,
    cacheKey: String, customerScrollState: ScrollState, followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState,
    boundCustomer: MutableState<Map<String, Any?>>, salePerson: MutableState<SalePersonState>, saleDate: MutableState<String>,
    saleType: MutableState<SaleTypeState>, portrait: MutableState<String>, interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canEditCustomer(canModifyInfo)) return
    val follow = asRecord(customer.value["followPerson"]).orEmpty()
    openChild(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
        portrait, canModifyInfo, interestedCarDetails, latestOnNavigate, "pages/book/common/selector_contact/selector_contact",
        mapOf("title" to "选择跟进人", "event" to memberCallbackId, "bookId" to routeState.bookId, "item" to follow))
}

/**
 * The picker opens on the current alarm. An unknown or missing value gives indexOf -1, which is
 * raised to 0, the first option "不提醒".
 */
internal fun openBirthdayAlarmPicker(
    labelPickerController: LabelPickerController, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>>, cacheKey: String, boundCustomer: MutableState<Map<String, Any?>>, customerScrollState: ScrollState,
    followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState, salePerson: MutableState<SalePersonState>,
    saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>, portrait: MutableState<String>,
    interestedCarDetails: MutableState<List<Map<String, Any?>>>
) {
    if (!canEditCustomer(canModifyInfo)) return
    // The stored value is the label itself, so these strings must stay unchanged for indexOf to
    // find saved values again.
    val options = listOf("不提醒", "生日当天", "提前1天", "提前3天", "提前7天")
    labelPickerController.open(LabelPickerOptions(data = options.map { PickerItem(label = it, value = it) },
        value = listOf(options.indexOf(customer.value["birthdayAlarm"]?.toString()).coerceAtLeast(0)),
        onConfirm = { result ->
            updateCustomerValue(routeState, cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab,
                salePerson, saleDate, saleType, portrait, canModifyInfo, interestedCarDetails, "birthdayAlarm", result.label)
        }))
}

/**
 * A blank buyDate opens the date picker without a preset value.
 */
internal fun openIntentionBuyDatePicker(
    datePickerController: DatePickerController, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>>, boundCustomer: MutableState<Map<String, Any?>>, cacheKey: String, customerScrollState: ScrollState,
    followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState, salePerson: MutableState<SalePersonState>,
    saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>, portrait: MutableState<String>,
    interestedCarDetails: MutableState<List<Map<String, Any?>>>
) {
    if (!canEditCustomer(canModifyInfo)) return
    datePickerController.open(DatePickerOptions(value = customer.value["buyDate"]?.toString()?.ifBlank { null }, onConfirm = { result ->
        updateCustomerValue(routeState, cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab,
            salePerson, saleDate, saleType, portrait, canModifyInfo, interestedCarDetails, "buyDate", result.value.joinToString("-") { it.filter(Char::isDigit) })
    }))
}

/**
 * The selection is stored as its label, except "不限车龄", which is stored as "".
 */
internal fun openIntentionCarAgePicker(
    labelPickerController: LabelPickerController, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>>, boundCustomer: MutableState<Map<String, Any?>>, cacheKey: String, customerScrollState: ScrollState,
    followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState, salePerson: MutableState<SalePersonState>,
    saleDate: MutableState<String>, saleType: MutableState<SaleTypeState>, portrait: MutableState<String>,
    interestedCarDetails: MutableState<List<Map<String, Any?>>>
) {
    if (!canEditCustomer(canModifyInfo)) return
    val options = listOf("不限车龄", "1年以内", "1-3年", "3-5年", "5-8年", "8年以上")
    labelPickerController.open(LabelPickerOptions(data = options.map { PickerItem(label = it, value = it) },
        value = listOf(options.indexOf(customer.value["carAge"]?.toString()).coerceAtLeast(0)),
        onConfirm = { result ->
            updateCustomerValue(routeState, cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab,
                salePerson, saleDate, saleType, portrait, canModifyInfo, interestedCarDetails, "carAge", if (result.label == "不限车龄") "" else result.label)
        }))
}

/**
 * The keyboard opens on the current plate, or empty; the result arrives through License's onChange
 * in the page.
 */
internal fun openNewLicenceKeyboard(
    licenseController: LicenseController, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>, customer: MutableState<Map<String, Any?>>
) {
    if (!canEditCustomer(canModifyInfo)) return
    licenseController.open(customer.value["newLicence"]?.toString().orEmpty())
}

/**
 * Works like the customer-source picker but with type soldGuarantee, and it passes only bookId in
 * book.
 */
internal fun openSoldGuaranteePage(
    soldGuaranteeCallbackId: String, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>, customer: MutableState<Map<String, Any?>>,
    cacheKey: String, customerScrollState: ScrollState, followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState,
    boundCustomer: MutableState<Map<String, Any?>>, salePerson: MutableState<SalePersonState>, saleDate: MutableState<String>,
    saleType: MutableState<SaleTypeState>, portrait: MutableState<String>, interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canEditCustomer(canModifyInfo)) return
    openChild(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
        portrait, canModifyInfo, interestedCarDetails, latestOnNavigate, "pages/book/common/custom/items",
        mapOf("title" to "选择售后保障", "type" to "soldGuarantee", "event" to soldGuaranteeCallbackId, "curItem" to customer.value["soldGuarantee"]?.toString().orEmpty(),
            "curItemId" to asLong(customer.value["soldGuaranteeId"]), "cancel" to true, "book" to mapOf("bookId" to routeState.bookId)))
}

/**
 * Read-only with a picture: preview it. Read-only without one: canEditCustomer shows the
 * no-permission toast. Editable: the wx page opens with the current picture and answers on
 * wxCallbackId.
 */
internal fun onCustomerWxImageClick(
    pendingImages: List<CustomerPendingImage>, routeState: CarCustomerRouteState, canModifyInfo: MutableState<Boolean>, guaranteeImageUploadKey: String,
    wxImageUploadKey: String, customerImageUploadKey: String, customer: MutableState<Map<String, Any?>>, wxCallbackId: String, cacheKey: String,
    customerScrollState: ScrollState, followScrollState: ScrollState, intentionScrollState: ScrollState, activeTab: MutableIntState,
    boundCustomer: MutableState<Map<String, Any?>>, salePerson: MutableState<SalePersonState>, saleDate: MutableState<String>,
    saleType: MutableState<SaleTypeState>, portrait: MutableState<String>, interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    val wxImg = customer.value["wx"]?.toString().orEmpty()
    if (wxImg.isNotBlank() && !canModifyInfo.value) {
        Uni.previewImage(listOf(wxImg), 0)
        return
    }
    if (!canEditCustomer(canModifyInfo)) return
    openChild(cacheKey, customer, boundCustomer, customerScrollState, followScrollState, intentionScrollState, activeTab, salePerson, saleDate, saleType,
        portrait, canModifyInfo, interestedCarDetails, latestOnNavigate, "pages/book/customer/wx/wx",
        mapOf("event" to wxCallbackId, "wx" to wxImg, "type" to "客户"))
}

/**
 * The value is parsed as a Double and then cut to a Long, so "12.9" gives 12. null or a non-number
 * such as "abc" gives 0.
 */
private fun asLong(value: Any?): Long = value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
