/*
 * Holds callbacks that the like-activity view assigns. Each one does nothing until it is set.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

class LikeActivityController {

    var getData: () -> Unit = {}
    var handleSubmit: (((() -> Unit)?) -> Unit) = {}
    var handleShare: () -> Unit = {}
    var preview: () -> Unit = {}
}
