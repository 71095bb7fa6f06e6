/*
 * Renders the purchase-intention section of the customer creation page by forwarding every form
 * value and callback to BuyCar. The section's header is hidden and the card actions are shown.
 * Each callback that opens a selector goes through hideKeyboardThen, so the soft keyboard is
 * dismissed before the caller's handler runs. Text-change callbacks, interested-car item taps,
 * deletions and brand clearing pass straight through. All field state and the interested-car card
 * list belong to the caller, which must feed updated values back in.
 */
package cn.valrorio.book.pages.book.customer.create.components.intention_records

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.book.pages.book.customer.create.components.buy_car.BuyCar
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.common.utils.Uni

/**
 * 客户创建页的购车意向区
 *   - 卡片列表数据由调用方维护
 */
@Composable
fun IntentionRecords(
    editable: Boolean = true,
    onBlockedTap: () -> Unit = {},
    isCreate: Boolean = false,
    formBuyType: String = "",
    formStartPrice: String = "",
    formEndPrice: String = "",
    formCarTypes: List<String> = emptyList(),
    formCarBrands: List<CarBrandOption> = emptyList(),
    formCarAge: String = "",
    formStartAge: String = "",
    formEndAge: String = "",
    formStartLicenceDate: String = "",
    formEndLicenceDate: String = "",
    formOutColors: List<String> = emptyList(),
    formInnerColors: List<String> = emptyList(),
    formBuyPoints: List<String> = emptyList(),
    formBuyDate: String = "",
    formInterestedCarsCount: Int = 0,
    formInterestedCarCards: List<BuyCarCardItemData> = emptyList(),
    modifier: Modifier = Modifier,
    onStartPriceChange: (String) -> Unit = {},
    onEndPriceChange: (String) -> Unit = {},
    onBuyTypeChange: (String) -> Unit = {},
    onCarTypeClick: () -> Unit = {},
    onCarBrandClick: () -> Unit = {},
    onCarAgeClick: () -> Unit = {},
    onStartAgeChange: (String) -> Unit = {},
    onEndAgeChange: (String) -> Unit = {},
    onStartLicenceDateClick: () -> Unit = {},
    onEndLicenceDateClick: () -> Unit = {},
    onOutColorsClick: () -> Unit = {},
    onInnerColorsClick: () -> Unit = {},
    onBuyPointsClick: () -> Unit = {},
    onBuyDateClick: () -> Unit = {},
    onInterestedCarsClick: () -> Unit = {},
    onInterestedCarClick: (Int) -> Unit = {},
    onDeleteInterestedCarClick: (Int) -> Unit = {},
    onDeleteCarBrand: (Int) -> Unit = {},
    onClearCarBrands: () -> Unit = {},
) {
    // The showHeader and showCardActions flags are fixed here, so callers cannot change them. The
    // ten click callbacks for car type, brand, age, licence dates, colours, buy points, buy date
    // and the interested-cars entry are wrapped in hideKeyboardThen. The price, buy-type and age
    // text callbacks, which fire while typing, are passed unwrapped so typing does not close the
    // keyboard. The index-taking callbacks also go through unchanged, and each receives the Int
    // that BuyCar supplies.
    BuyCar(
        editable = editable,
        onBlockedTap = onBlockedTap,
        showHeader = false,
        isCreate = isCreate,
        showCardActions = true,
        formBuyType = formBuyType,
        formStartPrice = formStartPrice,
        formEndPrice = formEndPrice,
        formCarTypes = formCarTypes,
        formCarBrands = formCarBrands,
        formCarAge = formCarAge,
        formStartAge = formStartAge,
        formEndAge = formEndAge,
        formStartLicenceDate = formStartLicenceDate,
        formEndLicenceDate = formEndLicenceDate,
        formOutColors = formOutColors,
        formInnerColors = formInnerColors,
        formBuyPoints = formBuyPoints,
        formBuyDate = formBuyDate,
        formInterestedCarsCount = formInterestedCarsCount,
        formInterestedCarCards = formInterestedCarCards,
        modifier = modifier,
        onStartPriceChange = onStartPriceChange,
        onEndPriceChange = onEndPriceChange,
        onBuyTypeChange = onBuyTypeChange,
        onCarTypeClick = { hideKeyboardThen(onCarTypeClick) },
        onCarBrandClick = { hideKeyboardThen(onCarBrandClick) },
        onCarAgeClick = { hideKeyboardThen(onCarAgeClick) },
        onStartAgeChange = onStartAgeChange,
        onEndAgeChange = onEndAgeChange,
        onStartLicenceDateClick = { hideKeyboardThen(onStartLicenceDateClick) },
        onEndLicenceDateClick = { hideKeyboardThen(onEndLicenceDateClick) },
        onOutColorsClick = { hideKeyboardThen(onOutColorsClick) },
        onInnerColorsClick = { hideKeyboardThen(onInnerColorsClick) },
        onBuyPointsClick = { hideKeyboardThen(onBuyPointsClick) },
        onBuyDateClick = { hideKeyboardThen(onBuyDateClick) },
        onInterestedCarsClick = { hideKeyboardThen(onInterestedCarsClick) },
        onInterestedCarClick = onInterestedCarClick,
        onDeleteInterestedCarClick = onDeleteInterestedCarClick,
        onDeleteCarBrand = onDeleteCarBrand,
        onClearCarBrands = onClearCarBrands,
    )
}

/**
 * Wraps a caller's handler so that Uni.hideKeyboard always runs first and the handler runs right
 * after it, both within the same call.
 */
private fun hideKeyboardThen(action: () -> Unit) {
    // This comes before the action, so any selector the action opens starts with the keyboard
    // already dismissed. If this call throws, the action is skipped.
    Uni.hideKeyboard()
    // The caller's handler is invoked synchronously, and its return value is ignored.
    action()
}
