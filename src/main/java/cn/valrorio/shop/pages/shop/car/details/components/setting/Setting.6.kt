package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

/**
 * 出险、维保、里程、电池报告相关设置项：开关状态流转、修改入口以及查看卡片。
 */
internal fun MutableState<SettingBill>.onStaffMaintain2Click(
    scope: CoroutineScope,
) {
    // Keeps the rule that customer visibility requires staff visibility: turning staff off also
    // clears customer, and turning staff on leaves customer as it was.
    toggleReportStatus(scope, "bill/modify/maintain2Status", 0, {
        it.copy(
            showStaffMaintain2 = !it.showStaffMaintain2,
            showCustomerMaintain2 = if (!it.showStaffMaintain2) it.showCustomerMaintain2 else false,
        )
    })
}

internal fun MutableState<SettingBill>.onCustomerMaintain2Click(
    scope: CoroutineScope,
) {
    // Turning customer on also forces staff on; turning customer off leaves staff unchanged. Index
    // 1 marks the customer side, 0 the staff side, on the same endpoint.
    toggleReportStatus(scope, "bill/modify/maintain2Status", 1, {
        it.copy(
            showStaffMaintain2 = if (!it.showCustomerMaintain2) true else it.showStaffMaintain2,
            showCustomerMaintain2 = !it.showCustomerMaintain2,
        )
    })
}

internal fun MutableState<SettingBill>.openClaimSettlementModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    // Modify entries open pages under the "pages/book" route, while the view rows below open pages
    // under "pages/shop".
    openReportModify(
        ctx = ctx,
        update = update,
        modify = ctx.modify,
        url = "pages/book/car/claim-settlement/claim-settlement",
        key = "claimSettlement",
        initialUrl = value.claimSettlement,
        trackId = "stores-details-claimSettlement",
    )
}

internal fun MutableState<SettingBill>.onStaffMaintainClick(
    scope: CoroutineScope,
) {
    // Same staff-side rule as the other report toggles: staff off always clears customer.
    toggleReportStatus(scope, "bill/modify/maintainStatus", 0, {
        it.copy(
            showStaffMaintain = !it.showStaffMaintain,
            showCustomerMaintain = if (!it.showStaffMaintain) it.showCustomerMaintain else false,
        )
    })
}

internal fun MutableState<SettingBill>.onCustomerMaintainClick(
    scope: CoroutineScope,
) {
    // Same customer-side rule: customer on always sets staff on.
    toggleReportStatus(scope, "bill/modify/maintainStatus", 1, {
        it.copy(
            showStaffMaintain = if (!it.showCustomerMaintain) true else it.showStaffMaintain,
            showCustomerMaintain = !it.showCustomerMaintain,
        )
    })
}

internal fun MutableState<SettingBill>.openMaintenanceModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    // The key used here is "maintenanceUrl", while the view row below uses "maintenance". Keep
    // each key matched to its own page.
    openReportModify(
        ctx = ctx,
        update = update,
        modify = ctx.modify,
        url = "pages/book/car/maintenance/maintenance",
        key = "maintenanceUrl",
        initialUrl = value.maintenance,
        trackId = "stores-details-updateMaintenance",
    )
}

internal fun MutableState<SettingBill>.onStaffMileagerecordClick(
    scope: CoroutineScope,
) {
    toggleReportStatus(scope, "bill/modify/mileagerecordStatus", 0, {
        it.copy(
            showStaffMileagerecord = !it.showStaffMileagerecord,
            showCustomerMileagerecord = if (!it.showStaffMileagerecord) it.showCustomerMileagerecord else false,
        )
    })
}

internal fun MutableState<SettingBill>.onCustomerMileagerecordClick(
    scope: CoroutineScope,
) {
    toggleReportStatus(scope, "bill/modify/mileagerecordStatus", 1, {
        it.copy(
            showStaffMileagerecord = if (!it.showCustomerMileagerecord) true else it.showStaffMileagerecord,
            showCustomerMileagerecord = !it.showCustomerMileagerecord,
        )
    })
}

