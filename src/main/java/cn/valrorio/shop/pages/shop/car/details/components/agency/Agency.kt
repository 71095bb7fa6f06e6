package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R

/**
 * 代理页面：由参数 Map 构建页面参数，并在背景色容器中展示代理内容。
 */
@Composable
fun ShopCarDetailsComponentsAgencyPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the map is converted again only when a different params map arrives, not
    // on every recomposition.
    val pageParams = remember(params) { params.toAgencyPageParams() }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content spans only the width and sits at the top, so any space below it shows the
        // container's background color.
        Agency(
            bill = pageParams.bill,
            car = pageParams.car,
            shop = pageParams.shop,
            isMarket = pageParams.isMarket,
            onNavigate = onNavigate,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
