package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

internal fun editFloorPrice(
	state: MutableState<SettingBill>,
	car: SettingCar,
	controller: KeyboardCustomController,
	canEdit: Boolean,
	canSave: Boolean,
	scope: CoroutineScope,
	shop: SettingShop
) {
	// Only the floor price passes the car, because its validator needs the colleague price. It
	// also differs from the two shop prices in flag (false) and in having no response key.
	updatePrice(
		controller = controller,
		canEdit = canEdit,
		canSave = canSave,
		state = state,
		scope = scope,
		shop = shop,
		title = "店铺销售底价",
		value = settingBill(state).floorPrice,
		flag = false,
		validator = { validateFloorPrice(car, state, it) },
		url = "stores/modify/floorPrice?",
		responseKey = null,
		save = { saveFloorPrice(state, it) }
	)
}

// The new floor price may not be lower than the floor price of the car's source.
internal fun validateFloorPrice(
	car: SettingCar,
	state: MutableState<SettingBill>,
	newValue: String
): String? {
	// The minimum comes from the car's source: a "微店" source uses its own floor price, and a
	// "车商内网" source only counts when the colleague mode is "给同行操作底价". Every other source gets an
	// empty minimum, so no lower bound is applied.
	val minRaw = when {
		settingBill(state).from.type == "微店" -> settingBill(state).from.floorPrice
		settingBill(state).from.type == "车商内网" && car.colleagueMode == "给同行操作底价" -> car.colleaguePrice
		else -> ""
	}
	// The comparison runs only when isNumericMinPrice accepts the raw minimum. Otherwise any new
	// value is accepted.
	if (isNumericMinPrice(minRaw)) {
		// Input that does not parse counts as 0.0. With a minimum of "50000", both "49999" and
		// "abc" are rejected, while "50000" passes.
		val n = newValue.toDoubleOrNull() ?: 0.0
		val min = minRaw.toDoubleOrNull() ?: 0.0
		if (n < min) {
			return "您的底价不能低于原车主的底价"
		}
	}
	return null
}

internal fun saveFloorPrice(state: MutableState<SettingBill>, saved: String) {
	// copy replaces only this one field, so the other settings in the bill keep their current
	// values.
	updateBill(state) { it.copy(floorPrice = saved) }
}

internal fun editShopPrice(
	state: MutableState<SettingBill>,
	controller: KeyboardCustomController,
	canEdit: Boolean,
	canSave: Boolean,
	scope: CoroutineScope,
	shop: SettingShop
) {
	updatePrice(
		controller = controller,
		canEdit = canEdit,
		canSave = canSave,
		state = state,
		scope = scope,
		shop = shop,
		title = "线上店铺独立标价",
		value = settingBill(state).shopPrice,
		flag = true,
		validator = ::validateShopPrice,
		url = "stores/modify/shopPrice?",
		responseKey = "data",
		save = { saveShopPrice(state, it) }
	)
}

internal fun saveShopPrice(state: MutableState<SettingBill>, saved: String) {
	updateBill(state) { it.copy(shopPrice = saved) }
}

internal fun editHallShopPrice(
	state: MutableState<SettingBill>,
	controller: KeyboardCustomController,
	canEdit: Boolean,
	canSave: Boolean,
	scope: CoroutineScope,
	shop: SettingShop
) {
	updatePrice(
		controller = controller,
		canEdit = canEdit,
		canSave = canSave,
		state = state,
		scope = scope,
		shop = shop,
		title = "线下店铺独立标价",
		value = settingBill(state).hallShopPrice,
		flag = true,
		validator = ::validateHallShopPrice,
		url = "stores/modify/hallShopPrice?",
		responseKey = "data",
		save = { saveHallShopPrice(state, it) }
	)
}

internal fun saveHallShopPrice(state: MutableState<SettingBill>, saved: String) {
	updateBill(state) { it.copy(hallShopPrice = saved) }
}

internal fun openStagesOnClick(
	stageOpener: OpenStages,
	expanded: Boolean,
	state: MutableState<SettingBill>
) {
	// This click path always passes true as the last argument.
	openStages(stageOpener, expanded, state, true)
}

internal fun LazyListScope.settingCardsItem(
	scope: CoroutineScope,
	state: MutableState<SettingBill>,
	dataKey: String,
	listState: LazyListState,
	stageOpener: OpenStages,
	records: SnapshotStateList<AuditRecordResp>
) {
	item {
		SettingCard(height = 10) {
			settingCardsContent(
				scope = scope,
				state = state,
				dataKey = dataKey,
				listState = listState,
				stageOpener = stageOpener,
				records = records
			)
		}
	}
}

@Composable
private fun ColumnScope.settingCardsContent(
	scope: CoroutineScope,
	state: MutableState<SettingBill>,
	dataKey: String,
	listState: LazyListState,
	stageOpener: OpenStages,
	records: SnapshotStateList<AuditRecordResp>
) {
	ReportEditRow(
		icon = R.drawable.maintain_icon,
		title = "出险记录",
		syncLabel = "同步账本",
		showStaff = settingBill(state).showStaffMaintain2,
		showCustomer = settingBill(state).showCustomerMaintain2,
		onStaffEdit = { faultRecordEdit(scope, state) },
		onStaffToggle = { faultRecordSync(scope, state) },
		onCustomerToggle = {
			faultRecordSyncLedger(state, stageOpener, dataKey, listState, records)
		}
	)
	SettingDivider(45)
	ReportEditRow(
		icon = R.drawable.maintenance_icon,
		title = "维保记录",
		syncLabel = "同步账本",
		showStaff = settingBill(state).showStaffMaintain,
		showCustomer = settingBill(state).showCustomerMaintain,
		onStaffEdit = { maintainRecordEdit(scope, state) },
		onStaffToggle = { maintainRecordSync(scope, state) },
		onCustomerToggle = {
			maintainRecordSyncLedger(state, stageOpener, dataKey, listState, records)
		}
	)
	SettingDivider(45)
	ReportEditRow(
		icon = R.drawable.mileagerecord,
		title = "里程记录",
		syncLabel = "同步账本",
		showStaff = settingBill(state).showStaffMileagerecord,
		showCustomer = settingBill(state).showCustomerMileagerecord,
		onStaffEdit = { mileageRecordEdit(scope, state) },
		onStaffToggle = { mileageRecordSync(scope, state) },
		onCustomerToggle = {
			mileageRecordSyncLedger(state, stageOpener, dataKey, listState, records)
		}
	)
	// The divider sits inside the condition, so a non-isXny bill ends on the mileage row without a
	// trailing divider.
	if (isXny(settingBill(state))) {
		SettingDivider(45)
		ReportEditRow(
			icon = R.drawable.battery,
			title = "电池报告",
			syncLabel = "同步账本",
			showStaff = settingBill(state).showStaffBattery,
			showCustomer = settingBill(state).showCustomerBattery,
			onStaffEdit = { batteryReportEdit(scope, state) },
			onStaffToggle = { batteryReportSync(scope, state) },
			onCustomerToggle = {
				batteryReportSyncLedger(state, stageOpener, dataKey, listState, records)
			}
		)
	}
}