internal fun MutableState<SettingBill>.openMileagerecordModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    openReportModify(
        ctx = ctx,
        update = update,
        modify = ctx.modify,
        url = "pages/book/car/mileagerecord/mileagerecord",
        key = "mileagerecord",
        initialUrl = value.mileagerecord,
        trackId = "stores-details-mileagerecord",
    )
}

internal fun MutableState<SettingBill>.onStaffBatteryClick(
    scope: CoroutineScope,
) {
    // Battery toggles are the only ones that pass the extra trailing true.
    toggleReportStatus(scope, "bill/modify/batteryStatus", 0, {
        it.copy(
            showStaffBattery = !it.showStaffBattery,
            showCustomerBattery = if (!it.showStaffBattery) it.showCustomerBattery else false,
        )
    }, true)
}

internal fun MutableState<SettingBill>.onCustomerBatteryClick(
    scope: CoroutineScope,
) {
    // Mirrors the customer-side rule, with the same trailing flag as the staff-side battery
    // toggle.
    toggleReportStatus(scope, "bill/modify/batteryStatus", 1, {
        it.copy(
            showStaffBattery = if (!it.showCustomerBattery) true else it.showStaffBattery,
            showCustomerBattery = !it.showCustomerBattery,
        )
    }, true)
}

internal fun MutableState<SettingBill>.openBatteryReportModify(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
) {
    openReportModify(
        ctx = ctx,
        update = update,
        modify = ctx.modify,
        url = "pages/book/car/battery-report/battery-report",
        key = "batteryReport",
        initialUrl = value.batteryReport,
        trackId = "stores-details-batteryReport",
    )
}

@Composable
internal fun LazyItemScope.SettingItemContent(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
    setting: MutableState<SettingBill>,
) {
    SettingCard(15) {
        SettingCardContent(ctx, update, setting)
    }
}

/**
 * Only the staff flags decide which view rows appear; the customer flags are never read here.
 */
@Composable
private fun ColumnScope.SettingCardContent(
    ctx: BillContext,
    update: (String, Map<String, Any?>) -> Unit,
    setting: MutableState<SettingBill>,
) {
    if (setting.value.showStaffMaintain2) {
        ReportViewRow(
            icon = R.drawable.maintain_icon, label = "出险记录",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/claim_settlement/claim_settlement",
                        key = "claimSettlement",
                        initialUrl = setting.value.claimSettlement,
                        emptyMsg = "暂未上传出险记录",
                    )
                }
            },
        )
    }
    // Every row after the claim row draws a divider first. If an earlier row is hidden, that
    // divider becomes the first line in the card.
    if (setting.value.showStaffMaintain) {
        SettingDivider(paddingStart = 45)
        ReportViewRow(
            icon = R.drawable.maintenance_icon, label = "维保记录",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/maintenance/maintenance",
                        key = "maintenance",
                        initialUrl = setting.value.maintenance,
                        emptyMsg = "暂未上传维保记录",
                    )
                }
            },
        )
    }
    if (setting.value.showStaffMileagerecord) {
        SettingDivider(paddingStart = 45)
        ReportViewRow(
            icon = R.drawable.mileagerecord, label = "里程记录",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/mileagerecord/mileagerecord",
                        key = "mileagerecord",
                        initialUrl = setting.value.mileagerecord,
                        emptyMsg = "暂未上传里程记录",
                    )
                }
            },
        )
    }
    // The battery row needs both the staff flag and isXny(). With the staff flag on and isXny()
    // false, the row stays hidden.
    if (setting.value.showStaffBattery && setting.value.isXny()) {
        SettingDivider(paddingStart = 45)
        ReportViewRow(
            icon = R.drawable.battery, label = "电池报告",
            onClick = remember(ctx, update, setting) {
                {
                    setting.openSimpleReport(
                        ctx = ctx,
                        update = update,
                        url = "pages/shop/car/battery_report/battery_report",
                        key = "batteryReport",
                        initialUrl = setting.value.batteryReport,
                        emptyMsg = "暂未上传电池报告",
                    )
                }
            },
        )
    }
}
