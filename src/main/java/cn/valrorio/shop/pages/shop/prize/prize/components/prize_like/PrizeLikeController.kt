/*
 * Mutable callback slots for loading, submitting, sharing and previewing, each a no-op until
 * assigned.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

class PrizeLikeController {
    var getData: () -> Unit = {}
    var handleSubmit: (afterConfirm: (() -> Unit)?) -> Unit = {}
    var handleShare: () -> Unit = {}
    var preview: () -> Unit = {}
}
