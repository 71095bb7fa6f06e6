package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.shop.components.cars.ShareShopCarsComponent
import cn.valrorio.shop.services.ShopCarQueryParams

// Shop share content screen: the shop header row with image and title field, the action buttons, and the cars list.
@Composable
private fun ShareShopMutiContent(
    state: ShareShopMutiState,
    storeId: Long,
    carsStatus: String,
    modifier: Modifier,
    onShopTitleChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
    onCarsChange: (List<ShopCar>) -> Unit,
    onCarsParamsChange: (ShopCarQueryParams) -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    val scroll = rememberScrollState()
    Column(
        modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(bottom = 0.dp)) {
            // Clip comes after the outer padding and before the background, so only the inner grey
            // area gets rounded corners.
            Row(
                modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp)
                    .fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to the placeholder drawable when there is no current shop or its
                // portrait is null or blank.
                ImageThumb(
                    path = state.currentShop?.storePortrait?.takeIf { it.isNotBlank() } ?: R.drawable.empty,
                    modifier = Modifier.padding(start = 10.dp),
                    width = 35.dp, height = 35.dp,
                    radius = 4.dp, scale = ContentScale.Crop, background = colorResource(R.color.color_FFFFFF),
                )
                // weight(1f) lets the title field take the width left beside the image.
                MutiTextField(
                    state.shopTitle, onShopTitleChange, "店铺标题...", 14f, R.color.color_000000,
                    modifier = Modifier.weight(1f).height(45.dp).padding(start = 10.dp, end = 12.dp),
                )
            }
            // Padding is applied after the scroll modifier, so the start inset scrolls with the
            // buttons.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(scroll).padding(start = 10.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Tap and long-press pass the same id, so both act on the same template slot.
                MutiActionGroup("自定义标题1", subtitle = "长按可自定义模板", size = displayService.getFontSize(82f).dp, onClick = { onSetIntroduce(1048) }, onLongClick = { onModifyIntroduce(1048) })
                MutiActionGroup("自定义标题2", subtitle = "长按可自定义模板", size = displayService.getFontSize(82f).dp, onClick = { onSetIntroduce(1068) }, onLongClick = { onModifyIntroduce(1068) }, modifier = Modifier.padding(start = 5.dp))
                // The price action is hidden for market shops; the remaining buttons keep their
                // spacing.
                if (!isMarketShop(state.currentShop)) MutiActionGroup("点击切换标价", onClick = onPrice, modifier = Modifier.padding(start = 5.dp))
                MutiActionGroup("预览分享", onClick = onShop, modifier = Modifier.padding(start = 5.dp, end = 15.dp))
            }
        }
        // Changing carsReloadKey, storeId or carsStatus discards and recreates this subtree, so
        // any state remembered inside the cars component starts over instead of carrying across
        // shops or statuses.
        key(state.carsReloadKey, storeId, carsStatus) {
            // weight(1f) gives the cars list all the height left under the header section; without
            // it the list would not be bounded by the screen.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                ShareShopCarsComponent(
                    type = state.fuzzyIndex,
                    storeID = storeId,
                    status = carsStatus,
                    route = "share-shop-muti",
                    params = state.carsParams,
                    list = state.carList,
                    onParamsChange = onCarsParamsChange,
                    onListChange = onCarsChange,
                    onNavigate = onNavigate,
                )
            }
        }
    }
}
