package cn.valrorio.common.components

/**
 * 用于操作天地图的组件
 */
class TiandiMapController {
    /** 设置地图构造选项 */
    var setOption: (TiandiMapSetOption) -> Unit = {}

    /** 定位地图中心点 */
    var setCenter: (Double, Double, Int?) -> Unit = { _, _, _ -> }

    /** 设置地图类型 */
    var setType: (Int) -> Unit = {}

    /** 设置标记点 */
    var setMarkers: (List<TiandiMapMarkerOption>) -> Unit = {}

    /** 添加覆盖物 */
    var addOvers: (List<TiandiMapOverOption>) -> Unit = {}

    /** 刷新覆盖物 */
    var setOvers: (List<TiandiMapOverOption>) -> Unit = {}

    /** 删除指定覆盖物 */
    var removeOvers: (String, Any) -> Unit = { _, _ -> }

    /** 删除同名覆盖物 */
    var clearOvers: (String) -> Unit = {}

    /** 地图缩放 */
    var setZoom: (Int) -> Unit = {}

    /** 地图可拖动/跳转控制 */
    var setEnable: (TiandiMapEnableOption) -> Unit = {}

    /** 容器尺寸发生变化时, 重设地图容器大小 */
    var resize: () -> Unit = {}

    /** 清除地图 */
    var dispose: () -> Unit = {}
}
