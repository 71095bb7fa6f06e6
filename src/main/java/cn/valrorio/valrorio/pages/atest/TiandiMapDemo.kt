/*
 * Builds a Compose test screen that shows a Tianditu map centred on a fixed point and drives it
 * through one shared TiandiMapController. The same controller is handed to TiandiMap and to every
 * button, so button presses act on the map whose callbacks report back. Each map callback
 * overwrites one remembered status string, which the card under the map displays, so only the
 * latest event is shown. TiandiMapDemoCard and TiandiMapDemoButton are local layout helpers with a
 * fixed shape, size and padding.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapConfig
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.TiandiMapListenEvent
import cn.valrorio.common.components.TiandiMapOverOption
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService

// 测试页默认中心点。
private const val DemoLon = 111.668097
/**
 * Pairs with DemoLon above: TiandiMap takes them as listOf(lon, lat), and setCenter takes (lon,
 * lat). The location callback and the re-centre button both use this pair, so changing these
 * constants moves all three.
 */
private const val DemoLat = 40.825417

/**
 * 天地图测试页。
 * 页面包含 NavBar、天地图区域和一组原生控制按钮。
 */
@Composable
fun TiandiMapDemoPage(onBack: () -> Unit) {
    // remember keeps one controller across recompositions, so TiandiMap and the buttons below
    // always share the same instance.
    val mapController = remember { TiandiMapController() }
    // Read again on every recomposition and trimmed, so a key made only of spaces counts as empty.
    val apiKey = configService.getConfig().tiandituKey.trim()
    // remember picks the initial text once from the key check. Later recompositions do not reset
    // it; only the map callbacks overwrite it.
    val statusText = remember {
        mutableStateOf(if (apiKey.isEmpty()) "未配置天地图 Key" else "等待地图加载")
    }
    // Holds the map type last sent through setType, starting at 0. The second button in the first
    // row toggles it between 0 and 1.
    val mapType = remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        NavBar(
            "天地图",
            onBackClick = onBack
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // Zoom 16 is also passed to setCenter by onLocation and by the re-centre button, so
            // both restore the starting centre and zoom. For example, a drag ending at
            // 111.6680971, 40.8254169 is shown after %.6f formatting as 111.668097, 40.825417.
            TiandiMap(
                controller = mapController,
                mapKey = apiKey,
                lonlat = listOf(DemoLon, DemoLat),
                zoom = 16,
                showLocationIcon = true,
                modifier = Modifier.fillMaxSize(),
                onLocation = {
                    mapController.setCenter(DemoLon, DemoLat, 16)
                    Uni.showToast("回到测试中心点")
                },
                onLoaded = { config ->
                    statusText.value = "地图已加载：${config.lonlat[0]}, ${config.lonlat[1]}"
                },
                onEndDrag = { lng, lat ->
                    statusText.value = "拖拽结束：${String.format("%.6f", lng)}, ${String.format("%.6f", lat)}"
                },
                onZoomEnd = { _, _, zoom ->
                    statusText.value = "缩放级别：$zoom"
                },
                onListen = { event ->
                    statusText.value = "覆盖物事件：${event.type}"
                }
            )
        }

        TiandiMapDemoCard(
            colorResource(R.color.color_FFFFFF),
            colorResource(R.color.color_DCDCDC)
        ) {
            Text(
                text = statusText.value,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                TiandiMapDemoButton(
                    title = "回中心",
                    modifier = Modifier.weight(1f),
                    onClick = { mapController.setCenter(DemoLon, DemoLat, 16) }
                )
                // The title is derived from the current mapType, so it flips after each press. The
                // value is toggled before setType runs, so setType receives the new value: a press
                // from 0 stores 1 and sends 1.
                TiandiMapDemoButton(
                    title = if (mapType.intValue == 0) "卫星图" else "普通图",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        mapType.intValue = if (mapType.intValue == 0) 1 else 0
                        mapController.setType(mapType.intValue)
                    }
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Sends a one-element list: a circle with rad 300.0 at the demo centre. Stroke and
                // fill use the same colour, with opacities 0.8 and 0.18.
                TiandiMapDemoButton(
                    title = "画圆",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        mapController.setOvers(listOf(
                            TiandiMapOverOption(
                                type = "circle",
                                color = "#1677FF",
                                weight = 2,
                                opacity = 0.8,
                                fillColor = "#1677FF",
                                fillOpacity = 0.18,
                                rad = 300.0,
                                lon = DemoLon,
                                lat = DemoLat
                            )
                        ))
                    }
                )
                // Only clearOvers is called, so mapType and the current view stay as they are.
                TiandiMapDemoButton(
                    title = "清除",
                    modifier = Modifier.weight(1f),
                    onClick = { mapController.clearOvers("") }
                )
            }
        }
    }
}

/**
 * Wraps content in a card with a 12dp rounded shape. The outer padding has no bottom edge, so the
 * card sits flush at its bottom. The shadow is applied before background and border so that all
 * three follow the same shape, and the last 15dp padding lies inside the border.
 */
@Composable
private fun TiandiMapDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        content()
    }
}

/**
 * Button 42dp high, drawn in a fixed blue with white text. The height is appended to the caller's
 * modifier, so a Row weight passed in still applies. The inner Box fills the button's content area
 * and centres the title.
 */
@Composable
private fun TiandiMapDemoButton(
    title: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(Color(0xFF1677FF))
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}
