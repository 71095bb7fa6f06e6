package cn.valrorio.common.components

/**
 * 外部控制 SelectSingle 的控制器
 */
class SelectSingleController {
    /**
     * 打开选择框
     */
    var open: (SelectSingleOpenParams) -> Unit = { _ -> }

    /**
     * 关闭选择框
     */
    var close: () -> Unit = {}
}
