package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 处理点击，包含 200ms 防抖与导航标志管理
 */
private fun handleClick(
    onClick: (() -> Unit)?,
    scope: CoroutineScope,
    flag: MutableState<Boolean>
) {
    // Taps while the flag is set are dropped, not queued, so onClick runs at most once per 200 ms
    // window.
    if (flag.value) return
    // The flag is set before onClick runs, so a click fired from inside onClick is also ignored. A
    // null onClick still arms the lock.
    flag.value = true
    onClick?.invoke()
    scope.launch {
        // The flag clears only when this delay finishes in the given scope.
        delay(200)
        flag.value = false
    }
}

@Composable
private fun CarImageBox(
    car: ShopCar,
    currentTabTitle: String
) {
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
            .width(125.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 93.75 = 125 × 3/4, a 4:3 frame. TopStart pins the badge drawn after the inner box to the
        // image's top-left corner.
        Box(modifier = Modifier.size(width = 125.dp, height = 93.75.dp), contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.size(width = 125.dp, height = 93.75.dp), contentAlignment = Alignment.Center) {
                ImageThumb(
                    model = imageModel(car),
                    width = 125.dp,
                    height = 93.75.dp,
                    cornerRadius = 5.dp,
                    contentScale = ContentScale.Crop
                )
                // This is drawn after the thumbnail, so the play icon sits centred on top of it.
                if (hasVideo(car)){
                    Image(
                        painter = painterResource(R.drawable.audio_play),
                        contentDescription = null,
                        modifier = Modifier
                            .size(30.dp)
                    )
                }
            }


            // 角标：
            // - 新车角标：仅库存 Tab 且单据类型为新车时显示
            // - 新增角标：仅在“库存”Tab下显示（非新车时显示“新增”）
            // - 已售角标：仅已售 Tab 显示；若定金字段为真则不显示（否则显示）
            when {
                // The first matching branch wins, so at most one badge shows. The 新车 badge takes
                // precedence over 新增.
                currentTabTitle == "库存" && car.billType == "新车" -> {
                    Image(
                        painter = painterResource(R.drawable.new_car),
                        contentDescription = null,
                        modifier = Modifier.size(33.dp)
                    )
                }
                currentTabTitle == "库存" && car.isNew() && car.billType != "新车" -> {
                    Image(
                        painter = painterResource(R.drawable.new_add),
                        contentDescription = null,
                        modifier = Modifier.size(35.dp)
                    )
                }
                currentTabTitle == "已售" && !car.isEarnestMoney() -> {
                    Image(
                        painter = painterResource(R.drawable.store_sold),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp)
                    )
                }
            }
        }
    }
}
