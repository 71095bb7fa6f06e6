package cn.valrorio.shop.pages.shop.car.sort

/**
 * Load modes for the car list. Random sort uses Reload after it succeeds.
 */
enum class SortLoadType {
    Reload,
    Refresh,
    LoadMore
}
