/*
 * Shows one shop's members as a scrolling list in up to three sections: applications to join,
 * active members and members who have not registered. On first composition the page resolves the
 * shop, from a positive `storeId` param or else the current shop, and then loads the lists through
 * `loadContacts`. `loadContacts` posts the two member requests and then calls `loadApplyList`,
 * which fetches applications only for the two manager roles. A "contacts.init" listener records an
 * alias per user id in `aliasPatches` and reloads without the loading overlay, so later loads show
 * the alias in place of the server name. Tapping a row navigates through one of the route
 * constants, passing the shop and the row's raw record.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.asMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Route keys handed to `onNavigate`. The info route gets the shop, the raw contact and a type
 * label, the select-role route gets the raw application, and the code route gets the shop and its
 * store id.
 */
private const val INFO_ROUTE = "pages/shop/manage/contacts/info/info"
private const val SELECT_ROLE_ROUTE = "pages/shop/manage/contacts/select_role/select_role"
private const val CODE_ROUTE = "pages/shop/manage/contacts/code/code"

/**
 * The shop's members: the active ones, those not yet registered, and (for the shop's managers) the
 * applications to join. A "contacts.init" event reloads the lists, keeping an alias it carries.
 */
@Composable
fun ShopManageContactsContactsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Every value below is remembered, so it survives recomposition and is shared by the effects,
    // the list and the reload helper.
    val logger = remember { Logger("ShopManageContactsContactsPage") }
    val scope = rememberCoroutineScope()
    val shop = remember { mutableStateOf<Shop?>(null) }
    // Aliases keyed by user id. A later alias for the same id replaces the earlier one, and
    // nothing on this page removes entries, so a patch is applied again on every reload.
    val aliasPatches = remember { mutableStateOf<Map<Long, ContactAliasPatch>>(emptyMap()) }
    val contacts = remember { mutableStateOf<List<StoreContactModel>>(emptyList()) }
    val notactiveList = remember { mutableStateOf<List<StoreContactModel>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val applyList = remember { mutableStateOf<List<StoreApplyItem>>(emptyList()) }
    val applyHasMore = remember { mutableStateOf(false) }
    val applyLoading = remember { mutableStateOf(false) }

    // A local wrapper that fixes the long argument list, so the effects only choose whether the
    // overlay shows. `notactiveList` follows `logger` to match the parameter order of
    // `loadContacts`.
    suspend fun reload(showLoading: Boolean) = loadContacts(
        shop, aliasPatches, contacts, loading, applyList, applyHasMore, applyLoading, logger, notactiveList, showLoading,
    )

    LaunchedEffect(Unit) {
        // Parses the param through a string, so "12" or 12 gives 12, while "0", "-3", "abc" or a
        // missing key give null and fall back to the current shop.
        val storeId = params["storeId"]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
        // When an explicit id finds no shop, a bare `Shop` holding only that id is built, so the
        // member requests can still run. With no id and no current shop, `shop` stays null and
        // `loadContacts` returns at once.
        shop.value = (if (storeId != null) getShopService().getShop(storeId) else getShopService().getCurrentShop())
            ?: storeId?.let { Shop(storeId = it.toInt()) }
        // Must run after `shop` is set, because `loadContacts` reads the store id from it.
        reload(showLoading = true)
    }
    DisposableEffect(Unit) {
        // Records an alias only when the payload is a map with a numeric `targetId` and a non-null
        // `alias`. For example, {targetId: 7, alias: "A"} stores a patch for 7, while a string "7"
        // is dropped by the `Number` cast.
        fun keepAlias(payload: Any?) {
            val map = payload.asMap()
            val targetId = (map?.get("targetId") as? Number)?.toLong()
            val alias = map?.get("alias")?.toString()
            if (targetId != null && alias != null) {
                // `+=` builds a new map, so the state holder sees a new value. An existing entry
                // for the same id is overwritten along with its timestamp.
                aliasPatches.value += targetId to ContactAliasPatch(targetId, alias, System.currentTimeMillis())
            }
        }
        // A change handed back while this page was away is kept for the first load.
        EventUtil.consumeSticky("contacts.init")?.let(::keepAlias)
        // Every later "contacts.init" event stores its alias first and then reloads silently in
        // the page's coroutine scope. The patch is therefore already in the map when the reload
        // maps the contacts.
        val contactsInitId = EventUtil.on("contacts.init") { payload ->
            keepAlias(payload)
            scope.launch { reload(showLoading = false) }
        }
        ContactsInitDispose(contactsInitId)
    }

    // Active members open with type "" and unregistered ones with "未注册". Both routes pass the same
    // shop and the raw contact.
    fun openInfo(item: StoreContactModel, type: String) {
        onNavigate(INFO_ROUTE, mapOf("shop" to shop.value, "info" to item.toRaw(), "type" to type))
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        NavBar(
            title = "成员管理",
            onBackClick = onBack,
            rightButton = {
                Text(
                    "邀请成员",
                    modifier = Modifier.padding(end = 12.dp).clickable {
                        // Before the shop is known, `storeId` is sent as 0.
                        onNavigate(CODE_ROUTE, mapOf("shop" to shop.value, "storeId" to (shop.value?.storeId ?: 0)))
                    },
                )
            },
        )
        // `weight(1f)` gives the list the height left below the nav bar.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The applications header appears only when there are applications. The members header
            // below is always shown.
            if (applyList.value.isNotEmpty()) item { SectionTitle("申请加入") }
            items(applyList.value) { apply ->
                ContactRow(apply.name, apply.phone, "去处理") {
                    onNavigate(SELECT_ROLE_ROUTE, mapOf("shop" to shop.value, "info" to apply.toRaw()))
                }
            }
            // The count covers only active members. Unregistered members are not included.
            item { SectionTitle("店铺成员（${contacts.value.size}）") }
            items(contacts.value) { contact ->
                ContactRow(contact.name.ifBlank { contact.nickname }, contact.phone, contact.roleName) { openInfo(contact, "") }
            }
            if (notactiveList.value.isNotEmpty()) item { SectionTitle("未注册") }
            items(notactiveList.value) { contact ->
                ContactRow(contact.name.ifBlank { contact.nickname }, contact.phone, contact.roleName) { openInfo(contact, "未注册") }
            }
            // Hidden while a load runs, so the empty message does not flash during a reload. It
            // depends only on the active list, so it can appear alongside unregistered members.
            if (!loading.value && contacts.value.isEmpty()) {
                item { Text("暂无成员", color = Color.Gray, modifier = Modifier.padding(16.dp)) }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = Color.Gray, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
private fun ContactRow(name: String, phone: String, value: String, onClick: () -> Unit) {
    // The first padding, placed before the white background, leaves a 1dp strip of the grey page
    // colour between rows. The second padding spaces the content inside the white area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // The name takes the free width, which pushes the phone and the role or action label to
        // the row's end.
        Text(name, modifier = Modifier.weight(1f))
        Text(phone, color = Color.Gray, modifier = Modifier.padding(horizontal = 8.dp))
        Text(value, color = Color.Gray)
    }
}

/**
 * A missing or non-numeric `userId` becomes 0, and missing strings become "". The portrait falls
 * back to `portraitUrl` only when `portrait` is absent.
 */
private fun Map<String, Any?>.toStoreContact(): StoreContactModel = StoreContactModel(
    userId = (this["userId"] as? Number)?.toLong() ?: 0L,
    name = this["name"]?.toString().orEmpty(),
    nickname = this["nickname"]?.toString().orEmpty(),
    phone = this["phone"]?.toString().orEmpty(),
    portrait = this["portrait"]?.toString() ?: this["portraitUrl"]?.toString().orEmpty(),
    role = this["role"]?.toString().orEmpty(),
    roleName = this["roleName"]?.toString().orEmpty(),
    createTime = this["createTime"]?.toString().orEmpty(),
    time = this["time"]?.toString().orEmpty(),
)

/**
 * A list of the reply's data, or of data's [key] (the stand-in and the server answer a list either
 * way).
 */
private fun dataList(response: Map<String, Any?>, key: String): List<Map<String, Any?>> =
    response["data"].asMapListOrNull() ?: response["data"].asMap()?.get(key).asMapListOrNull().orEmpty()

/**
 * Loads the active and the not-registered members (kept aliases applied), then the applications.
 * The not-registered list's path is chosen beside the book's `accountBook/get/notactive/contacts`.
 */
internal suspend fun loadContacts(
    shop: MutableState<Shop?>,
    aliasPatches: MutableState<Map<Long, ContactAliasPatch>>,
    contacts: MutableState<List<StoreContactModel>>,
    loading: MutableState<Boolean>,
    applyList: MutableState<List<StoreApplyItem>>,
    applyHasMore: MutableState<Boolean>,
    applyLoading: MutableState<Boolean>,
    logger: Logger,
    notactiveList: MutableState<List<StoreContactModel>>,
    showLoading: Boolean = true,
) {
    // With no shop or store id, nothing is changed: no loading flag is set and the applications
    // are not fetched.
    val storeId = shop.value?.storeId ?: return
    // Set on silent reloads too, so the empty-list message stays hidden while the data is
    // refreshing.
    loading.value = true
    if (showLoading) Uni.showLoading("加载中")
    try {
        // The same body is sent to both member requests.
        val body = mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to storeId)
        val response = getHttpManager().post<Map<String, Any?>>("stores/get/contacts", body)
        // The code is compared as a number, so 200 or 200.0 pass but the string "200" does not.
        if ((response["code"] as? Number)?.toInt() == 200) {
            contacts.value = dataList(response, "contacts").map { map ->
                val contact = map.toStoreContact()
                // The alias replaces `name`. Because rows show `name.ifBlank { nickname }`, the
                // alias is what appears.
                aliasPatches.value[contact.userId]?.let { contact.copy(name = it.alias) } ?: contact
            }
        } else {
            // On a non-200 code the previous active list is kept and the notactive request still
            // runs.
            Uni.showFailToast(response["msg"]?.toString() ?: "获取成员失败")
        }
        // A non-200 answer here leaves the old unregistered list without a toast.
        val notactive = getHttpManager().post<Map<String, Any?>>("stores/get/notactive/contacts", body)
        if ((notactive["code"] as? Number)?.toInt() == 200) {
            notactiveList.value = dataList(notactive, "contacts").map { it.toStoreContact() }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[ShopManageContacts] load contacts error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Pairs with the overlay shown above: it is hidden only when it was shown.
        loading.value = false
        if (showLoading) Uni.hideLoading()
    }
    // Runs after the member lists are settled, whether or not they failed, and outside the
    // `loading` flag.
    loadApplyList(shop, applyLoading, applyHasMore, applyList, logger)
}

/**
 * Reloads the first page of applications to join; only the shop's managers see them. Path chosen
 * beside the book's `accountBook/get/applys`.
 */
internal suspend fun loadApplyList(
    shop: MutableState<Shop?>,
    applyLoading: MutableState<Boolean>,
    applyHasMore: MutableState<Boolean>,
    applyList: MutableState<List<StoreApplyItem>>,
    logger: Logger,
) {
    val current = shop.value
    // Only the roles "管理员" and "管理者" fetch applications. A null shop or any other role clears the
    // list, so the section disappears.
    if (current == null || (current.storeRole != "管理员" && current.storeRole != "管理者")) {
        applyList.value = emptyList()
        return
    }
    // This flag only brackets the request, and it is reset in `finally`.
    applyLoading.value = true
    try {
        // Only the first page of up to 20 applications is requested. Further pages are not loaded
        // here.
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/get/applys",
            mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to current.storeId, "pageIndex" to 1, "pageSize" to 20),
        )
        // On a non-200 code the previous applications and `applyHasMore` are left unchanged.
        if ((response["code"] as? Number)?.toInt() == 200) {
            // `id` falls back to `applyId` and then to 0, and `date` falls back to `createTime`.
            // `agency` is true only for a boolean true.
            applyList.value = dataList(response, "list").map {
                StoreApplyItem(
                    id = (it["id"] as? Number)?.toLong() ?: (it["applyId"] as? Number)?.toLong() ?: 0L,
                    date = it["date"]?.toString() ?: it["createTime"]?.toString().orEmpty(),
                    portraitUrl = it["portraitUrl"]?.toString().orEmpty(),
                    name = it["name"]?.toString().orEmpty(),
                    phone = it["phone"]?.toString().orEmpty(),
                    agency = it["agency"] == true,
                    remarks = it["remarks"]?.toString().orEmpty(),
                    storeName = it["storeName"]?.toString().orEmpty(),
                )
            }
            // Read only when `data` is an object. A list-shaped `data` always gives false.
            applyHasMore.value = response["data"].asMap()?.get("hasMore") == true
        }
    } catch (e: Exception) {
        // Errors are logged and clear the section, with no toast.
        logger.error("[ShopManageContacts] load apply list error", e.message.orEmpty())
        applyList.value = emptyList()
    } finally {
        // Reset whether the request succeeded or failed.
        applyLoading.value = false
    }
}
