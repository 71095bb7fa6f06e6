/*
 * Keeps the share page's shop, introduce text, title, fuzzy index, car list, car query parameters
 * and last shop id in companion-object fields, so every instance reads and writes one shared copy.
 * The cached-prefixed properties forward to those fields, and reload and toShare are callback
 * slots for the owner to fill.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarQueryParams

/**
 * 商家分享控制器。
 *
 * 在伴生对象中维护静态缓存变量（[cachedInitialized]、[cachedCurrentShop] 等），
 * 所有实例共享同一份数据。
 */
class ShareShopMutiController {
    /**
     * Companion fields outlive any instance, so values written through one controller are still
     * there for the next one.
     */
    companion object {
        var initialized: Boolean = false
        var currentShop: Shop? = null
        var introduce: String = ""
        var fuzzyIndex: Int = 0
        var shopTitle: String = ""
        var carList: List<ShopCar> = listOf()
        var carsParams: ShopCarQueryParams = ShopCarQueryParams()
        var lastShopId: Long = 0
    }

    /**
     * Both callbacks default to no-ops, so invoking them before they are assigned does nothing.
     */
    var reload: () -> Unit = {}
    var toShare: (Int) -> Unit = {}

    /**
     * Holds no storage of its own: like every cached property here, get and set go straight to the
     * matching companion field.
     */
    var cachedInitialized: Boolean
        get() = Companion.initialized
        set(value) { Companion.initialized = value }
    var cachedCurrentShop: Shop?
        get() = Companion.currentShop
        set(value) { Companion.currentShop = value }
    var cachedIntroduce: String
        get() = Companion.introduce
        set(value) { Companion.introduce = value }
    var cachedFuzzyIndex: Int
        get() = Companion.fuzzyIndex
        set(value) { Companion.fuzzyIndex = value }
    var cachedShopTitle: String
        get() = Companion.shopTitle
        set(value) { Companion.shopTitle = value }
    var cachedCarList: List<ShopCar>
        get() = Companion.carList
        set(value) { Companion.carList = value }
    var cachedCarsParams: ShopCarQueryParams
        get() = Companion.carsParams
        set(value) { Companion.carsParams = value }
    var cachedLastShopId: Long
        get() = Companion.lastShopId
        set(value) { Companion.lastShopId = value }
}
