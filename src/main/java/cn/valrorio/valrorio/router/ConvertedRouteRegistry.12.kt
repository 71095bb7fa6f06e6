package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.shop.pages.shop.car.sort.ShopCarSortPage
import cn.valrorio.shop.pages.shop.car.sort.item.ShopCarSortItemPage
import cn.valrorio.shop.pages.shop.car.stages.ShopCarStagesPage
import cn.valrorio.shop.pages.shop.manage.address.address.ShopManageAddressPage
import cn.valrorio.shop.pages.shop.manage.address.address_list.ShopManageAddressAddressListPage
import cn.valrorio.shop.pages.shop.manage.corp_license.ShopManageCorpLicensePage
import cn.valrorio.shop.pages.shop.manage.manage.ShopManageShopManagePage
import cn.valrorio.shop.pages.shop.manage.markets.code.ShopManageMarketsCodePage
import cn.valrorio.shop.pages.shop.manage.markets.info.ShopManageMarketsInfoPage
import cn.valrorio.shop.pages.shop.manage.markets.invite.ShopManageMarketsInvitePage
import cn.valrorio.shop.pages.shop.manage.markets.markets.ShopManageMarketsPage
import cn.valrorio.shop.pages.shop.manage.number.ShopManageNumberPage
import cn.valrorio.shop.pages.shop.popularize.article.article.ShopPopularizeArticlePage
import cn.valrorio.shop.pages.shop.popularize.article.create.ShopPopularizeArticleCreatePage
import cn.valrorio.shop.pages.shop.popularize.article.details.ShopPopularizeArticleDetailsPage
import cn.valrorio.shop.pages.shop.popularize.statistics.cars.ShopPopularizeStatisticsCarsPage
import cn.valrorio.shop.pages.shop.prize.prize.components.like_activity.ShopPrizeComponentsLikeActivityPage
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct.ShopPrizeComponentsPrizeDirectPage
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_like.ShopPrizeComponentsPrizeLikePage
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.ShopPrizeComponentsPrizeRecordPage
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.ShopPrizeComponentsPrizeRecordComponentsItemPage
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting.ShopPrizeComponentsPrizeSettingPage
import cn.valrorio.shop.pages.shop.prize.sms_log.components.ShopPrizeSmsLogComponentsItemPage
import cn.valrorio.shop.pages.shop.share.car.ShopShareCarPage
import cn.valrorio.shop.pages.shop.share.car.components.ShopShareCarComponentsLinkPage
import cn.valrorio.shop.pages.shop.share.car.components.ShopShareCarComponentsPdfPage
import cn.valrorio.shop.pages.shop.share.car.components.ShopShareCarComponentsPosterPage
import cn.valrorio.shop.pages.shop.share.car.components.ShopShareCarComponentsPricetagCustomPage
import cn.valrorio.shop.pages.shop.share.car.components.ShopShareCarComponentsPricetagPage
import cn.valrorio.shop.pages.shop.share.car.components.ShopShareCarComponentsVideoPage
import cn.valrorio.shop.pages.shop.share.car.posters.changtu.ShopShareCarPostersChangtuChangtu1Page

/**
 * Each route name maps to exactly one page. Adding a page means adding a branch to renderChunk5
 * that composes the page and then yields true.
 */
class ConvertedRouteRegistry {

    // Shows the page registered for the normalized route name; returns false when no page matches.
    @Composable
    private fun renderChunk5(routeName: String, entry: RouteEntry, actions: RouteActions): Boolean =
        when (routeName) {
            "pages/shop/car/sort/item/item" -> {
                // The page gets entry.params as it stands, with no filtering or defaults added
                // here, so each page must handle a missing key itself. Both callbacks only forward
                // to their paired helpers, which receive actions plus the target and params given
                // by the page.
                ShopCarSortItemPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda860Lambda859(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda862Lambda861(actions, target, params)
                    },
                )
                // The true must come after the page call, so it is the last value of the branch. A
                // caller reading true may assume something was composed for this route.
                true
            }

