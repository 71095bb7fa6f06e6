package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R

private fun agencyList(state: MutableState<List<String>>): List<String> = state.value

private fun makePhoneCall(phone: String) {
    val number = phone.trim()
    // Trimming first means a phone of only spaces shows the toast instead of placing a call.
    if (number.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(number)
}

private fun onWxClick(bill: AgencyBill, state: MutableState<List<String>>) {
    val wx = bill.from.wx.trim()
    if (wx.isBlank()) {
        Uni.showModal(
            content = "对方暂未添加微信，请电话咨询。",
            cancelText = "取消",
            confirmText = "电话咨询"
        ) {
            // Cancelling does nothing; confirming still goes through makePhoneCall, which shows a
            // toast when the phone is also blank.
            if (it.confirm) {
                makePhoneCall(bill.from.phone)
            }
        }
        return
    }
    setAgencyList(state, listOf(wx))
}

private fun onStoreClick(
    bill: AgencyBill,
    navigate: (String, Map<String, Any>) -> Unit,
    storeId: Long
) {
    // A non-positive fromShopUserId counts as absent, so the store owner falls back to userId.
    val storeOwner = if (bill.from.fromShopUserId > 0L) bill.from.fromShopUserId else bill.from.userId
    navigate(
        "pages/shop/stores/stores/stores",
        mapOf(
            "type" to "搜索",
            "storeId" to storeId,
            "storeOwner" to storeOwner
        )
    )
}

private fun onPriceRecordsClick(
    navigate: (String, Map<String, Any>) -> Unit,
    type: Int,
    sbId: Long
) {
    navigate(
        "pages/shop/car/records/records",
        mapOf(
            "type" to type,
            "sbId" to sbId
        )
    )
}

private fun modifyCarClick(
    bill: AgencyBill,
    car: AgencyCar,
    navigate: (String, Map<String, Any>) -> Unit
) {
    // Ids from the bill win when positive; otherwise the car's ids are used.
    val billId = bill.billId.takeIf { it > 0L } ?: car.billId
    // Runs after the fallback, so the toast only shows when neither the bill nor the car has a
    // positive billId; then no refresh event fires and no navigation happens.
    if (billId <= 0L) {
        Uni.showToast("车辆参数错误")
        return
    }

    val bookId = bill.bookId.takeIf { it > 0L } ?: car.bookId
    val sbId = bill.sbId.takeIf { it > 0L } ?: car.sbId
    val storeId = bill.storeId.takeIf { it > 0L } ?: car.storeId

    // "billId" and "id" both carry the same resolved bill id.
    val route = mutableMapOf<String, Any>(
        "title" to "修改车辆",
        "billId" to billId,
        "id" to billId,
        "bill" to bill.toRouteMap(
            billId = billId,
            sbId = sbId,
            bookId = bookId,
            storeId = storeId
        ),
        "goHome" to false
    )
    // Only positive ids go into the top-level route, while the nested bill map receives the same
    // resolved values whether positive or not.
    if (bookId > 0L) route["bookId"] = bookId
    if (sbId > 0L) route["sbId"] = sbId
    if (storeId > 0L) route["storeId"] = storeId

    // Fired before navigating so the details page already has the refresh request when the edit
    // page opens.
    EventUtil.fire("details-refreshCar", mapOf("refresh" to true))
    navigate("pages/book/car/create/create", route)
}

private fun storeAction(bill: AgencyBill, navigate: (String, Map<String, Any>) -> Unit) {
    onStoreClick(bill, navigate, bill.from.storeId)
}

private fun firstPhoneAction(bill: AgencyBill) {
    makePhoneCall(bill.from.phone)
}

private fun secondPhoneAction(bill: AgencyBill) {
    makePhoneCall(bill.from.phone)
}

private fun priceRecordsAction(bill: AgencyBill, navigate: (String, Map<String, Any>) -> Unit) {
    onPriceRecordsClick(navigate, 1, bill.from.sbId)
}

private fun clearAgencyList(state: MutableState<List<String>>) {
    setAgencyList(state, emptyList())
}

@Composable
private fun AgencyHeader(
    title: String,
    showWrite: Boolean,
    showModify: Boolean,
    onStore: () -> Unit,
    onModify: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .padding(end = 7.dp)
            )
            Text(
                text = title,
                color = colorResource(id = R.color.color_000000),
                fontSize = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold
            )
        }
        // The store action takes precedence over modify when both flags are true; with both false
        // the right side is empty.
        if (showWrite) {
            AgencyActionText("进店逛逛", onStore)
        } else if (showModify) {
            AgencyActionText("修改车辆", onModify)
        }
    }
}
