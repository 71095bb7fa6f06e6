/*
 * Forwards run to state.shareWechat with argument 1; PrizeDirectShareWechatFirst passes 0 instead.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

internal class PrizeDirectShareWechatSecond(
    private val state: PrizeDirectState,
) {
    suspend fun run() {
        state.shareWechat(1)
    }
}
