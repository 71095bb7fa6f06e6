/*
 * Edits which catalogue service items a shop offers. The page resolves a shop, collects the names
 * of its selected items into a set, and lists every entry of ServiceList with a check state taken
 * from that set. Saving rebuilds the full catalogue in ServiceList order, marks each entry by set
 * membership, and posts it. On success it updates both the page state and the shop service's local
 * cache before leaving.
 */
package cn.valrorio.shop.pages.shop.manage.business_service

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
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.stores.business_service.ServiceList

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Edits the shop's service items: every item of the stores page's catalogue, the shop's own picks
 * checked; saving sends the whole list and patches the cached shop.
 */
@Composable
fun ShopManageBusinessServicePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("ShopManageBusinessServicePage") }
    val scope = rememberCoroutineScope()
    // Null until the effect below resolves a shop. A save attempted while it is still null, or
    // without a positive store id, only shows an error toast.
    val shop = remember { mutableStateOf<Shop?>(null) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val saving = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val storeId = params["storeId"]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
        // A positive "storeId" param loads that shop, and otherwise the current shop is used. If
        // the lookup gives null but an id was passed, a bare Shop carrying only that id is used,
        // so saving still has a store id.
        shop.value = (if (storeId != null) getShopService().getShop(storeId) else getShopService().getCurrentShop())
            ?: storeId?.let { Shop(storeId = it.toInt()) }
        // Only the names of items marked selected are kept. A shop with no service list starts
        // with nothing checked.
        selected.value = shop.value?.businessService.orEmpty().filter { it.selected }.map { it.itemName }.toSet()
    }
    DisposableEffect(Unit) { BusinessServiceDisposable() }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        NavBar(
            title = "编辑服务项目",
            onBackClick = onBack,
            rightButton = {
                Text(
                    "保存",
                    modifier = Modifier.padding(end = 12.dp).clickable(enabled = !saving.value) {
                        scope.launch { saveBusinessService(shop, selected.value, saving, onBack, logger) }
                    },
                )
            },
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            items(ServiceList) { button ->
                val checked = button.name in selected.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 1.dp)
                        .background(if (checked) Color(0xFFE8F0FF) else Color.White)
                        .clickable { selected.value = if (checked) selected.value - button.name else selected.value + button.name }
                        .padding(16.dp),
                ) {
                    Text(button.name, modifier = Modifier.weight(1f))
                    Text(if (checked) "已选" else "", color = Color(0xFFC40000))
                }
            }
        }
    }
}

/**
 * Saves the catalogue with the checked items marked. Path chosen beside `stores/modify/businessTime`
 * (the business time page's save).
 */
private suspend fun saveBusinessService(
    shop: MutableState<Shop?>,
    selected: Set<String>,
    saving: MutableState<Boolean>,
    onBack: () -> Unit,
    logger: Logger,
) {
    val current = shop.value
    if (current == null || current.storeId <= 0) {
        Uni.showFailToast("店铺信息异常，请返回重试")
        return
    }
    // Every catalogue entry is sent, with sortIndex being its position. For ServiceList [A, B, C]
    // and selection {C}, the result is A(0, false), B(1, false), C(2, true). A selected name that
    // is not in ServiceList is dropped.
    val items = ServiceList.mapIndexed { index, button ->
        BusinessServiceItem(itemName = button.name, sortIndex = index, selected = button.name in selected)
    }
    // saving is set only after validation passes, and the finally block clears it on success, on
    // failure and on exceptions alike.
    saving.value = true
    Uni.showLoading("请稍后")
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/modify/businessService",
            mapOf(
                "userId" to getUserService().getRuntimeUserId(),
                "storeId" to current.storeId,
                "businessService" to items.map { mapOf("itemName" to it.itemName, "sortIndex" to it.sortIndex, "selected" to it.selected) },
            ),
        )
        Uni.hideLoading()
        if ((response["code"] as? Number)?.toInt() == 200) {
            // The page state and the cached shop are both patched with the same list, so other
            // pages reading the cache see the new selection without a reload.
            shop.value = current.copy(businessService = items)
            getShopService().updateShopLocalCache(current.storeId.toLong(), ShopLocalPatch(businessService = items))
            Uni.showSuccessToast("保存成功")
            delay(1000)
            onBack()
        } else {
            Uni.showFailToast(response["msg"]?.toString() ?: "保存失败")
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[ShopManageBusinessService] save error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        saving.value = false
    }
}
