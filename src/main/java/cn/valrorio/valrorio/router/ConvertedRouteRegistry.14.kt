package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.ShopShareCarPostersChangtuChangtu2Page
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.ShopShareCarPostersChangtuChangtu3Page
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.ShopShareCarPostersChangtuChangtu4Page
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.ShopShareCarPostersChangtuChangtu5Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu1Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu2Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu3Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu4Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu5Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu6Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu7Page
import cn.valrorio.shop.pages.shop.share.car.posters.duantu.ShopShareCarPostersDuantuDuantu8Page
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.ShopShareCarPostersJiantuJiantu1Page
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.ShopShareCarPostersJiantuJiantu2Page
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.ShopShareCarPostersJiantuJiantu3Page
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.ShopShareCarPostersJiantuJiantu4Page
import cn.valrorio.shop.pages.shop.share.car.posters.jiantu.ShopShareCarPostersJiantuJiantu5Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou1Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou2Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou3Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou4Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou5Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou6Page
import cn.valrorio.shop.pages.shop.share.car.posters.yishou.ShopShareCarPostersYishouYishou7Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai10Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai11Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai12Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai1Page

/**
 * Route names are split across several renderChunk functions. Each one tests a fixed set of names
 * and reports whether it composed a page. A name that appears in more than one chunk resolves to
 * whichever chunk the caller tries first.
 */
object ConvertedRouteRegistry {
    // Renders the share car poster page for the given route; returns whether the route was handled.
    @Composable
    private fun renderChunk6(normalizedName: String, entry: RouteEntry, actions: RouteActions): Boolean {
        // Matching is exact and case-sensitive, so the caller must normalize the name before
        // passing it in. A key with a leading slash, a query string or different casing finds no
        // branch and gets false.
        when (normalizedName) {
            "pages/shop/share/car/posters/duantu/duantu_7" -> {
                // Every branch passes the same three arguments. onOpenRoute is wrapped in a
                // lambda, so actions.onOpenRoute is read when the page calls it, not when the
                // branch composes. params goes to the page exactly as stored on the entry.
                ShopShareCarPostersDuantuDuantu7Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                // Returning right after composing means at most one page is emitted per call. It
                // also signals to the caller that the route was handled.
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_8" -> {
                ShopShareCarPostersDuantuDuantu8Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_1" -> {
                ShopShareCarPostersJiantuJiantu1Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_2" -> {
                ShopShareCarPostersJiantuJiantu2Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_3" -> {
                ShopShareCarPostersJiantuJiantu3Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_4" -> {
                ShopShareCarPostersJiantuJiantu4Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_5" -> {
                ShopShareCarPostersJiantuJiantu5Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_1" -> {
                // "zhanpai_1" and "zhanpai_10" are separate branches with no prefix matching.
                // "zhanpai_1" does not catch "zhanpai_10", "zhanpai_11" or "zhanpai_12".
                ShopShareCarPostersZhanpaiZhanpai1Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_10" -> {
                // The zhanpai routes in this chunk are 1, 10, 11 and 12 only. Any other zhanpai
                // number returns false from this function.
                ShopShareCarPostersZhanpaiZhanpai10Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_11" -> {
                ShopShareCarPostersZhanpaiZhanpai11Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_12" -> {
                ShopShareCarPostersZhanpaiZhanpai12Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_1" -> {
                ShopShareCarPostersYishouYishou1Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_2" -> {
                ShopShareCarPostersYishouYishou2Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_3" -> {
                ShopShareCarPostersYishouYishou3Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_4" -> {
                ShopShareCarPostersYishouYishou4Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_5" -> {
                ShopShareCarPostersYishouYishou5Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_6" -> {
                ShopShareCarPostersYishouYishou6Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_7" -> {
                ShopShareCarPostersYishouYishou7Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_1" -> {
                ShopShareCarPostersDuantuDuantu1Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_2" -> {
                ShopShareCarPostersDuantuDuantu2Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_3" -> {
                ShopShareCarPostersDuantuDuantu3Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_4" -> {
                ShopShareCarPostersDuantuDuantu4Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_5" -> {
                ShopShareCarPostersDuantuDuantu5Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_6" -> {
                ShopShareCarPostersDuantuDuantu6Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_2" -> {
                ShopShareCarPostersChangtuChangtu2Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_3" -> {
                ShopShareCarPostersChangtuChangtu3Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_4" -> {
                ShopShareCarPostersChangtuChangtu4Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_5" -> {
                ShopShareCarPostersChangtuChangtu5Page(
                    params = entry.params,
                    onOpenRoute = { actions.onOpenRoute.invoke() },
                    onOpenRouteWithParams = { route, params -> actions.onOpenRouteWithParams(route, params) }
                )
                return true
            }
        }
        // False means no route in this chunk matched and nothing was composed. The caller can then
        // try another chunk or a fallback. Returning true here would hide routes handled
        // elsewhere.
        return false
    }
}
