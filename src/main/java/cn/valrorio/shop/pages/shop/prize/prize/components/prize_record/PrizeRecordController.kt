package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record

/**
 * 礼品记录控制器
 *
 * 提供：
 * - 刷新礼品记录数据
 */
class PrizeRecordController {
    /**
     * 刷新礼品记录数据
     */
    var getData: () -> Unit = {}
}
