package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * Lays out the pricing form: store prices, internal price, peer price and wholesale price, each
 * followed by its remarks. activeCursor picks the highlighted row: 1 online, 5 hall, 3 floor, 2
 * staff, 4 colleague, 6 wholesale. These codes do not follow screen order, so keep them in step
 * with whatever sets activeCursor.
 */
@Composable
private fun PriceContentCard(
    bill: PriceBillData,
    wholesaleCar: WholesaleCarData,
    showSaleMoney: Boolean,
    canEdit: Boolean,
    isRealName: Boolean,
    activeCursor: Int,
    onPriceTypeTap: () -> Unit,
    onHallPriceTypeTap: () -> Unit,
    onOnlinePriceTap: () -> Unit,
    onHallPriceTap: () -> Unit,
    onFloorPriceTap: () -> Unit,
    onStaffMoneyTap: () -> Unit,
    onColleaguePriceTap: () -> Unit,
    onWholesalePriceTap: () -> Unit,
    onWholesaleDateTap: () -> Unit,
    onStoreRemarksTap: () -> Boolean,
    onStoreRemarksChange: (String) -> Unit,
    onStaffRemarksTap: () -> Boolean,
    onStaffRemarksChange: (String) -> Unit,
    onColleagueRemarksTap: () -> Boolean,
    onColleagueRemarksChange: (String) -> Unit,
    onWholesaleRemarksTap: () -> Boolean,
    onWholesaleRemarksChange: (String) -> Unit,
    onReadonlyTap: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PriceTypeRow(
            title = "线上店铺标价",
            typeName = priceTypeName(bill.priceType),
            typeIcon = priceTypeIcon(bill.priceType),
            description = "标价之后自动同步店铺",
            price = bill.externalBiddingPrice,
            selected = activeCursor == 1,
            canEdit = canEdit,
            onTypeTap = onPriceTypeTap,
            onPriceTap = onOnlinePriceTap,
            onReadonlyTap = onReadonlyTap,
            isEnabled = true,
        )
        PriceTypeRow(
            title = "线下店铺标价",
            typeName = priceTypeName(bill.hallPriceType),
            typeIcon = priceTypeIcon(bill.hallPriceType),
            description = "标价之后自动同步店铺并用于打印价签",
            price = bill.hallPrice,
            selected = activeCursor == 5,
            canEdit = canEdit,
            onTypeTap = onHallPriceTypeTap,
            onPriceTap = onHallPriceTap,
            onReadonlyTap = onReadonlyTap,
            isEnabled = true,
        )
        SimplePriceRow(
            title = "店铺销售底价",
            description = "同步店铺仅店铺成员可见",
            price = bill.floorPrice,
            selected = activeCursor == 3,
            canEdit = canEdit,
            showBadge = false,
            onPriceTap = onFloorPriceTap,
            onReadonlyTap = onReadonlyTap,
        )
        RemarksCard(bill.storeRemarks, "给店铺成员留言", canEdit, onStoreRemarksTap, onStoreRemarksChange, onReadonlyTap)

        SectionGap()
        if (showSaleMoney) {
            SimplePriceRow(
                title = "账本内部底价",
                subtitle = "(仅账本内成员可见)",
                description = "可用于在“设置利润”里以此价格计算员工销售业绩",
                price = bill.staffMoney,
                selected = activeCursor == 2,
                canEdit = canEdit,
                showBadge = false,
                onPriceTap = onStaffMoneyTap,
                onReadonlyTap = onReadonlyTap,
            )
        } else {
            // When the internal price is hidden, this 5dp white strip keeps a gap between the
            // section break and the staff remarks.
            Spacer(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(colorResource(id = R.color.color_FFFFFF)),
            )
        }
        RemarksCard(bill.staffRemarks, "账本内部备注", canEdit, onStaffRemarksTap, onStaffRemarksChange, onReadonlyTap)

        SectionGap()
        // Editing here also needs isRealName. The read-only tap goes to the price handler rather
        // than onReadonlyTap, so that handler must cope with being called while editing is off.
        SimplePriceRow(
            title = "同行内网底价",
            description = "同步同行内网",
            price = bill.colleaguePrice,
            selected = activeCursor == 4,
            canEdit = canEdit && isRealName,
            showBadge = false,
            onPriceTap = onColleaguePriceTap,
            onReadonlyTap = onColleaguePriceTap,
        )
        // The read-only lambda reuses the tap handler and drops its Boolean result.
        RemarksCard(bill.colleagueRemarks, "同行内网备注说明", canEdit && isRealName, onColleagueRemarksTap, onColleagueRemarksChange) { onColleagueRemarksTap() }

        SectionGap()
        SimplePriceRow(
            title = "全国批发一口价",
            description = "同步全国批发",
            price = bill.wholesalePrice,
            selected = activeCursor == 6,
            canEdit = canEdit && isRealName,
            showBadge = true,
            showNote = true,
            hasWholesaleCar = wholesaleCar.id > 0L,
            onPriceTap = onWholesalePriceTap,
            onReadonlyTap = onWholesalePriceTap,
        )
        // The date row shares the wholesale price's edit rule, and its read-only tap goes to the
        // wholesale price handler.
        WholesaleDateRow(
            date = bill.wholesaleDate,
            canEdit = canEdit && isRealName,
            onDateTap = onWholesaleDateTap,
            onReadonlyTap = onWholesalePriceTap,
        )
        RemarksCard(bill.wholesaleRemarks, "批发备注说明", canEdit && isRealName, onWholesaleRemarksTap, onWholesaleRemarksChange) { onWholesaleRemarksTap() }
    }
}
