/*
 * Gives each screen an instance-level view of poster state kept in the companion, plus three
 * replaceable callbacks. Each cached property only reads or writes its companion field, so the
 * values stay set after any controller instance is gone. The callbacks default to no-op lambdas; a
 * screen assigns them, and ControllerResetEffect sets them back to no-ops on disposal.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.ShopPosterItem

class ShareShopPosterController {
    // Cached values live in the companion and are shared by all controller instances.
    companion object {
        var initialized: Boolean = false
        var categories: List<ShareShopPosterViewCategory> = emptyList()
        var typeIndex: Int = 0
        var selectedIndex: Int = 0
        var pendingCustomPoster: ShopPosterItem? = null
        var storeId: Long = 0L
        var introduce: String = ""
    }

    var cachedInitialized: Boolean
        get() = initialized
        set(value) {
            initialized = value
        }

    var cachedCategories: List<ShareShopPosterViewCategory>
        get() = categories
        set(value) {
            categories = value
        }

    var cachedTypeIndex: Int
        get() = typeIndex
        set(value) {
            typeIndex = value
        }

    var cachedSelectedIndex: Int
        get() = selectedIndex
        set(value) {
            selectedIndex = value
        }

    var cachedPendingCustomPoster: ShopPosterItem?
        get() = pendingCustomPoster
        set(value) {
            pendingCustomPoster = value
        }

    var cachedStoreId: Long
        get() = storeId
        set(value) {
            storeId = value
        }

    var cachedIntroduce: String
        get() = introduce
        set(value) {
            introduce = value
        }

    /**
     * Callers may invoke these at any time; before a screen assigns them, or after a reset, they
     * do nothing.
     */
    var reload: () -> Unit = {}
    var refreshFromState: () -> Unit = {}
    var toShare: (Int) -> Unit = {}
}
