package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.core.utils.Logger

private const val MODIFY_PRICE_TIMEOUT_MS = 15000L
private const val SETTING_ROW_HEIGHT = 50
private val settingLogger = Logger("ShopCarSetting")

// Setting page entry point: builds the page parameters from the route map and forwards them to Setting.
@Composable
fun ShopCarDetailsComponentsSettingPage(
    map: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on map, so the route map is converted again only when a different map arrives, not on
    // every recomposition of this page.
    val params = remember(map) { map.toSettingPageParams() }
    Setting(
        isRoot = params.isRoot,
        bill = params.bill,
        car = params.car,
        shop = params.shop,
        onBack = onBack,
        onNavigate = onNavigate,
        modifier = Modifier.customKeyboardPan()
    )
}
