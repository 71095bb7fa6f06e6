/*
 * Lets a shop pick a new store number from a server-supplied list and save it. The page holds its
 * own Compose states (loading flag, options, selected index, shop, type and saving flag) and
 * passes them to the load and save functions, which write results back so the list, highlight and
 * current-number line recompose. getNumbers posts to stores/get/numbers and fills the options,
 * selecting the first. resetNumber posts the chosen prefix, num and suffix to stores/reset/number,
 * updates the shown number, fires shop.data.reload and goes back. A save needs the shop resolved
 * first, because resetNumber refuses to run while it is null.
 */
package cn.valrorio.shop.pages.shop.manage.number

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ShopManageNumberPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageNumberPage") }
    val scope = rememberCoroutineScope()
    val loadingNumbers = remember { mutableStateOf(true) }
    val resetting = remember { mutableStateOf(false) }
    val nums = remember { mutableStateOf<List<NumberOption>>(emptyList()) }
    // -1 means nothing is selected; it stays -1 until a non-empty list arrives.
    val selectIndex = remember { mutableIntStateOf(-1) }
    val shop = remember { mutableStateOf<Shop?>(null) }
    // Taken from the route params once, empty when absent, and sent unchanged as the "type" field
    // of the save request.
    val type = remember { mutableStateOf(params["type"]?.toString().orEmpty()) }

    LaunchedEffect(Unit) {
        val storeId = params["storeId"]?.toString()?.toLongOrNull()
        // A parsed storeId looks that shop up, otherwise the current shop is used. If the lookup
        // returns null but an id was given, a bare Shop with only that id stands in. For example,
        // "12" becomes getShop(12) or else Shop(storeId = 12), while a missing or non-numeric
        // storeId such as "abc" falls to getCurrentShop and may leave shop null.
        shop.value = (if (storeId != null) getShopService().getShop(storeId) else getShopService().getCurrentShop())
            ?: storeId?.let { Shop(storeId = it.toInt()) }
        loadNumbers(logger, loadingNumbers, nums, selectIndex)
    }
    DisposableEffect(Unit) { NumberHideLoadingDisposable() }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        NavBar(
            title = "店铺编号",
            onBackClick = onBack,
            rightButton = {
                Text(
                    "保存",
                    modifier = Modifier.padding(end = 12.dp).clickable(enabled = !resetting.value) {
                        scope.launch { saveNumberClick(onBack, logger, resetting, nums, selectIndex, shop, type) }
                    },
                )
            },
        )
        Text(
            "当前编号：${shop.value?.storeNumber.orEmpty()}",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )
        // Checked against loadingNumbers so the empty hint shows only after a load has finished,
        // not while the list is still coming.
        if (!loadingNumbers.value && nums.value.isEmpty()) {
            Text("暂无可选编号", color = Color.Gray, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            itemsIndexed(nums.value) { index, option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (index == selectIndex.intValue) Color(0xFFE8F0FF) else Color.White)
                        .clickable { selectIndex.intValue = index }
                        .padding(16.dp),
                ) {
                    Text(option.prefix)
                    Text(option.num, modifier = Modifier.padding(horizontal = 4.dp))
                    Text(option.suffix)
                }
            }
        }
    }
}

/**
 * Loads the number choices of the current shop; the first one is selected when the list is not
 * empty.
 */
internal suspend fun getNumbers(
    logger: Logger,
    loadingNumbers: MutableState<Boolean>,
    nums: MutableState<List<NumberOption>>,
    selectIndex: MutableIntState
) {
    // Raised before the request; the finally block lowers it on every path, success, failure or
    // cancellation.
    loadingNumbers.value = true
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/get/numbers",
            mapOf(
                "userId" to getUserService().getRuntimeUserId(),
                "storeId" to getShopService().getStoreId(),
            ),
        )
        // Only a numeric code of 200 counts as success; a missing code or one sent as the string
        // "200" gives null and goes to the failure toast.
        if ((response["code"] as? Number)?.toInt() == 200) {
            // A data value that is not a list of maps yields an empty list. In each row a missing
            // prefix becomes "-" and a missing suffix or num becomes "".
            nums.value = response["data"].asMapListOrNull().orEmpty().map {
                NumberOption(
                    prefix = it["prefix"]?.toString() ?: "-",
                    suffix = it["suffix"]?.toString().orEmpty(),
                    num = it["num"]?.toString().orEmpty(),
                )
            }
            // Each successful load resets the selection: 0 for a non-empty list, -1 for an empty
            // one, so a stale index never points past the new list.
            selectIndex.intValue = if (nums.value.isEmpty()) -1 else 0
        } else {
            Uni.showFailToast(response["msg"]?.toString() ?: "获取编号失败")
        }
    } catch (e: CancellationException) {
        // Cancellation, for example when the page leaves composition, is rethrown so it is neither
        // logged nor shown as a network error.
        throw e
    } catch (e: Exception) {
        logger.error("[ShopManageNumber] get numbers error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        loadingNumbers.value = false
    }
}

/**
 * Saves the selected number as the shop's number, then leaves the page.
 */
internal suspend fun resetNumber(
    onBack: () -> Unit,
    logger: Logger,
    resetting: MutableState<Boolean>,
    nums: MutableState<List<NumberOption>>,
    selectIndex: MutableIntState,
    shop: MutableState<Shop?>,
    type: MutableState<String>
) {
    // getOrNull turns both -1 and an index past the end into null, which leads to the "请选择编号"
    // toast instead of a crash.
    val option = nums.value.getOrNull(selectIndex.intValue)
    val current = shop.value
    if (option == null || current == null) {
        Uni.showToast("请选择编号")
        return
    }
    // Set only after validation, so an empty selection never disables the save button.
    resetting.value = true
    try {
        Uni.showLoading("保存中...")
        val response = getHttpManager().post<Map<String, Any?>>(
            "stores/reset/number",
            mapOf(
                "userId" to getUserService().getRuntimeUserId(),
                "storeId" to current.storeId,
                "type" to type.value,
                "prefix" to option.prefix,
                "num" to option.num,
                "suffix" to option.suffix,
            ),
        )
        // The loading dialog is closed before the result is checked, so both the success and
        // failure toasts appear without it; the generic catch closes it too.
        Uni.hideLoading()
        if ((response["code"] as? Number)?.toInt() == 200) {
            // Only storeNumber changes, taken from the option's num alone, so the "当前编号" line
            // updates at once without a reload.
            shop.value = current.copy(storeNumber = option.num)
            // The timestamp gives each fire a distinct token value.
            EventUtil.fire("shop.data.reload", mapOf("token" to System.currentTimeMillis()))
            Uni.showSuccessToast("修改成功")
            // Leaves the success toast on screen for a second before the page closes; cancellation
            // during this wait skips onBack, and finally still clears resetting.
            delay(1000)
            onBack()
        } else {
            Uni.showFailToast(response["msg"]?.toString() ?: "修改失败")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[ShopManageNumber] reset number error", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        resetting.value = false
    }
}
