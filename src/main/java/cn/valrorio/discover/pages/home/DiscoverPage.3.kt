package cn.valrorio.discover.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.valrorio.discover.R
import cn.valrorio.discover.services.NewCarData
import cn.valrorio.discover.services.citywideService
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.CoroutineScope

// 进入全国批发前先清空批发页的新车数据
internal fun openWholesale(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // Wholesale stores its new-car data in two places: the service and pageState.newCar2. Both are
    // reset before navigating, so the page opens without the previous new-car data.
    wholesaleService.clearNewCar()
    // Wholesale resets newCar2. Citywide resets newCar. Do not swap these two fields.
    pageState.newCar2 = NewCarData()
    navigateWithTransition(
        lastClickTime,
        pageState,
        scrollState,
        debounceMs,
        selectedTitle,
        scope,
        onNavigate,
        "全国批发",
        "pages/discover/wholesale/wholesale/wholesale"
    )
}

// 进入同行内网前先清空同城页的新车数据
internal fun openCitywide(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // Citywide clears its own service and pageState.newCar. The wholesale data is left untouched.
    citywideService.clearNewCar()
    pageState.newCar = NewCarData()
    navigateWithTransition(
        lastClickTime,
        pageState,
        scrollState,
        debounceMs,
        selectedTitle,
        scope,
        onNavigate,
        "同行内网",
        "pages/discover/citywide/citywide/citywide"
    )
}

/**
 * Unlike the other entries, this one passes from = "discover" so the market page receives where it
 * was opened from.
 */
internal fun openMarket(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // The title "同行求购" is passed to navigateWithTransition here. No cell in this file compares
    // selectedTitle against it.
    navigateWithTransition(
        lastClickTime,
        pageState,
        scrollState,
        debounceMs,
        selectedTitle,
        scope,
        onNavigate,
        "同行求购",
        "pages/discover/market/market/market",
        mapOf("from" to "discover")
    )
}

@Composable
internal fun ColumnScope.buyAndQimoyiCells(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // This cell is always marked hot with fixed text. It does not read pageState.config.
    DiscoverCell(
        resId = R.drawable.buy_icon,
        text = "漆膜仪",
        isSelected = selectedTitle.value == "漆膜仪",
        isHot = true,
        hotText = "正品直购",
        width = 130.dp,
        hotPaddingHorizontal = 4.dp,
        subTitleResId = R.drawable.qimoyi,
        subTitleWidth = 30.dp,
        subTitleHeight = 30.dp,
        iconWidth = 30.dp,
        iconHeight = 30.dp,
        iconMarginTop = 5.dp,
        subTitle = "云途&晨光官方合作",
        onClick = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "漆膜仪",
                "pages/discover/qimoyi/qimoyi/qimoyi"
            )
        }
    )
}

@Composable
internal fun ColumnScope.shopCell(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // onShopClick picks the route and params. The callback only adds the shared transition and
    // debounce handling.
    DiscoverCell(
        resId = R.drawable.menu_shop,
        text = "礼品商城",
        isSelected = selectedTitle.value == "礼品商城",
        isHot = hasHot(pageState.config, "礼品商城"),
        subTitle = "售前售后客户礼品",
        onClick = {
            onShopClick(
                pageState
            ) { route, params ->
                navigateWithTransition(
                    lastClickTime,
                    pageState,
                    scrollState,
                    debounceMs,
                    selectedTitle,
                    scope,
                    onNavigate,
                    "礼品商城",
                    route,
                    params
                )
            }
        }
    )
}

@Composable
internal fun ColumnScope.calculatorCells(
    pageState: DiscoverPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickTime: MutableLongState,
    scrollState: ScrollState,
    debounceMs: Long,
    selectedTitle: MutableState<String>
) {
    // All three calculators share one route. calculatorRouteParams picks the calculator: 0 for
    // loan, 1 for insurance, 2 for the plain one.
    DiscoverCell(
        resId = R.drawable.loan_calc,
        text = "车贷计算器",
        isSelected = selectedTitle.value == "车贷计算器",
        isHot = hasHot(pageState.config, "车贷"),
        onClick = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "车贷计算器",
                "pages/discover/calculator/calculator",
                calculatorRouteParams(0)
            )
        }
    )

    // Separator between cells.
    SectionLine()

    DiscoverCell(
        resId = R.drawable.car_insurance,
        text = "车险计算器",
        isSelected = selectedTitle.value == "车险计算器",
        isHot = hasHot(pageState.config, "车险"),
        onClick = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "车险计算器",
                "pages/discover/calculator/calculator",
                calculatorRouteParams(1)
            )
        }
    )

    SectionLine()

    DiscoverCell(
        resId = R.drawable.calculator,
        text = "普通计算器",
        isSelected = selectedTitle.value == "普通计算器",
        isHot = hasHot(pageState.config, "普通计算器"),
        onClick = {
            navigateWithTransition(
                lastClickTime,
                pageState,
                scrollState,
                debounceMs,
                selectedTitle,
                scope,
                onNavigate,
                "普通计算器",
                "pages/discover/calculator/calculator",
                calculatorRouteParams(2)
            )
        }
    )
}
