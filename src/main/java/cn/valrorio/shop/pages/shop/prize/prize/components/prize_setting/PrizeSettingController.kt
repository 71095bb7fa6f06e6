/*
 * Holds a swappable data-loading callback that does nothing until something assigns it.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

class PrizeSettingController {

    /// 加载数据
    var getData: () -> Unit = {}
}
