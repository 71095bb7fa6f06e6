package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.services.getUserService
import cn.valrorio.shop.R

@Composable
fun Agency(
    bill: AgencyBill,
    car: AgencyCar,
    shop: AgencyShop,
    isMarket: Boolean,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    modifier: Modifier = Modifier
) {
    val userId = getUserService().user.userId
    // Kept in remember so the preview list survives recomposition. An empty list means no preview.
    val wxList = remember { mutableStateOf<List<String>>(emptyList()) }
    val isSameUser = bill.fromPerson.userId == userId
    // Either role string counts as admin.
    val isAdmin = shop.storeRole == "管理员" || shop.storeRole == "管理者"
    // Only the bill's owner, a shop admin or the market view see the source card. Everyone else
    // gets a bare 15dp spacer, and the early return skips the card entirely.
    if (!isSameUser && !isAdmin && !isMarket) {
        // Users without access only get a spacer
        Column(
            modifier = modifier
                .fillMaxWidth()
                .height(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Empty content
        }
        return
    }
    // Only two source types are relabelled. Any other type is shown as it is.
    val fromName = when {
        bill.from.type == "车商内网" -> "同行内网"
        bill.from.type == "微店" -> "店铺"
        else -> bill.from.type
    }
    // These two source types use the shop layout. Every other type falls through to the book
    // layout.
    val isShopFrom = bill.from.type == "微店" || bill.from.type == "车商内网"
    val showPrice = shouldShowPrice(bill, car)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AgencyHeader(
            source = "车辆来源于以下${fromName}",
            isFromWx = isShopFrom,
            showTip = !shop.market && bill.from.showTip,
            onTipClick = { onNavigate(RouteConstant.CAR_GUIDE, null) },
            onEditClick = { modifyCarClick(bill, car, onNavigate) }
        )
        if (isShopFrom) {
            AgencyShopInfo(
                modifier = Modifier.padding(top = 15.dp),
                info = bill.from,
                onShopClick = { onShopClick(bill.from) },
                onWxClick = { onWxClick(bill, wxList) }
            )
        } else {
            AgencyBookInfo(
                modifier = Modifier.padding(top = 15.dp),
                from = bill.from,
                onBookClick = { onBookClick(bill.from) }
            )
        }
        if (showPrice) {
            // The agency price uses car.colleaguePrice for "车商内网" sources and bill.from.floorPrice
            // otherwise.
            AgencyPriceSection(
                modifier = Modifier.padding(top = 15.dp, bottom = 15.dp),
                shopPrice = "${normalizePriceText(bill.from.salePrice)}万元",
                agencyPrice = "${normalizePriceText(if (bill.from.type == "车商内网") car.colleaguePrice else bill.from.floorPrice)}万元"
            )
        }
        if (bill.from.type == "微店") {
            // Blank or whitespace-only remarks display as "无".
            val remark = bill.from.agencyRemarks.trim().ifBlank { "无" }
            AgencyRemarks(
                remark = remark,
                onUpdate = { onUpdateRemark(bill, onNavigate) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
    // Any non-empty wxList opens the preview at the first image. Dismissing it resets the list to
    // empty, which closes the dialog.
    if (wxList.value.isNotEmpty()) {
        ImagePreviewDialog(imageList = wxList.value, index = 0, onDismissRequest = { wxList.value = emptyList() })
    }
}
