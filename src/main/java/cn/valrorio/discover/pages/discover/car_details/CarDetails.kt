package cn.valrorio.discover.pages.discover.car_details

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.car.car_details.BookCarCarDetailsCarDetailsPage

/**
 * 车型详情（car_details）：VIN 查询、行驶证识别和车型筛选打开它。它和账本的车型详情是同一页（这个文件夹里的零件是那一页零件的
 * 第二份，留在构建外），所以这里显示那一页，参数 vin、car 相同。
 */
@Composable
fun DiscoverCarDetailsCarDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = BookCarCarDetailsCarDetailsPage(params, onBack, onNavigate)
