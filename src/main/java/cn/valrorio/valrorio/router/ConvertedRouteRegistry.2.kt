package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.adjust_price.adjust_price.BookAdjustPriceAdjustPriceAdjustPricePage
import cn.valrorio.book.pages.book.adjust_price.cars.BookAdjustPriceCarsCarsPage
import cn.valrorio.book.pages.book.adjust_price.permission.BookAdjustPricePermissionPermissionPage
import cn.valrorio.book.pages.book.attendance.attendance.BookAttendanceAttendancePage
import cn.valrorio.book.pages.book.attendance.collect.approval.BookAttendanceCollectApprovalApprovalPage
import cn.valrorio.book.pages.book.attendance.collect.askoff.BookAttendanceCollectAskoffAskoffPage
import cn.valrorio.book.pages.book.attendance.collect.collect.BookAttendanceCollectCollectCollectPage
import cn.valrorio.book.pages.book.attendance.collect.details.BookAttendanceCollectDetailsDetailsPage
import cn.valrorio.book.pages.book.attendance.collect.member.BookAttendanceCollectMemberMemberPage
import cn.valrorio.book.pages.book.attendance.collect.my_collect.BookAttendanceCollectMyCollectMyCollectPage
import cn.valrorio.book.pages.book.attendance.group.BookAttendanceGroupGroupPage
import cn.valrorio.book.pages.book.attendance.location.address.BookAttendanceLocationAddressAddressPage
import cn.valrorio.book.pages.book.attendance.location.location.BookAttendanceLocationLocationLocationPage
import cn.valrorio.book.pages.book.attendance.location.map.BookAttendanceLocationMapMapPage
import cn.valrorio.book.pages.book.attendance.location.tianditu.BookAttendanceLocationTiandituTiandituPage
import cn.valrorio.book.pages.book.attendance.member.BookAttendanceMemberMemberPage
import cn.valrorio.book.pages.book.car.alarm.BookCarAlarmAlarmPage
import cn.valrorio.book.pages.book.car.alarm.BookCarAlarmSelectorPage
import cn.valrorio.book.pages.book.car.album.download.BookCarAlbumDownloadDownloadPage
import cn.valrorio.book.pages.book.car.album.temp_img.BookCarAlbumTempImgTempImgPage
import cn.valrorio.book.pages.book.car.album.video.BookCarAlbumVideoVideoPage
import cn.valrorio.book.pages.book.car.authority.BookCarAuthorityAuthorityPage
import cn.valrorio.book.pages.book.car.battery_report.BookCarBatteryReportBatteryReportPage
import cn.valrorio.book.pages.book.car.battery_report_old.BookCarBatteryReportOldBatteryReportPage
import cn.valrorio.book.pages.book.car.car_details.BookCarCarDetailsCarDetailsPage
import cn.valrorio.book.pages.book.car.car_label.BookCarCarLabelCarLabelPage
import cn.valrorio.book.pages.book.car.carport.BookCarCarportCarportPage
import cn.valrorio.book.pages.book.car.churu.BookCarChuruChuruPage
import cn.valrorio.book.pages.book.car.claim_settlement.BookCarClaimSettlementCarMaintainPage
import cn.valrorio.book.pages.book.car.claim_settlement.BookCarClaimSettlementClaimSettlementPage
import cn.valrorio.book.pages.book.car.cost.BookCarCostPage
import cn.valrorio.book.pages.book.car.create.BookCarCreateCreatePage
import cn.valrorio.book.pages.book.car.customer.bind_customer.BookCarCustomerBindCustomerBindCustomerPage
import cn.valrorio.book.pages.book.car.customer.customer.BookCarCustomerCustomerCustomerPage
import cn.valrorio.book.pages.book.car.customer.records.BookCarCustomerRecordsRecordsPage
import cn.valrorio.book.pages.book.car.default_billtype.BookCarDefaultBilltypeDefaultBilltypePage
import cn.valrorio.book.pages.book.car.detection.compare.compare.BookCarDetectionCompareCompareComparePage
import cn.valrorio.book.pages.book.car.export_car.BookCarExportCarExportCarPage
import cn.valrorio.book.pages.book.car.getcar.BookCarGetcarGetcarPage
import cn.valrorio.book.pages.book.car.guarantee.BookCarGuaranteeGuaranteePage
import cn.valrorio.book.pages.book.car.heche.create.BookCarHecheCreateCreatePage
import cn.valrorio.book.pages.book.car.price.BookCarPricePricePage
import cn.valrorio.book.pages.book.car.price_type.BookCarPriceTypePage
import cn.valrorio.book.pages.book.car.procedure.BookCarProcedureProcedurePage
import cn.valrorio.book.pages.book.car.profit.BookCarProfitProfitPage
import cn.valrorio.book.pages.book.car.profit_details.BookCarProfitDetailsProfitDetailsPage
import cn.valrorio.book.pages.book.car.records.BookCarRecordsRecordsPage
import cn.valrorio.book.pages.book.car.share.bills.bills.BookCarShareBillsBillsBillsPage
import cn.valrorio.book.pages.book.contract.contract.BookContractContractContractPage
import cn.valrorio.book.pages.book.contract.preview.preview.BookContractPreviewPreviewPreviewPage
import cn.valrorio.book.pages.book.contract.preview.send.BookContractPreviewSendSendPage
import cn.valrorio.book.pages.book.contract.select.BookContractSelectSelectPage
import cn.valrorio.book.pages.book.contract.select.contracts.BookContractSelectContractsContractsPage
import cn.valrorio.book.pages.book.contract.setting.approval.BookContractSettingApprovalApprovalPage
import cn.valrorio.book.pages.book.contract.setting.default_.BookContractSettingDefaultDefaultPage
import cn.valrorio.book.pages.book.contract.setting.default_.BookContractSettingDefaultSelectPage
import cn.valrorio.book.pages.book.contract.setting.info.auth.BookContractSettingInfoAuthAuthPage
import cn.valrorio.book.pages.book.contract.setting.info.personal_result.BookContractSettingInfoPersonalResultPersonalResultPage
import cn.valrorio.book.pages.book.contract.setting.info.phone.BookContractSettingInfoPhonePhonePage
import cn.valrorio.book.pages.book.contract.setting.permission.BookContractSettingPermissionPermissionPage
import cn.valrorio.book.pages.book.contract.setting.permission2.BookContractSettingPermission2PermissionPage
import cn.valrorio.book.pages.book.contract.setting.preview.BookContractSettingPreviewPreviewPage
import cn.valrorio.book.pages.book.contract.setting.send.BookContractSettingSendSendPage
import cn.valrorio.book.pages.book.contract.setting.setting.BookContractSettingSettingSettingPage
import cn.valrorio.book.pages.book.contract.setting.subsidiary.BookContractSettingSubsidiaryCreatePage
import cn.valrorio.book.pages.book.contract.setting.subsidiary.BookContractSettingSubsidiarySubsidiaryPage
import cn.valrorio.book.pages.book.contract.signature.BookContractSignatureSignaturePage
import cn.valrorio.book.pages.book.daily.bills.BookDailyBillsBillsPage
import cn.valrorio.book.pages.book.daily.books.BookDailyBooksBooksPage
import cn.valrorio.book.pages.book.daily.create.Create
import cn.valrorio.book.pages.book.deposit.deposit.BookDepositDepositDepositPage
import cn.valrorio.book.pages.book.deposit.order.BookDepositOrderOrderPage
import cn.valrorio.book.pages.book.exits.BookExitsExitsPage
import cn.valrorio.book.pages.book.fapiao.company.add.BookFapiaoCompanyAddAddPage
import cn.valrorio.book.pages.book.fapiao.company.select.BookFapiaoCompanySelectSelectPage
import cn.valrorio.book.pages.book.fapiao.details.BookFapiaoDetailsDetailsPage
import cn.valrorio.book.pages.book.fapiao.edit.BookFapiaoEditEditPage
import cn.valrorio.book.pages.book.recycle.BookRecycleRecyclePage
import cn.valrorio.book.pages.book.uncleared.permission.BookUnclearedPermissionPage
import cn.valrorio.book.pages.book.uncleared.setting.BookUnclearedSettingPage
import cn.valrorio.book.pages.book.uncleared.uncleared.BookUnclearedUnclearedPage

