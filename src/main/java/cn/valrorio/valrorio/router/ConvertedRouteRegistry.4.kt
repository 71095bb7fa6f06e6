package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.common.attendance_member.BookCommonAttendanceMemberAttendanceMemberPage
import cn.valrorio.book.pages.book.common.book_sort.BookCommonBookSortPage
import cn.valrorio.book.pages.book.common.contract_filter.BookCommonContractFilterContractFilterPage
import cn.valrorio.book.pages.book.common.custom.BookCommonCustomAddPage
import cn.valrorio.book.pages.book.common.custom.BookCommonCustomEditPage
import cn.valrorio.book.pages.book.common.custom.BookCommonCustomItemsPage
import cn.valrorio.book.pages.book.common.custom.BookCommonCustomSortPage
import cn.valrorio.book.pages.book.common.customer_filter.BookCommonCustomerFilterCustomerFilterPage
import cn.valrorio.book.pages.book.common.daily_filter.BookCommonDailyFilterDailyFilterPage
import cn.valrorio.book.pages.book.common.department.BookCommonDepartmentDepartmentPage
import cn.valrorio.book.pages.book.common.fapiao_filter.BookCommonFapiaoFilterFapiaoFilterPage
import cn.valrorio.book.pages.book.common.filter.BookCommonFilterFilterPage
import cn.valrorio.book.pages.book.common.filter_items.BookCommonFilterItemsFilterItemsPage
import cn.valrorio.book.pages.book.common.markets.BookCommonMarketsMarketsPage
import cn.valrorio.book.pages.book.common.muti_contact.BookCommonMutiContactMutiContactPage
import cn.valrorio.book.pages.book.common.muti_member.BookCommonMutiMemberMutiMemberPage
import cn.valrorio.book.pages.book.common.muti_selector.BookCommonMutiSelectorMutiSelectorPage
import cn.valrorio.book.pages.book.common.paytype_selector.BookCommonPaytypeSelectorPaytypeSelectorPage
import cn.valrorio.book.pages.book.common.paytype_selector.add.BookCommonPaytypeSelectorAddAddPage
import cn.valrorio.book.pages.book.common.paytype_selector.edit.BookCommonPaytypeSelectorEditEditPage
import cn.valrorio.book.pages.book.common.permission.BookCommonPermissionPermissionPage
import cn.valrorio.book.pages.book.common.search_filter.BookCommonSearchFilterSearchFilterPage
import cn.valrorio.book.pages.book.common.search_filter2.BookCommonSearchFilter2SearchFilterPage
import cn.valrorio.book.pages.book.common.search_selector.BookCommonSearchSelectorSearchSelectorPage
import cn.valrorio.book.pages.book.common.selector.BookCommonSelectorSelectorPage
import cn.valrorio.book.pages.book.common.selector_contact.BookCommonSelectorContactSelectorContactPage
import cn.valrorio.book.pages.book.common.sold.BookCommonSoldSoldPage
import cn.valrorio.book.pages.book.common.stock.BookCommonStockStockPage
import cn.valrorio.book.pages.book.fapiao.fapiao.BookFapiaoFapiaoFapiaoPage
import cn.valrorio.book.pages.book.fapiao.goods.add.BookFapiaoGoodsAddAddPage
import cn.valrorio.book.pages.book.fapiao.goods.codes.BookFapiaoGoodsCodesCodesPage
import cn.valrorio.book.pages.book.fapiao.goods.edit.BookFapiaoGoodsEditEditPage
import cn.valrorio.book.pages.book.fapiao.goods.goods.BookFapiaoGoodsGoodsGoodsPage
import cn.valrorio.book.pages.book.fapiao.permission.BookFapiaoPermissionPermissionPage
import cn.valrorio.book.pages.book.fapiao.preview.BookFapiaoPreviewPreviewPage
import cn.valrorio.book.pages.book.fapiao.select.BookFapiaoSelectListPage
import cn.valrorio.book.pages.book.fapiao.select.BookFapiaoSelectSelectPage
import cn.valrorio.book.pages.book.manage.appr.approval.BookManageApprApprovalPage
import cn.valrorio.book.pages.book.manage.appr.create.BookManageApprCreatePage
import cn.valrorio.book.pages.book.manage.autobook.add.BookManageAutobookAddPage
import cn.valrorio.book.pages.book.manage.autobook.autobook.BookManageAutobookAutobookPage
import cn.valrorio.book.pages.book.manage.board.BookManageBoardPage
import cn.valrorio.book.pages.book.manage.books.BookManageBooksPage
import cn.valrorio.book.pages.book.manage.close_acct.create.BookManageCloseAcctCreatePage
import cn.valrorio.book.pages.book.manage.close_acct.record.BookManageCloseAcctRecordPage
import cn.valrorio.book.pages.book.manage.contacts.add_member.BookManageContactsAddMemberPage
import cn.valrorio.book.pages.book.manage.contacts.addressbook.BookManageContactsAddressbookPage
import cn.valrorio.book.pages.book.manage.contacts.code.BookManageContactsCodePage
import cn.valrorio.book.pages.book.manage.create.BookManageCreatePage
import cn.valrorio.book.pages.book.shenpi.select_churu.SelectChuru
import cn.valrorio.book.pages.book.shenpi.shenpi.Shenpi
import cn.valrorio.book.pages.book.statistics.investment.investment.BookStatisticsInvestmentInvestmentInvestmentPage
import cn.valrorio.book.pages.book.statistics.statistics.BookStatisticsStatisticsStatisticsPage
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.BookStatisticsStatisticsComponentsSoldSoldPage
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.BookStatisticsStatisticsComponentsSoldComponentsSelectorPage
import cn.valrorio.book.pages.book.statistics.statistics_analysis.BookStatisticsStatisticsAnalysisStatisticsAnalysisPage

