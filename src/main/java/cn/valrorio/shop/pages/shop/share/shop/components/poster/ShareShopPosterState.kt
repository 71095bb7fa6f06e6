package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.models.Shop

//用于管理海报状态的类
class ShareShopPosterState {
    //是否已经初始化过
    var initialized by mutableStateOf(false)
    //当前海报对应的门店对象
    var currentShop by mutableStateOf<Shop?>(null)
    //当前海报对应的介绍文本
    var introduce by mutableStateOf("")
    //当前介绍选择项索引
    var introduceIndex by mutableIntStateOf(0)
    //模糊选项索引
    var fuzzyIndex by mutableIntStateOf(0)
    //当前海报类型索引
    var typeIndex by mutableIntStateOf(0)
    //当前选中索引
    var selectedIndex by mutableIntStateOf(0)
    //二维码内容
    var qr by mutableStateOf("")
    //海报视图分组集合
    var categories by mutableStateOf<List<ShareShopPosterViewCategory>>(emptyList())
    //刷新键
    var refreshKey by mutableIntStateOf(0)
    //加载状态
    var loading by mutableStateOf(false)
    //分享进行中状态
    var sharing by mutableStateOf(false)
    //当前批次渲染的海报数量
    var posterBatchRenderCount by mutableIntStateOf(0)
}