/**
 * Maps route names to page composables. Each name listed under a branch renders exactly one page.
 * A name listed under no branch makes the chunk return false, so the caller can try another chunk
 * or a fallback.
 */
class ConvertedRouteRegistry {
    // Renders the page for the given route name; returns false if this chunk does not handle it.
    @Composable
    private fun renderChunk0(normalizedName: String, entry: RouteEntry, actions: RouteActions): Boolean {
        // Matching is exact and case-sensitive on the whole string, with no prefix or wildcard
        // matching. A route reaches a page only if its spelling appears literally in a branch. A
        // trailing slash, a different case or an extra segment falls through to else. Within one
        // when, the first matching branch wins. A duplicated name in a later branch would never be
        // reached.
        when (normalizedName) {
            "pages/book/car/create/create" -> {
                // Params go to the page exactly as stored on the entry. The registry does not
                // read, check or rewrite them, so parsing and the handling of missing keys are up
                // to the page.
                val params = entry.params
                // The remember(actions) keys keep both callbacks as the same instances across
                // recompositions while actions stays the same. That stops the page from seeing new
                // lambdas on every frame. When a different actions object arrives, the callbacks
                // are rebuilt so they never point at a stale actions.
                BookCarCreateCreatePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda4Lambda3(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda6Lambda5(actions, route, payload) } }
                )
                // Returning true right after composing the page tells the caller the name was
                // handled. Without it the caller could treat the route as unknown even though a
                // page was drawn.
                return true
            }
            "pages/book/car/cost/cost" -> {
                // This branch follows the same pattern as the create page: entry params in, with
                // back and navigate callbacks keyed on actions.
                val params = entry.params
                BookCarCostPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda8Lambda7(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda10Lambda9(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/price/price" -> {
                val params = entry.params
                BookCarPricePricePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda12Lambda11(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda14Lambda13(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/profit/profit" -> {
                val params = entry.params
                BookCarProfitProfitPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda16Lambda15(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda18Lambda17(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/profit-details/profit-details", "pages/book/car/profit_details/profit_details" -> {
                val params = entry.params
                BookCarProfitDetailsProfitDetailsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda20Lambda19(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda22Lambda21(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/getcar/getcar" -> {
                val params = entry.params
                BookCarGetcarGetcarPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda24Lambda23(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda26Lambda25(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/guarantee/guarantee" -> {
                val params = entry.params
                BookCarGuaranteeGuaranteePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda28Lambda27(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda30Lambda29(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/heche/create/create" -> {
                val params = entry.params
                BookCarHecheCreateCreatePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda32Lambda31(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda34Lambda33(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/records/records" -> {
                val params = entry.params
                BookCarRecordsRecordsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda36Lambda35(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda38Lambda37(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/procedure/procedure" -> {
                val params = entry.params
                BookCarProcedureProcedurePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda40Lambda39(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda42Lambda41(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/export-car/export-car", "pages/book/car/export_car/export_car" -> {
                val params = entry.params
                BookCarExportCarExportCarPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda44Lambda43(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda46Lambda45(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/price_type/price_type" -> {
                val params = entry.params
                BookCarPriceTypePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda48Lambda47(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda50Lambda49(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/alarm/alarm" -> {
                val params = entry.params
                BookCarAlarmAlarmPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda52Lambda51(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda54Lambda53(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/alarm/selector" -> {
                val params = entry.params
                BookCarAlarmSelectorPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda56Lambda55(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda58Lambda57(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/authority/authority" -> {
                val params = entry.params
                BookCarAuthorityAuthorityPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda60Lambda59(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda62Lambda61(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/battery_report/battery_report" -> {
                val params = entry.params
                BookCarBatteryReportBatteryReportPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda64Lambda63(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda66Lambda65(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/battery_report_old/battery_report", "pages/book/car/battery-report-old/battery-report" -> {
                val params = entry.params
                BookCarBatteryReportOldBatteryReportPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda68Lambda67(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda70Lambda69(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/album/download/download" -> {
                val params = entry.params
                BookCarAlbumDownloadDownloadPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda72Lambda71(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda74Lambda73(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/album/temp_img/temp_img" -> {
                val params = entry.params
                BookCarAlbumTempImgTempImgPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda76Lambda75(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda78Lambda77(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/album/video/video" -> {
                val params = entry.params
                BookCarAlbumVideoVideoPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda80Lambda79(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda82Lambda81(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/car-details/car-details", "pages/book/car/car_details/car_details" -> {
                val params = entry.params
                BookCarCarDetailsCarDetailsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda84Lambda83(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda86Lambda85(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/car_label/car_label", "pages/book/car/car-label/car-label" -> {
                val params = entry.params
                BookCarCarLabelCarLabelPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda88Lambda87(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda90Lambda89(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/carport/carport" -> {
                val params = entry.params
                BookCarCarportCarportPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda92Lambda91(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda94Lambda93(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/churu/churu" -> {
                val params = entry.params
                BookCarChuruChuruPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda96Lambda95(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda98Lambda97(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/claim_settlement/car_maintain", "pages/book/car/claim-settlement/car-maintain" -> {
                val params = entry.params
                BookCarClaimSettlementCarMaintainPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda100Lambda99(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda102Lambda101(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/claim_settlement/claim_settlement", "pages/book/car/claim-settlement/claim-settlement" -> {
                val params = entry.params
                BookCarClaimSettlementClaimSettlementPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda104Lambda103(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda106Lambda105(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/customer/bind-customer/bind-customer", "pages/book/car/customer/bind_customer/bind_customer" -> {
                val params = entry.params
                BookCarCustomerBindCustomerBindCustomerPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda108Lambda107(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda110Lambda109(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/customer/customer/customer" -> {
                val params = entry.params
                BookCarCustomerCustomerCustomerPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda112Lambda111(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda114Lambda113(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/customer/records/records" -> {
                val params = entry.params
                BookCarCustomerRecordsRecordsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda116Lambda115(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda118Lambda117(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/detection/compare/compare/compare" -> {
                val params = entry.params
                BookCarDetectionCompareCompareComparePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda120Lambda119(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda122Lambda121(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/default_billtype/default_billtype", "pages/book/car/default-billtype/default-billtype" -> {
                val params = entry.params
                BookCarDefaultBilltypeDefaultBilltypePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda124Lambda123(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda126Lambda125(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/share/bills/bills/bills" -> {
                val params = entry.params
                BookCarShareBillsBillsBillsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda128Lambda127(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda130Lambda129(actions, route, payload) } }
                )
                return true
            }
            "pages/book/adjust-price/cars/cars", "pages/book/adjust_price/cars/cars" -> {
                val params = entry.params
                BookAdjustPriceCarsCarsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda132Lambda131(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda134Lambda133(actions, route, payload) } }
                )
                return true
            }
            "pages/book/adjust-price/adjust-price",
            "pages/book/adjust-price/adjust-price/adjust-price",
            "pages/book/adjust_price/adjust_price/adjust_price" -> {
                val params = entry.params
                BookAdjustPriceAdjustPriceAdjustPricePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda136Lambda135(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda138Lambda137(actions, route, payload) } }
                )
                return true
            }
            "pages/book/adjust-price/permission/permission", "pages/book/adjust_price/permission/permission" -> {
                // The permission page takes only a back callback. It receives no onNavigate, so it
                // cannot ask the registry to open another route.
                val params = entry.params
                BookAdjustPricePermissionPermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda140Lambda139(actions) } }
                )
                return true
            }
            "pages/book/uncleared/permission/permission" -> {
                // This page also gets only onBack. No navigate callback is wired for it here.
                val params = entry.params
                BookUnclearedPermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda142Lambda141(actions) } }
                )
                return true
            }
            "pages/book/uncleared/setting/setting" -> {
                val params = entry.params
                BookUnclearedSettingPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda144Lambda143(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda146Lambda145(actions, route, payload) } }
                )
                return true
            }
            "pages/book/uncleared/uncleared/uncleared" -> {
                val params = entry.params
                BookUnclearedUnclearedPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda148Lambda147(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda150Lambda149(actions, route, payload) } }
                )
                return true
            }
            "pages/book/recycle/recycle" -> {
                // The recycle page gets the standard back and navigate pair.
                val params = entry.params
                BookRecycleRecyclePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda152Lambda151(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda154Lambda153(actions, route, payload) } }
                )
                return true
            }
            "pages/book/exits/exits" -> {
                val params = entry.params
                BookExitsExitsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda156Lambda155(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda158Lambda157(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/contract/contract" -> {
                val params = entry.params
                BookContractContractContractPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda160Lambda159(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda162Lambda161(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/select/select" -> {
                val params = entry.params
                BookContractSelectSelectPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda164Lambda163(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda166Lambda165(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/select/contracts/contracts" -> {
                val params = entry.params
                BookContractSelectContractsContractsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda168Lambda167(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda170Lambda169(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/preview/preview/preview" -> {
                val params = entry.params
                // Preview pages get a third callback, onPreview, with the same route and payload
                // shape as onNavigate. It is wired to its own helper, so preview requests can be
                // handled apart from plain navigation.
                BookContractPreviewPreviewPreviewPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda172Lambda171(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda174Lambda173(actions, route, payload) } },
                    onPreview = remember(actions) { { route, payload -> renderChunk0Lambda176Lambda175(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/preview/send/send" -> {
                val params = entry.params
                // The send page under preview also gets onPreview, alongside back and navigate.
                BookContractPreviewSendSendPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda178Lambda177(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda180Lambda179(actions, route, payload) } },
                    onPreview = remember(actions) { { route, payload -> renderChunk0Lambda182Lambda181(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/signature/signature" -> {
                val params = entry.params
                // The signature page gets only onBack. Any result has to reach the previous screen
                // through whatever that callback does.
                BookContractSignatureSignaturePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda184Lambda183(actions) } }
                )
                return true
            }
            "pages/book/contract/setting/approval/approval" -> {
                val params = entry.params
                BookContractSettingApprovalApprovalPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda186Lambda185(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda188Lambda187(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/default/default" -> {
                // The default settings route uses the plain folder name "default". The Kotlin
                // package is default_ only because default is a reserved word, and the route
                // string itself does not change.
                val params = entry.params
                BookContractSettingDefaultDefaultPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda190Lambda189(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda192Lambda191(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/default/select" -> {
                val params = entry.params
                BookContractSettingDefaultSelectPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda194Lambda193(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda196Lambda195(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/preview/preview" -> {
                val params = entry.params
                // The settings preview page is the third page wired with onPreview.
                BookContractSettingPreviewPreviewPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda198Lambda197(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda200Lambda199(actions, route, payload) } },
                    onPreview = remember(actions) { { route, payload -> renderChunk0Lambda202Lambda201(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/send/send" -> {
                val params = entry.params
                // The settings send page takes only onBack.
                BookContractSettingSendSendPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda204Lambda203(actions) } }
                )
                return true
            }
            "pages/book/contract/setting/setting/setting" -> {
                val params = entry.params
                BookContractSettingSettingSettingPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda206Lambda205(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda208Lambda207(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/subsidiary/create" -> {
                val params = entry.params
                // The subsidiary create page has no navigate callback. The subsidiary list page
                // below does.
                BookContractSettingSubsidiaryCreatePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda210Lambda209(actions) } }
                )
                return true
            }
            "pages/book/contract/setting/subsidiary/subsidiary" -> {
                val params = entry.params
                BookContractSettingSubsidiarySubsidiaryPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda212Lambda211(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda214Lambda213(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/permission/permission" -> {
                val params = entry.params
                BookContractSettingPermissionPermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda216Lambda215(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda218Lambda217(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/permission2/permission" -> {
                // The folder is permission2, but the final segment is still "permission". Both
                // parts must match exactly.
                val params = entry.params
                BookContractSettingPermission2PermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda220Lambda219(actions) } }
                )
                return true
            }
            "pages/book/contract/setting/info/auth/auth" -> {
                // The auth page takes only onBack.
                val params = entry.params
                BookContractSettingInfoAuthAuthPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda222Lambda221(actions) } }
                )
                return true
            }
            "pages/book/contract/setting/info/personal_result/personal_result" -> {
                val params = entry.params
                BookContractSettingInfoPersonalResultPersonalResultPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda224Lambda223(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda226Lambda225(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/info/phone/phone" -> {
                val params = entry.params
                // The phone page takes only onBack.
                BookContractSettingInfoPhonePhonePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda228Lambda227(actions) } }
                )
                return true
            }
            "pages/book/attendance/attendance/attendance" -> {
                val params = entry.params
                BookAttendanceAttendancePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda230Lambda229(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda232Lambda231(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/group/group" -> {
                val params = entry.params
                BookAttendanceGroupGroupPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda234Lambda233(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda236Lambda235(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/member/member" -> {
                val params = entry.params
                BookAttendanceMemberMemberPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda238Lambda237(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda240Lambda239(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/address/address" -> {
                val params = entry.params
                BookAttendanceLocationAddressAddressPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda242Lambda241(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda244Lambda243(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/location/location" -> {
                val params = entry.params
                BookAttendanceLocationLocationLocationPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda246Lambda245(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda248Lambda247(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/map/map" -> {
                val params = entry.params
                BookAttendanceLocationMapMapPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda250Lambda249(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda252Lambda251(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/tianditu/tianditu" -> {
                val params = entry.params
                BookAttendanceLocationTiandituTiandituPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda254Lambda253(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda256Lambda255(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/approval/approval" -> {
                val params = entry.params
                BookAttendanceCollectApprovalApprovalPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda258Lambda257(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda260Lambda259(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/askoff/askoff" -> {
                val params = entry.params
                BookAttendanceCollectAskoffAskoffPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda262Lambda261(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda264Lambda263(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/collect/collect" -> {
                val params = entry.params
                BookAttendanceCollectCollectCollectPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda266Lambda265(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda268Lambda267(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/details/details" -> {
                val params = entry.params
                BookAttendanceCollectDetailsDetailsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda270Lambda269(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda272Lambda271(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/member/member" -> {
                val params = entry.params
                BookAttendanceCollectMemberMemberPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda274Lambda273(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda276Lambda275(actions, route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/my_collect/my_collect" -> {
                val params = entry.params
                BookAttendanceCollectMyCollectMyCollectPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda278Lambda277(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda280Lambda279(actions, route, payload) } }
                )
                return true
            }
            "pages/book/deposit/deposit/deposit" -> {
                val params = entry.params
                BookDepositDepositDepositPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda282Lambda281(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda284Lambda283(actions, route, payload) } }
                )
                return true
            }
            "pages/book/deposit/order/order" -> {
                val params = entry.params
                BookDepositOrderOrderPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda286Lambda285(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda288Lambda287(actions, route, payload) } }
                )
                return true
            }
            "pages/book/daily/bills/bills" -> {
                val params = entry.params
                BookDailyBillsBillsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda290Lambda289(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda292Lambda291(actions, route, payload) } }
                )
                return true
            }
            "pages/book/daily/books/books" -> {
                val params = entry.params
                BookDailyBooksBooksPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda294Lambda293(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda296Lambda295(actions, route, payload) } }
                )
                return true
            }
            "pages/book/daily/create/create" -> {
                val params = entry.params
                // The daily create page is imported under the bare name Create rather than the
                // long page-name pattern used elsewhere. Renaming or adding another import called
                // Create would clash with this call.
                Create(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda298Lambda297(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda300Lambda299(actions, route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/company/add/add" -> {
                val params = entry.params
                BookFapiaoCompanyAddAddPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda302Lambda301(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda304Lambda303(actions, route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/company/select/select" -> {
                val params = entry.params
                BookFapiaoCompanySelectSelectPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda306Lambda305(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda308Lambda307(actions, route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/details/details" -> {
                val params = entry.params
                BookFapiaoDetailsDetailsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda310Lambda309(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda312Lambda311(actions, route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/edit/edit" -> {
                val params = entry.params
                BookFapiaoEditEditPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0Lambda314Lambda313(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0Lambda316Lambda315(actions, route, payload) } }
                )
                // This is the last handled route in this chunk. Any route added here needs its own
                // branch returning true before else.
                return true
            }
            else -> return false
        }
    }
}
