package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SelectSingleController
import kotlinx.coroutines.CoroutineScope

// Price, transfer, note and stage rows of the setting card.
@Composable
private fun ColumnScope.settingSections(synced: Boolean, canEdit: Boolean, state: MutableState<SettingBill>, isSelf: Boolean, scope: CoroutineScope, shop: SettingShop, pickerTitle: String, pickerSubtitle: String, onPick: (String, String) -> Unit, car: SettingCar, keyboardController: KeyboardCustomController, selectController: SelectSingleController) {
    // The listed-price rows and their price-type pickers appear only when the shop is synced with
    // the ledger. The rows below always appear, and their second label stays empty when not
    // synced.
    if (synced) {
        val price1 = billOf(state).externalBiddingPrice
        PriceTypeRow("线上店铺标价", "同步账本", price1, priceTypeLabel(billOf(state).priceType), priceImageUrl(billOf(state).priceType), { externalPriceClick(state, keyboardController, canEdit, isSelf, scope, shop) }, { externalPriceTypeClick(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state) })
        SettingDivider()
        val price2 = billOf(state).hallPrice
        PriceTypeRow("线下店铺标价", "同步账本", price2, priceTypeLabel(billOf(state).hallPriceType), priceImageUrl(billOf(state).hallPriceType), { hallPriceClick(state, keyboardController, canEdit, isSelf, scope, shop) }, { hallPriceTypeClick(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state) })
        SettingDivider()
    }
    // Every row action gets canEdit and isSelf, so permission checks happen inside each handler
    // rather than by hiding rows.
    PriceRow("店铺销售底价", if (synced) "同步账本" else "", billOf(state).floorPrice, Color(0xFF279F45), { floorPriceAction(state, car, keyboardController, canEdit, isSelf, scope, shop) })
    SettingDivider()
    PriceRow("线上店铺独立标价", if (synced) "不同步账本" else "", billOf(state).shopPrice, Color(0xFFC40000), { shopPriceAction(state, keyboardController, canEdit, isSelf, scope, shop) })
    SettingDivider()
    PriceRow("线下店铺独立标价", if (synced) "不同步账本" else "", billOf(state).hallShopPrice, Color(0xFFC40000), { hallShopPriceAction(state, keyboardController, canEdit, isSelf, scope, shop) })
    SettingDivider()
    // Unlike the lambda-wrapped actions, these two builders are called during composition, so they
    // run again on every recomposition and their results are handed to the row.
    TransferTimesRow("过户次数", if (synced) "同步账本" else "", billOf(state).transferTimes, billOf(state).showTransferTimes, transferTimesClick(selectController, canEdit, isSelf, state), transferHistoryClick(scope, canEdit, isSelf, state))
    SettingDivider()
    ArrowRow("给店铺内成员留言", if (synced) "同步账本" else "", staffNoteClick(onPick, canEdit, isSelf, state))
    SettingDivider()
    ArrowRow("编辑车辆介绍", if (synced) "同步账本" else "", introEditClick(onPick, canEdit, isSelf, state))
    SettingDivider()
    // The stages action is given only onPick, canEdit and state, with no isSelf.
    StagesRow(billOf(state), { stagesClickAction(onPick, canEdit, state) })
}

private fun externalPriceClick(state: MutableState<SettingBill>, keyboardController: KeyboardCustomController, canEdit: Boolean, isSelf: Boolean, scope: CoroutineScope, shop: SettingShop) {
    // The validator returns an error message to reject a value, or null to accept it. Input that
    // does not parse counts as 0.0. For example, with the original price "12.5", entering "12" is
    // rejected and entering "13" passes.
    updatePrice(keyboardController, canEdit, isSelf, state, scope, shop, "线上店铺标价", billOf(state).externalBiddingPrice, true, { newValue ->
        // A car taken over from a micro shop or the dealer intranet may not be listed below the original owner's price.
        if ((billOf(state).from.type == "微店" || billOf(state).from.type == "车商内网") && isNumericMinPrice(billOf(state).from.salePrice) && (newValue.toDoubleOrNull() ?: 0.0) < (billOf(state).from.salePrice.toDoubleOrNull() ?: 0.0)) {
            "您的线上店铺标价不能低于原车主的线上店铺标价"
        } else {
            // Either the car did not come from those sources, its original price is not a numeric
            // minimum, or the new price is not below it.
            null
        }
    }, "stores/modify/price?", null, { saved ->
        updateBill(state) { it.copy(externalBiddingPrice = saved) }
    })
}

private fun externalPriceTypeClick(keyboardController: KeyboardCustomController, pickerTitle: String, pickerSubtitle: String, onPick: (String, String) -> Unit, synced: Boolean, canEdit: Boolean, isSelf: Boolean, state: MutableState<SettingBill>) {
    // The final flag picks the price type to change: false for the online price, true for the hall
    // price.
    openPriceTypePicker(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state, false)
}

private fun hallPriceClick(state: MutableState<SettingBill>, keyboardController: KeyboardCustomController, canEdit: Boolean, isSelf: Boolean, scope: CoroutineScope, shop: SettingShop) {
    updatePrice(keyboardController, canEdit, isSelf, state, scope, shop, "线下店铺标价", billOf(state).hallPrice, true, { newValue ->
        // A car taken over from a micro shop or the dealer intranet may not be listed below the original owner's price.
        if ((billOf(state).from.type == "微店" || billOf(state).from.type == "车商内网") && isNumericMinPrice(billOf(state).from.salePrice) && (newValue.toDoubleOrNull() ?: 0.0) < (billOf(state).from.salePrice.toDoubleOrNull() ?: 0.0)) {
            "您的线下店铺标价不能低于原车主的线下店铺标价"
        } else {
            null
        }
    }, "stores/modify/hallPrice?", null, { saved ->
        updateBill(state) { it.copy(hallPrice = saved) }
    })
}

private fun hallPriceTypeClick(keyboardController: KeyboardCustomController, pickerTitle: String, pickerSubtitle: String, onPick: (String, String) -> Unit, synced: Boolean, canEdit: Boolean, isSelf: Boolean, state: MutableState<SettingBill>) {
    openPriceTypePicker(keyboardController, pickerTitle, pickerSubtitle, onPick, synced, canEdit, isSelf, state, true)
}
