package cn.valrorio.common.components

/**
 * 键盘控制器类，提供打开和关闭自定义键盘的回调函数。
 */
class KeyboardCustomController {
    /**
     * 打开自定义键盘的回调函数。
     * @param options 键盘的配置选项。
     */
    var open: (options: KeyboardCustomOptions) -> Unit = {}
    
    /**
     * 关闭自定义键盘的回调函数。
     */
    var close: () -> Unit = {}
}
