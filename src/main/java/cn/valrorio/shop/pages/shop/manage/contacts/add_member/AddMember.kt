/*
 * Adds a contact to a shop as a member, with name, phone and a role picked on the role page.
 * Before navigating to the role page, the page stores its form, initial form, shop and scroll
 * position in PageReturnStateStore under a per-store key. On return it restores them from there.
 * The chosen role arrives on "contact-info.role", either as a sticky value consumed at start or as
 * a live event, and is merged into the form. Submitting validates the form, posts it with the user
 * and store ids, and fires "contacts.init" with refresh on success.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.add_member

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.services.asMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ROLE_ROUTE = "pages/shop/manage/contacts/role/role"

/**
 * Adds a book contact (the caller's "info") to the shop as a member; the role comes back from the
 * role page ("选择" mode) on "contact-info.role", the form kept in [PageReturnStateStore] meanwhile.
 */
@Composable
fun ShopManageContactsAddMemberPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Falls back to the shop service's store id when the param is missing or not a number. The
    // same id keys the saved state, so each store has its own snapshot.
    val storeId = params["storeId"]?.toString()?.toLongOrNull() ?: getShopService().getStoreId()
    val stateKey = "shop-add-member|$storeId"
    // Read inside remember, so the stored snapshot is looked up only on the first composition of
    // this page instance.
    val snapshot = remember { PageReturnStateStore.take<AddMemberReturnSnapshot>(stateKey) }
    val initialForm = remember {
        // A restored snapshot wins. Otherwise the name and phone come from the "info" param, with
        // missing values becoming empty strings.
        snapshot?.initialForm ?: params["info"].asMap().orEmpty().let { info ->
            AddMemberForm(name = info["name"]?.toString().orEmpty(), phone = info["phone"]?.toString().orEmpty())
        }
    }
    val shop = snapshot?.shop ?: params["shop"] as? Shop
    val scrollState = rememberScrollState(snapshot?.scrollPosition ?: 0)
    var form by remember { mutableStateOf(snapshot?.form ?: initialForm) }
    var saving by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        // A payload that is not a map is ignored. A blank role or roleName keeps the current
        // value, so a partial reply does not erase a previous choice.
        fun applyRole(payload: Any?) {
            val row = payload.asMap() ?: return
            form = form.copy(
                role = row["role"]?.toString().orEmpty().ifBlank { form.role },
                roleName = row["roleName"]?.toString().orEmpty().ifBlank { form.roleName },
            )
        }
        // A role fired while this page was not listening is consumed first, then the live listener
        // is registered. Its id and the focus manager go to AddMemberPageDispose.
        EventUtil.consumeSticky("contact-info.role")?.let(::applyRole)
        AddMemberPageDispose(EventUtil.on("contact-info.role") { applyRole(it) }, focusManager)
    }

    fun addMember() {
        if (saving) return
        if (form.name.isBlank()) {
            Uni.showToast("请输入姓名")
            return
        }
        // The phone field keeps only digits and at most 11 of them, so exactly 11 is the only
        // valid length. Typing "138-0013-8000" yields "13800138000".
        if (form.phone.length != 11) {
            Uni.showToast("请输入正确的手机号码")
            return
        }
        focusManager.clearFocus()
        saving = true
        Uni.showLoading("请稍候...")
        scope.launch {
            runCatching {
                getHttpManager().post<Map<String, Any?>>(
                    "stores/addMember",
                    mapOf("userId" to getUserService().getRuntimeUserId(), "storeId" to storeId) + form.toRouteMap(),
                )
            }.onSuccess { response ->
                if ((response["code"] as? Number)?.toInt() == 200) {
                    // Fired only on a 200 result, so a contacts list listening for it refreshes
                    // only after a member was actually added.
                    EventUtil.fire("contacts.init", mapOf("refresh" to true))
                    Uni.showSuccessToast("添加成功")
                    delay(1000)
                    onBack()
                } else {
                    Uni.showToast(response["msg"]?.toString() ?: "添加失败")
                }
            }.onFailure { Uni.showFailToast("网络异常，请稍后再试") }
            // Runs after either branch, so the loading dialog closes and the button is enabled
            // again whether the request succeeded, was refused or threw.
            Uni.hideLoading()
            saving = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        NavBar(title = "添加店铺成员", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState)) {
            AddMemberInputRow("姓名", form.name) { form = form.copy(name = it.take(10)) }
            AddMemberInputRow("手机号", form.phone) { form = form.copy(phone = it.filter(Char::isDigit).take(11)) }
            Row(
                modifier = Modifier
                    .padding(top = 1.dp)
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable {
                        // The snapshot is saved before navigating, so the typed name and phone,
                        // the shop and the scroll offset survive the round trip to the role page.
                        PageReturnStateStore.put(stateKey, AddMemberReturnSnapshot(shop, form, initialForm, scrollState.value))
                        onNavigate(ROLE_ROUTE, mapOf("shop" to shop, "info" to form.toRouteMap(), "type" to "选择"))
                    }
                    .padding(16.dp),
            ) {
                Text("设置身份", modifier = Modifier.weight(1f))
                Text(form.roleName, color = Color(0xFFC40000))
            }
            Text(
                "立即添加",
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(start = 15.dp, top = 55.dp, end = 15.dp)
                    .fillMaxWidth()
                    .background(Color(0xFFC40000))
                    .clickable(enabled = !saving) { addMember() }
                    .padding(12.dp),
            )
        }
    }
}

/**
 * Shows one white labelled row with a single-line field. Any length or character filtering is left
 * to the caller's onValueChange.
 */
@Composable
private fun AddMemberInputRow(label: String, value: String, onValueChange: (String) -> Unit) {
    Row(modifier = Modifier.padding(top = 1.dp).fillMaxWidth().background(Color.White).padding(16.dp)) {
        Text(label)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.padding(start = 15.dp).weight(1f),
            singleLine = true,
        )
    }
}