/**
 * Maps route name strings to page composables. Each branch composes exactly one page and reports
 * true, so a caller can fall through to other handlers on false.
 */
class ConvertedRouteRegistry {

    // Renders the page registered for the given route name, with its callbacks remembered
    // per actions; returns false when the route is not handled here.
    @Composable
    private fun renderChunk1(key: String, entry: RouteEntry, actions: RouteActions): Boolean {
        // Keys are matched exactly and case-sensitively, with no normalisation. A route with a
        // trailing slash, a leading slash or a different separator falls through to the false
        // result.
        when (key) {
            "pages/book/fapiao/fapiao/fapiao" -> {
                // entry.params is passed through as is. Validation or defaults for missing values
                // are up to the page itself.
                val params = entry.params
                BookFapiaoFapiaoFapiaoPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda318Lambda317(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda320Lambda319(actions, event, p)
                        }
                    },
                )
                // The early return stops evaluation after the first matching key. Only one page is
                // composed per call.
                return true
            }
            "pages/book/fapiao/select/select" -> {
                val params = entry.params
                BookFapiaoSelectSelectPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda342Lambda341(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda344Lambda343(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/fapiao/select/list" -> {
                val params = entry.params
                // The list and select routes share one package but are separate keys. Each renders
                // its own page.
                BookFapiaoSelectListPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda346Lambda345(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda348Lambda347(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/fapiao/goods/goods/goods" -> {
                val params = entry.params
                BookFapiaoGoodsGoodsGoodsPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda334Lambda333(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda336Lambda335(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/fapiao/goods/add/add" -> {
                val params = entry.params
                BookFapiaoGoodsAddAddPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda322Lambda321(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda324Lambda323(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/fapiao/goods/edit/edit" -> {
                val params = entry.params
                BookFapiaoGoodsEditEditPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda330Lambda329(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda332Lambda331(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/fapiao/goods/codes/codes" -> {
                val params = entry.params
                BookFapiaoGoodsCodesCodesPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda326Lambda325(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda328Lambda327(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/fapiao/preview/preview" -> {
                // The preview page takes only params and onToast. No event callback is wired, so
                // this page cannot report events through this registry.
                val params = entry.params
                BookFapiaoPreviewPreviewPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda350Lambda349(actions) } },
                )
                return true
            }
            "pages/book/fapiao/permission/permission" -> {
                val params = entry.params
                BookFapiaoPermissionPermissionPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda338Lambda337(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda340Lambda339(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/search_filter/search_filter" -> {
                val params = entry.params
                BookCommonSearchFilterSearchFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda352Lambda351(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda354Lambda353(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/search_filter2/search_filter" -> {
                val params = entry.params
                BookCommonSearchFilter2SearchFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda356Lambda355(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda358Lambda357(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/search_selector/search_selector" -> {
                // Like several selector and filter pages below, this one is given only a toast
                // callback. Results cannot flow back through onEventWithParams from here.
                val params = entry.params
                BookCommonSearchSelectorSearchSelectorPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda360Lambda359(actions) } },
                )
                return true
            }
            "pages/book/common/selector/selector" -> {
                val params = entry.params
                BookCommonSelectorSelectorPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda362Lambda361(actions) } },
                )
                return true
            }
            "pages/book/common/selector_contact/selector_contact" -> {
                val params = entry.params
                BookCommonSelectorContactSelectorContactPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda364Lambda363(actions) } },
                )
                return true
            }
            "pages/book/common/sold/sold" -> {
                val params = entry.params
                BookCommonSoldSoldPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda366Lambda365(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda368Lambda367(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/stock/stock" -> {
                val params = entry.params
                BookCommonStockStockPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda370Lambda369(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda372Lambda371(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/contract_filter/contract_filter" -> {
                val params = entry.params
                BookCommonContractFilterContractFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda376Lambda375(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda378Lambda377(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/attendance_member/attendance_member" -> {
                val params = entry.params
                BookCommonAttendanceMemberAttendanceMemberPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda374Lambda373(actions) } },
                )
                return true
            }
            "pages/book/common/custom/edit" -> {
                val params = entry.params
                BookCommonCustomEditPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda382Lambda381(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda384Lambda383(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/custom/add" -> {
                val params = entry.params
                BookCommonCustomAddPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda380Lambda379(actions) } },
                )
                return true
            }
            "pages/book/common/custom/items" -> {
                val params = entry.params
                BookCommonCustomItemsPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda386Lambda385(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda388Lambda387(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/custom/sort" -> {
                val params = entry.params
                BookCommonCustomSortPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda390Lambda389(actions) } },
                )
                return true
            }
            "pages/book/common/book-sort/book-sort" -> {
                val params = entry.params
                BookCommonBookSortPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda392Lambda391(actions) } },
                )
                return true
            }
            "pages/book/common/department/department" -> {
                val params = entry.params
                BookCommonDepartmentDepartmentPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda394Lambda393(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda396Lambda395(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/fapiao_filter/fapiao_filter" -> {
                val params = entry.params
                BookCommonFapiaoFilterFapiaoFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda398Lambda397(actions) } },
                )
                return true
            }
            "pages/book/common/filter/filter" -> {
                val params = entry.params
                BookCommonFilterFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda400Lambda399(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda402Lambda401(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/markets/markets" -> {
                val params = entry.params
                BookCommonMarketsMarketsPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda406Lambda405(actions) } },
                )
                return true
            }
            "pages/book/common/muti_contact/muti_contact" -> {
                val params = entry.params
                BookCommonMutiContactMutiContactPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda408Lambda407(actions) } },
                )
                return true
            }
            "pages/book/common/filter_items/filter_items" -> {
                val params = entry.params
                BookCommonFilterItemsFilterItemsPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda404Lambda403(actions) } },
                )
                return true
            }
            "pages/book/common/customer_filter/customer_filter" -> {
                val params = entry.params
                BookCommonCustomerFilterCustomerFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda426Lambda425(actions) } },
                )
                return true
            }
            "pages/book/common/daily_filter/daily_filter" -> {
                val params = entry.params
                BookCommonDailyFilterDailyFilterPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda428Lambda427(actions) } },
                )
                return true
            }
            "pages/book/common/muti_selector/muti_selector" -> {
                val params = entry.params
                BookCommonMutiSelectorMutiSelectorPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda412Lambda411(actions) } },
                )
                return true
            }
            "pages/book/common/muti_member/muti_member" -> {
                val params = entry.params
                BookCommonMutiMemberMutiMemberPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda410Lambda409(actions) } },
                )
                return true
            }
            "pages/book/common/paytype_selector/paytype_selector" -> {
                val params = entry.params
                BookCommonPaytypeSelectorPaytypeSelectorPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda422Lambda421(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda424Lambda423(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/paytype_selector/add/add" -> {
                val params = entry.params
                // The add and edit routes sit under paytype_selector but are independent keys.
                // Reaching them does not go through the selector route.
                BookCommonPaytypeSelectorAddAddPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda416Lambda415(actions) } },
                )
                return true
            }
            "pages/book/common/paytype_selector/edit/edit" -> {
                val params = entry.params
                BookCommonPaytypeSelectorEditEditPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda418Lambda417(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda420Lambda419(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/common/permission/permission" -> {
                val params = entry.params
                BookCommonPermissionPermissionPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda414Lambda413(actions) } },
                )
                return true
            }
            "pages/book/statistics/investment/investment/investment" -> {
                val params = entry.params
                BookStatisticsInvestmentInvestmentInvestmentPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda430Lambda429(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda432Lambda431(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/statistics/statistics_analysis/statistics_analysis" -> {
                val params = entry.params
                BookStatisticsStatisticsAnalysisStatisticsAnalysisPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda434Lambda433(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda436Lambda435(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/statistics/statistics/statistics" -> {
                val params = entry.params
                BookStatisticsStatisticsStatisticsPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda438Lambda437(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda440Lambda439(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/statistics/statistics/components/sold/sold" -> {
                val params = entry.params
                BookStatisticsStatisticsComponentsSoldSoldPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda446Lambda445(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda448Lambda447(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/statistics/statistics/components/sold/components/selector" -> {
                val params = entry.params
                BookStatisticsStatisticsComponentsSoldComponentsSelectorPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda442Lambda441(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda444Lambda443(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/shenpi/shenpi/shenpi" -> {
                // The shenpi pages use short composable names, but they are wired the same way as
                // the others apart from SelectChuru.
                val params = entry.params
                Shenpi(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda450Lambda449(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda452Lambda451(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/shenpi/select_churu/select_churu" -> {
                val params = entry.params
                // This page's parameter shapes differ from the other pages. Here onToast receives
                // the (event, p) pair, and onRoute takes no arguments. Swapping this wiring to the
                // common pattern would route page events into the wrong handler.
                SelectChuru(
                    params = params,
                    onToast = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda454Lambda453(actions, event, p)
                        }
                    },
                    onRoute = remember(actions) { { renderChunk1Lambda456Lambda455(actions) } },
                )
                return true
            }
            "pages/book/manage/appr/approval/approval" -> {
                val params = entry.params
                BookManageApprApprovalPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda458Lambda457(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda460Lambda459(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/appr/create/create" -> {
                val params = entry.params
                BookManageApprCreatePage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda462Lambda461(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda464Lambda463(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/board/board" -> {
                val params = entry.params
                BookManageBoardPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda466Lambda465(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda468Lambda467(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/books/books" -> {
                val params = entry.params
                BookManageBooksPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda470Lambda469(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda472Lambda471(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/create/create" -> {
                val params = entry.params
                BookManageCreatePage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda474Lambda473(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda476Lambda475(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/autobook/add/add" -> {
                val params = entry.params
                BookManageAutobookAddPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda478Lambda477(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda480Lambda479(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/autobook/autobook/autobook" -> {
                val params = entry.params
                BookManageAutobookAutobookPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda482Lambda481(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda484Lambda483(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/close_acct/create/create" -> {
                val params = entry.params
                BookManageCloseAcctCreatePage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda486Lambda485(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda488Lambda487(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/close_acct/record/record" -> {
                val params = entry.params
                BookManageCloseAcctRecordPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda490Lambda489(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda492Lambda491(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/contacts/add_member/add_member" -> {
                val params = entry.params
                BookManageContactsAddMemberPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda494Lambda493(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda496Lambda495(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/contacts/addressbook/addressbook" -> {
                val params = entry.params
                BookManageContactsAddressbookPage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda498Lambda497(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda500Lambda499(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/manage/contacts/code/code" -> {
                val params = entry.params
                BookManageContactsCodePage(
                    params = params,
                    onToast = remember(actions) { { renderChunk1Lambda502Lambda501(actions) } },
                    onEventWithParams = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda504Lambda503(actions, event, p)
                        }
                    },
                )
                return true
            }
        }
        // Reached only when no key matched. Nothing has been composed at this point, so the caller
        // can safely render something else.
        return false
    }
}
