/*
 * Forwards run to state.shareWechat with argument 0; PrizeDirectShareWechatSecond passes 1
 * instead.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

internal class PrizeDirectShareWechatFirst(
    private val state: PrizeDirectState,
) {
    suspend fun run() {
        state.shareWechat(0)
    }
}
