/*
 * Holds four replaceable callbacks, each a no-op until some code assigns a real handler.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

class PrizeDirectController() {
    var getData: () -> Unit = {}
    var handleSubmit: (onSuccess: (() -> Unit)?) -> Unit = {}
    var handleShare: () -> Unit = {}
    var preview: () -> Unit = {}
}
