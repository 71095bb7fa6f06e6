package cn.valrorio.common.components

/**
 * VIN 输入面板的 host 控制句柄。
 *
 * [open] 以给定 VIN 打开面板，[close] 关闭面板；默认均为空操作。
 */
class VinController {
  /**
   * Replaced by the host; calls made before that do nothing.
   */
  var open: (vin: String) -> Unit = {}
  var close: () -> Unit = {}
}
