package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onAutoSaveToggled(
    scope: CoroutineScope,
    service: BillService,
    modified: MutableState<Boolean>,
    checked: Boolean
) {
    // The save runs in a coroutine so the toggle handler returns at once. The checked value passed
    // in is the one captured when the toggle happened.
    scope.launch {
        saveAfterToggle(checked, service, modified)
    }
}

private fun clearSelectedIndex(selectedIndex: MutableIntState) {
    setIndex110(selectedIndex, 0)
}

private fun isSaveEnabled(
    service: BillService,
    modified: MutableState<Boolean>
): Boolean {
    // Either the local modified flag or the service's own modify-bill state is enough to let the
    // save button be enabled.
    return service.isSaveButtonEnabled(readFlag82(modified) || service.isModifyBill())
}

private fun onModifiedToggled(
    service: BillService,
    modified: MutableState<Boolean>,
    checked: Boolean
) {
    // The cache is marked before the local flag and the service are updated. The service is always
    // set to match checked, so the two never disagree after a toggle.
    CreatePageStateCache.markLocalChildUpdated()
    setFlag83(modified, checked)
    if (checked) {
        service.markModified()
    } else {
        service.clearModified()
    }
}

private fun onBillReloaded(
    service: BillService,
    modified: MutableState<Boolean>,
    basicData: MutableState<String>,
    baseData: MutableState<String>,
    renderFlag: MutableState<Boolean>,
    expandedOptional: MutableState<List<List<BillMenuItem>>>,
    selectedIndex: MutableIntState
) {
    // On reload the local flag is taken from the service, so a stale local value does not outlive
    // the reloaded bill.
    setFlag83(modified, service.isModifyBill())
    refreshRender(service, basicData, baseData, renderFlag, expandedOptional, selectedIndex)
}

private fun onBasicExpandClick(basicExpanded: MutableState<Boolean>) {
    setFlag92(basicExpanded, true)
    CreatePageStateCache.markBasicExpanded()
}

private fun onBasicFlagChanged(basicExpanded: MutableState<Boolean>, value: Boolean) {
    setFlag56(basicExpanded, value)
}

private fun onCostPageChanged(
    costSelectedIndex: MutableIntState,
    costPageIndex: MutableIntState,
    first: Int,
    second: Int
) {
    // The first value goes to the selected index and the second to the page index.
    setIndex86(costSelectedIndex, first)
    setIndex89(costPageIndex, second)
}

private fun onSaleFlagChanged(basicExpanded: MutableState<Boolean>, value: Boolean) {
    setFlag92(basicExpanded, value)
}

private fun canViewCostItem(
    service: BillService,
    lifecycleItem: CommonCostItem
): Boolean {
    return service.ensureViewCostItemPermission(lifecycleItem)
}

private fun canModifyCostItem(
    service: BillService,
    lifecycleItem: CommonCostItem
): Boolean {
    return service.canModifyCostItem(lifecycleItem)
}

private fun onCostListChanged(
    service: BillService,
    modified: MutableState<Boolean>,
    basicData: MutableState<String>,
    baseData: MutableState<String>,
    renderFlag: MutableState<Boolean>,
    expandedOptional: MutableState<List<List<BillMenuItem>>>,
    selectedIndex: MutableIntState,
    it: MutableList<CommonCostItem>
) {
    // A bill that has not been saved yet is flagged modified on any list change.
    if (service.getBill().billId <= 0L) {
        // Only a bill with an id of zero or below is marked here. A saved bill keeps its current
        // modified state.
        markBillModified(service, modified)
    }
    // The render refresh runs for every list change, whether or not the bill was marked above.
    refreshRender(service, basicData, baseData, renderFlag, expandedOptional, selectedIndex)
}

private fun onSalePageChanged(
    saleSelectedIndex: MutableIntState,
    salePageIndex: MutableIntState,
    first: Int,
    second: Int
) {
    setIndex95(saleSelectedIndex, first)
    setIndex98(salePageIndex, second)
}

private fun canViewSaleItem(
    service: BillService,
    lifecycleItem: CommonSaleItem
): Boolean {
    return service.ensureViewSaleItemPermission(lifecycleItem)
}

private fun canModifySaleItem(
    service: BillService,
    lifecycleItem: CommonSaleItem
): Boolean {
    return service.canModifySaleItem(lifecycleItem)
}

private fun canModifySalePerson(
    service: BillService,
    lifecycleItem: CommonSaleItem
): Boolean {
    return service.canModifySalePerson(lifecycleItem)
}

private fun onSaleListChanged(
    service: BillService,
    modified: MutableState<Boolean>,
    basicData: MutableState<String>,
    baseData: MutableState<String>,
    renderFlag: MutableState<Boolean>,
    expandedOptional: MutableState<List<List<BillMenuItem>>>,
    selectedIndex: MutableIntState,
    it: MutableList<CommonSaleItem>
) {
    // A bill that has not been saved yet is flagged modified on any list change.
    if (service.getBill().billId <= 0L) {
        // Same rule as for cost items: only an unsaved bill, with an id of zero or below, is
        // marked modified.
        markBillModified(service, modified)
    }
    refreshRender(service, basicData, baseData, renderFlag, expandedOptional, selectedIndex)
}

private fun onSaleIndexChanged(
    saleSelectedIndex: MutableIntState,
    salePageIndex: MutableIntState,
    first: Int,
    second: Int
) {
    setIndex101(saleSelectedIndex, first)
    setIndex104(salePageIndex, second)
}

private fun onOpenSendBooks(
    service: BillService,
    openExternalArgs: Map<String, Any?>,
    openExternalPage: State<(String, Map<String, Any?>) -> Unit>
) {
    // This differs from the alternate handler only in the last argument, 1 here and 0 there.
    openCustomerSendBooks(service, openExternalArgs, openExternalPage, 1)
}

private fun onOpenSendBooksAlt(
    service: BillService,
    openExternalArgs: Map<String, Any?>,
    openExternalPage: State<(String, Map<String, Any?>) -> Unit>
) {
    openCustomerSendBooks(service, openExternalArgs, openExternalPage, 0)
}

private fun onIndexChanged(selectedIndex: MutableIntState, value: Int) {
    setIndex50(selectedIndex, value)
}

@Composable
private fun CustomerSellCarSendBar(
    onSendAssess: () -> Unit,
    onSendStock: () -> Unit
) {
    // A height of 50dp with 5dp of vertical padding leaves 40dp, which matches the button height.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both buttons have weight 1f, so they split the width left after the 10dp gap equally.
        CustomerSellCarSendButton(
            text = "发至评估车辆",
            modifier = Modifier.weight(1f),
            onClick = onSendAssess
        )
        CustomerSellCarSendButton(
            text = "发送到库存",
            modifier = Modifier.weight(1f),
            onClick = onSendStock
        )
    }
}

@Composable
private fun CustomerSellCarSendButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so both the fill and the click feedback keep the
    // rounded corners.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colorResource(id = R.color.color_C40000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The text stays on one line and is cut with an ellipsis. Its 15f size passes through the
        // display service's scaling.
        Text(
            text = text,
            color = colorResource(id = R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}