            "pages/shop/car/sort/sort" -> {
                // Route keys must equal the incoming name character for character. Matching uses
                // exact string equality: no trimming, no case folding, and no tolerance for a
                // leading or trailing slash. "pages/shop/car/sort/sort" and
                // "pages/shop/car/sort/item/item" are separate keys, so neither can stand in for
                // the other.
                ShopCarSortPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda864Lambda863(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda866Lambda865(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/car/stages/stages" -> {
                // Most keys repeat their last directory as the final segment, as in
                // "stages/stages". Write a new key in the same shape as the incoming name, or the
                // branch will never match.
                ShopCarStagesPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda868Lambda867(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda870Lambda869(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/address/address_list/address_list" -> {
                // "address_list/address_list" is listed before "address/address/address", but
                // order does not affect the result. A when on strings takes the first equal
                // constant, and no two keys here are equal.
                ShopManageAddressAddressListPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda872Lambda871(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda874Lambda873(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/address/address/address" -> {
                // The path really has "address" three times. Shortening it to "address/address"
                // would stop the match and make this function return false.
                ShopManageAddressPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda876Lambda875(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda878Lambda877(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/corp_license/corp_license" -> {
                ShopManageCorpLicensePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda880Lambda879(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda882Lambda881(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/manage/shop_manage" -> {
                // The last segment is "shop_manage", not a repeat of "manage". The key follows the
                // incoming name, not the folder name.
                ShopManageShopManagePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda884Lambda883(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda886Lambda885(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/code/code" -> {
                ShopManageMarketsCodePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda888Lambda887(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda890Lambda889(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/info/info" -> {
                ShopManageMarketsInfoPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda892Lambda891(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda894Lambda893(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/invite/invite" -> {
                ShopManageMarketsInvitePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda896Lambda895(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda898Lambda897(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/markets/markets" -> {
                ShopManageMarketsPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda900Lambda899(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda902Lambda901(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/number/number" -> {
                ShopManageNumberPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda904Lambda903(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda906Lambda905(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/popularize/article/article/article" -> {
                // Each branch calls its own pair of renderChunk5Lambda helpers. Copying a branch
                // without changing those names would route back and navigate events through
                // another page's helpers.
                ShopPopularizeArticlePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda908Lambda907(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda910Lambda909(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/popularize/article/create/create" -> {
                // This branch uses helpers 915 to 918, and the details branch below uses 911 to
                // 914. The numbers do not follow the branch order, so match helpers by the page
                // they serve, not by their position.
                ShopPopularizeArticleCreatePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda916Lambda915(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda918Lambda917(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/popularize/article/details/details" -> {
                ShopPopularizeArticleDetailsPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda912Lambda911(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda914Lambda913(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/popularize/statistics/cars/cars" -> {
                ShopPopularizeStatisticsCarsPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda920Lambda919(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda922Lambda921(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/like_activity/like_activity" -> {
                ShopPrizeComponentsLikeActivityPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda924Lambda923(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda926Lambda925(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_direct/prize_direct" -> {
                ShopPrizeComponentsPrizeDirectPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda928Lambda927(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda930Lambda929(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_like/prize_like" -> {
                ShopPrizeComponentsPrizeLikePage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda932Lambda931(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda934Lambda933(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_record/components/item" -> {
                // Not every key repeats its folder. This one ends in "components/item", and the
                // sms_log route below also ends in "components/item". They differ only in the
                // earlier segments, so the whole path is needed to tell them apart.
                ShopPrizeComponentsPrizeRecordComponentsItemPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda936Lambda935(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda938Lambda937(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_record/prize_record" -> {
                // The "prize_record/components/item" branch above shares a prefix with this one.
                // Since equality is exact, neither key shadows the other.
                ShopPrizeComponentsPrizeRecordPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda940Lambda939(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda942Lambda941(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_setting/prize_setting" -> {
                ShopPrizeComponentsPrizeSettingPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda944Lambda943(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda946Lambda945(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/sms_log/components/item" -> {
                // This sits under "sms_log", not under "prize/prize". Its key is unrelated to the
                // prize_record item page, although both end the same way.
                ShopPrizeSmsLogComponentsItemPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda948Lambda947(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda950Lambda949(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/car" -> {
                // "share/car/car" is the parent share page. The "share/car/components/..." entries
                // below are separate routes with their own pages, not nested inside this one.
                ShopShareCarPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda952Lambda951(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda954Lambda953(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/link" -> {
                // The share component keys end in the component name with no repeated segment
                // ("components/link", not "link/link").
                ShopShareCarComponentsLinkPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda956Lambda955(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda958Lambda957(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/pdf" -> {
                ShopShareCarComponentsPdfPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda960Lambda959(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda962Lambda961(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/poster" -> {
                ShopShareCarComponentsPosterPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda964Lambda963(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda966Lambda965(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/pricetag" -> {
                ShopShareCarComponentsPricetagPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda968Lambda967(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda970Lambda969(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/pricetag_custom" -> {
                // "pricetag_custom" is its own key. A name that only starts with "pricetag" does
                // not reach the pricetag branch above.
                ShopShareCarComponentsPricetagCustomPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda972Lambda971(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda974Lambda973(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/video" -> {
                ShopShareCarComponentsVideoPage(
                    params = entry.params,
                    onBack = { renderChunk5Lambda976Lambda975(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda978Lambda977(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/posters/changtu/changtu_1" -> {
                // The final segment carries a numeric suffix ("changtu_1"), and the page name
                // keeps it as "Changtu1". Another variant would need its own branch, since this
                // key matches only "changtu_1".
                ShopShareCarPostersChangtuChangtu1Page(
                    params = entry.params,
                    onBack = { renderChunk5Lambda980Lambda979(actions) },
                    onNavigate = { target, params ->
                        renderChunk5Lambda982Lambda981(actions, target, params)
                    },
                )
                // This is the last matched branch. Any other name falls through to false, and in
                // that case nothing has been composed by this function.
                true
            }

            else -> false
        }
}
