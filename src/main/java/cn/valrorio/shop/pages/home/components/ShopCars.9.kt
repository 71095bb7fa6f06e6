package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * ig is true only when key is exactly "igModel".
 */
data class ShopFilterSelectedItem(val key : String, val value : List<String> , val ig : Boolean)

@Composable
private fun ShopCarsSelectedFilterBar(
    selectedValue: String,
    keys: ArrayList<String>,
    // 移除回调：接收选中项索引
    onRemoveFilterClick: (Int) -> Unit,
    onResetAction: () -> Unit,
    onFilterAction: () -> Unit
) {
    /**
     * Values pair with keys by position, counted after blank entries are dropped. Values past the
     * end of keys are discarded, so the list can be shorter than the split string.
     */
    val selectedItems = remember(selectedValue, keys) {
        selectedValue.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapIndexedNotNull { index, value ->
                keys.getOrNull(index)?.let { key ->
                    ShopFilterSelectedItem(
                        key = key,
                        value = value.split(",").filter { it.isNotEmpty() },
                        ig = key == "igModel"
                    )
                }
            }
    }

    /**
     * With no selected filters, a filter entry is shown. Otherwise the tags and a reset action are
     * shown in a horizontally scrolling row.
     */
    if (selectedItems.isEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val sp = displayService.getFontSize(12F).sp
            Text(
                modifier = Modifier
                    .weight(1f)
                    .padding(10.dp, 8.dp)
                    .height(20.dp)
                    .clickable {
                        onFilterAction.invoke()
                    },
                text = "筛选",
                color = colorResource(R.color.color_597EF7),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                fontSize = sp,
                textAlign = TextAlign.Start
            )
            // The icon opens the filter too, so the whole bar acts as one entry.
            Image(painter = painterResource(R.drawable.icon_filter), contentDescription = null, modifier = Modifier
                .padding(10.dp, 8.dp)
                .clickable {
                    onFilterAction.invoke()
                })
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp, 0.dp, 10.dp, 0.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The index passed on removal is the position in selectedItems, not in the raw
            // comma-separated string.
            for ((index, selectedItem) in selectedItems.withIndex()) {
                ShopCarsSelectedTag(
                    item = selectedItem,
                    onClick = { onRemoveFilterClick.invoke(index) }
                )
            }

            val sp = displayService.getFontSize(12F).sp
            // 3. 重置按钮
            Text(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .height(20.dp)
                    .clickable { onResetAction.invoke() },
                text = "重置",
                color = colorResource(R.color.color_597EF7),
                fontSize = sp,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
            )
        }
    }
}

@Composable
private fun ShopCarsSelectedTag(
    item: ShopFilterSelectedItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        for (filterValue in item.value) {
            val sp = displayService.getFontSize(11f).sp
            Text(
                modifier = Modifier.padding(end = 5.dp),
                text = filterValue,
                color = colorResource(R.color.color_000000),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
                fontSize = sp
            )
        }

        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

/**
 * Only "已售" maps to the sold group. Any other status is stock. For example, sbId 12 and billId 34
 * give "minishop_home_item_sold_12_34".
 */
private fun ShopCar.shakeKey(status: String): String {
    val group = if (status == "已售") "sold" else "stock"
    return "minishop_home_item_${group}_${sbId}_${billId}"
}

/**
 * livingStatus[0] gates canLive and livingStatus[1] gates canJuLiang. A missing entry counts as
 * false. This only clears flags and never sets them to true.
 */
private fun ShopCar.withLiveReason(shop: Shop?, livingStatus : List<Boolean>,bindKs : Boolean): ShopCar {
    val ownerRealNameVerified = shop?.owner?.identity == "已实名"
    val currentUserId = shop?.owner?.userId ?: 0
    // The reason text depends on whether the viewer owns the shop. A null shop or owner gives
    // userId 0, which never matches, so the shop-creator text is used.
    val reason = if (currentUserId > 0 && currentUserId.toLong() == userService.getUser().userId) {
        "暂未个人实名认证"
    } else {
        "店铺创建人暂未个人实名认证"
    }
    val livingCar = if (livingStatus.getOrElse(0) { false } && !ownerRealNameVerified) copy(canLive = false, liveReason = reason) else this
    // The real-name check comes before the Kuaishou binding check, so an unverified owner gets the
    // real-name reason even when no account is bound.
    if(livingStatus.getOrElse(1) { false }){
        if(!ownerRealNameVerified){
            return livingCar.copy(canJuLiangLive = false, juLiangLiveReason = reason)
        }
        if(!bindKs){
            return livingCar.copy(canJuLiangLive = false, juLiangLiveReason = "暂未绑定快手账号")
        }
    }
    return livingCar
}

private fun isBindKsLiveAccount(): Boolean {
    // A missing, non-string or blank stored value means not bound.
    val accountKsListJson = StorageUtil.getInstance().getSync("accountKsListJson", "") as? String ?: ""
    if (accountKsListJson.isBlank()) return false
    return try {
        val accountList = JSONArray(accountKsListJson)
        (0 until accountList.length()).any { index ->
            val obj = accountList.optJSONObject(index)
            // The account list counts as bound if any entry's status coerces to 1. Entries that
            // are not objects are ignored.
            asLiveAccountStatus(obj?.opt("status")) == 1
        }
    } catch (_: Throwable) {
        // Malformed JSON is treated as not bound rather than thrown.
        false
    }
}

/**
 * Numbers truncate, so 1.9 becomes 1. Numeric strings parse, so "1" becomes 1. true becomes 1.
 * Anything else, including null, becomes 0.
 */
private fun asLiveAccountStatus(value: Any?): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        is Boolean -> if (value) 1 else 0
        else -> 0
    }
}

private fun ShopCar.toRouteJson(): String {
    return JSONObject(
        mapOf(
            "sbId" to sbId,
            "carId" to carId,
            "billId" to billId,
            "carSystem" to carSystem,
            "carSystemEn" to carSystemEn,
            "carType" to carType,
            "shopPrice" to shopPrice,
            "hallShopPrice" to hallShopPrice,
            "externalBiddingPrice" to externalBiddingPrice,
            "hallPrice" to hallPrice,
            "configList" to configList.toRouteJsonArray(),
            "carImg" to routeImageJson()
        )
    ).toString()
}

/**
 * Entries are trimmed, blanks are removed, and duplicates are dropped, keeping first-seen order.
 * For example, [" A", "A", ""] gives ["A"].
 */
private fun List<String>.toRouteJsonArray(): JSONArray {
    return JSONArray().apply {
        this@toRouteJsonArray
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach(::put)
    }
}

private fun ShopCar.routeImageJson(): JSONObject {
    // 非图片列表时返回空对象
    val imageList = carImg as? ImageList ?: return JSONObject()
    return JSONObject().apply {
        put("first", imageList.first)
        put(
            "list",
            JSONArray().apply {
                imageList.list.forEach { image ->
                    put(
                        JSONObject().apply {
                            put("sortIndex", image.sortIndex)
                            put("type", image.type)
                            put("url", image.url)
                            put("remarks", image.remarks)
                        }
                    )
                }
            }
        )
    }
}
