/*
 * Holds the screen's state; properties backed by Compose state trigger recomposition when they are
 * assigned, while paramsVersion and pendingRefresh are plain fields whose changes redraw nothing.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.Shop
import cn.valrorio.shop.services.ShopCarQueryParams

internal class ScoreCarsState {
    // 页面初始化标记
    var initialized by mutableStateOf(false)
    // 当前门店信息
    var shop: Shop? by mutableStateOf(null)
    // 当前页面展示车辆列表
    var cars by mutableStateOf<List<ScoreCarItem>>(emptyList())
    // 车辆列表加载标记
    var loading by mutableStateOf(false)
    // 下一页加载标记
    var loadingMore by mutableStateOf(false)
    // 是否为最后一页
    var lastPage by mutableStateOf(true)
    // 当前页码
    var pageIndex by mutableIntStateOf(1)
    // 查询条件版本号
    var paramsVersion = 0
    // 待刷新标记
    var pendingRefresh = false
    // 搜索关键字
    var searchText by mutableStateOf("")
    // 车辆列表查询条件
    var params by mutableStateOf(ShopCarQueryParams())
    // 打分配置条件
    var condition by mutableStateOf(ScoreCondition())
    // 已选项列表
    var selectedList by mutableStateOf<List<ScoreSelectedItem>>(emptyList())
}
