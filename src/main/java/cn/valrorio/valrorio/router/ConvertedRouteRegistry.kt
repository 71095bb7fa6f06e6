package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.valrorio.util.RouterUtil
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
import cn.valrorio.book.pages.book.manage.contacts.contacts.BookManageContactsContactsPage
import cn.valrorio.book.pages.book.manage.contacts.date_range.BookManageContactsDateRangePage
import cn.valrorio.book.pages.book.manage.contacts.history.BookManageContactsHistoryPage
import cn.valrorio.book.pages.book.manage.contacts.history_info.BookManageContactsHistoryInfoPage
import cn.valrorio.book.pages.book.manage.contacts.info.BookManageContactsInfoPage
import cn.valrorio.book.pages.book.manage.contacts.invite.BookManageContactsInvitePage
import cn.valrorio.book.pages.book.manage.contacts.record.files.BookManageContactsRecordFilesFilesPage
import cn.valrorio.book.pages.book.manage.contacts.role.BookManageContactsRolePage
import cn.valrorio.book.pages.book.manage.contacts.select_role.BookManageContactsSelectRolePage
import cn.valrorio.book.pages.book.manage.contacts.shops.BookManageContactsShopsPage
import cn.valrorio.book.pages.book.manage.export.assess.BookManageExportAssessPage
import cn.valrorio.book.pages.book.manage.export.car.BookManageExportCarPage
import cn.valrorio.book.pages.book.manage.export.daily.BookManageExportDailyPage
import cn.valrorio.book.pages.book.manage.export.export.BookManageExportExportPage
import cn.valrorio.book.pages.book.manage.linkbookset.BookManageLinkbooksetPage
import cn.valrorio.book.pages.book.manage.links.BookManageLinksPage
import cn.valrorio.book.pages.book.manage.permission.tip.BookManagePermissionTipPage
import cn.valrorio.book.pages.book.manage.manage.BookManagePage
import cn.valrorio.book.pages.book.manage.sync_shop.BookManageSyncShopPage
import cn.valrorio.book.pages.book.manage.transfer.BookManageTransferPage
import cn.valrorio.discover.pages.discover.battery_report.battery_report.DiscoverBatteryReportBatteryReportPage
import cn.valrorio.discover.pages.discover.battery_report.details.DiscoverBatteryReportDetailsPage
import cn.valrorio.discover.pages.discover.battery_report.example.DiscoverBatteryReportExamplePage
import cn.valrorio.discover.pages.discover.battery_report.permission.DiscoverBatteryReportPermissionPage
import cn.valrorio.discover.pages.discover.books.bills.DiscoverBooksBillsPage
import cn.valrorio.discover.pages.discover.books.contacts.DiscoverBooksContactsPage
import cn.valrorio.discover.pages.discover.report_records.DiscoverReportRecordsPage
import cn.valrorio.discover.pages.discover.vin_error.DiscoverVinErrorErrorInfoPage
import cn.valrorio.discover.pages.discover.vin_error.DiscoverVinErrorVinErrorPage
import cn.valrorio.discover.pages.discover.vin_filter.DiscoverVinFilterPage
import cn.valrorio.discover.pages.discover.vin_license.DiscoverVinLicensePage
import cn.valrorio.discover.pages.discover.vin_records.DiscoverVinRecordsPage
import cn.valrorio.discover.pages.discover.wholesale.books.DiscoverWholesaleBooksPage
import cn.valrorio.discover.pages.discover.wholesale.contract.DiscoverWholesaleContractPage
import cn.valrorio.discover.pages.discover.wholesale.details.DiscoverWholesaleDetailsPage
import cn.valrorio.discover.pages.discover.wholesale.evaluation.DiscoverWholesaleEvaluationPage
import cn.valrorio.discover.pages.discover.wholesale.fuwu.DiscoverWholesaleFuwuPage
import cn.valrorio.discover.pages.discover.wholesale.kaopu.DiscoverWholesaleKaopuPage
import cn.valrorio.discover.pages.discover.wholesale.order.DiscoverWholesaleOrderPage
import cn.valrorio.discover.pages.discover.wholesale.publish.bills.DiscoverWholesalePublishBillsPage
import cn.valrorio.discover.pages.discover.wholesale.publish.books.DiscoverWholesalePublishBooksPage
import cn.valrorio.discover.pages.discover.wholesale.published.DiscoverWholesalePublishedPage
import cn.valrorio.discover.pages.discover.wholesale.signature.DiscoverWholesaleSignaturePage
import cn.valrorio.discover.pages.discover.wholesale.wholesale.DiscoverWholesaleWholesalePage
import cn.valrorio.discover.pages.discover.wholesale.wholesale_info.DiscoverWholesaleWholesaleInfoPage
import cn.valrorio.msg.pages.msg.chat.MsgChatPage
import cn.valrorio.msg.pages.msg.chat.components.chat_list.MsgChatComponentsChatListPage
import cn.valrorio.msg.pages.msg.chat.components.chat_list.car.MsgChatComponentsChatListCarPage
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.MsgChatComponentsWholesaleCarPage
import cn.valrorio.msg.pages.msg.chat.js.MsgChatJsEmojiPage
import cn.valrorio.msg.pages.msg.choose_car.MsgChooseCarPage
import cn.valrorio.msg.pages.msg.message.item.MsgMessageItemPage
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
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai13Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai14Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai15Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai16Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai17Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai18Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai2Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai3Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai4Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai5Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai6Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai7Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai8Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhanpai.ShopShareCarPostersZhanpaiZhanpai9Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu1Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu2Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu3Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu4Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu5Page
import cn.valrorio.shop.pages.shop.share.car.posters.zhongtu.ShopShareCarPostersZhongtuZhongtu6Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideo1Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideo2Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideo3Page
import cn.valrorio.shop.pages.shop.share.car.videos.video.ShopShareCarVideosVideoVideoCustomPage
import cn.valrorio.shop.pages.shop.share.modify.audio.ShopShareModifyAudioPage
import cn.valrorio.shop.pages.shop.share.modify.config.ShopShareModifyConfigPage
import cn.valrorio.shop.pages.shop.share.shop.components.cars.ShopShareShopComponentsCarsPage
import cn.valrorio.shop.pages.shop.share.shop.components.js.ShopShareShopComponentsJsCachePage
import cn.valrorio.finance.pages.bookset.add.add.AddPage
import cn.valrorio.finance.pages.bookset.add.assistcheck.AddAssistcheckPage
import cn.valrorio.finance.pages.bookset.add.file.AddFilePage
import cn.valrorio.finance.pages.bookset.add.subject.AddSubjectPage
import cn.valrorio.finance.pages.bookset.add.summary.AddSummaryPage
import cn.valrorio.finance.pages.bookset.add.summary.edit.SummaryEditPage
import cn.valrorio.finance.pages.bookset.add.summary.sort.SummarySortPage
import cn.valrorio.finance.pages.bookset.assistcheck.BooksetAssistcheckPage
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_car.ComponentsCreateCarCreateCar
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash.ComponentsCreateCashCreateCash
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom.ComponentsCreateCustomCreateCustom
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_customer.ComponentsCreateCustomerCreateCustomer
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_department.ComponentsCreateDepartmentCreateDepartment
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_project.ComponentsCreateProjectCreateProject
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_provider.ComponentsCreateProviderCreateProvider
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff.ComponentsCreateStaffCreateStaff
import cn.valrorio.finance.pages.bookset.assistcheck.components.create_stock.ComponentsCreateStockCreateStock
import cn.valrorio.finance.pages.bookset.assistcheck.components.list.ComponentsList
import cn.valrorio.finance.pages.bookset.assistcheck.components.types.ComponentsTypes
import cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add.ComponentsTypesAddTypesAdd
import cn.valrorio.finance.pages.bookset.checkout.BooksetCheckoutPage
import cn.valrorio.finance.pages.bookset.checkout.components.step1.ComponentsStep1
import cn.valrorio.finance.pages.bookset.checkout.components.step2.ComponentsStep2
import cn.valrorio.finance.pages.bookset.checkout.components.step3.ComponentsStep3
import cn.valrorio.finance.pages.bookset.checkout.components.step4.ComponentsStep4
import cn.valrorio.finance.pages.bookset.manage.balance.balance.BalancePage
import cn.valrorio.finance.pages.bookset.manage.balance.calc.BalanceCalcPage
import cn.valrorio.finance.pages.bookset.manage.balance.detail.BalanceDetailPage
import cn.valrorio.finance.pages.bookset.manage.booksets.ManageBooksetsPage
import cn.valrorio.finance.pages.bookset.manage.contacts.add_member.ContactsAddMemberAddMemberPage
import cn.valrorio.shop.pages.shop.share.shop.components.js.ShopShareShopComponentsJsPosterPage
import cn.valrorio.shop.pages.shop.share.shop.components.link.ShopShareShopComponentsLinkPage
import cn.valrorio.shop.pages.shop.share.shop.components.muti.ShopShareShopComponentsMutiPage
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShopShareShopComponentsPosterItemPage
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShopShareShopComponentsPosterPage
import cn.valrorio.shop.pages.shop.share.shop.components.qrcode.ShopShareShopComponentsQrcodePage
import cn.valrorio.shop.pages.shop.stores.business_service.ShopStoresBusinessServicePage
import cn.valrorio.shop.pages.shop.stores.details.ShopStoresDetailsPage
import cn.valrorio.shop.pages.shop.stores.muti_cars.ShopStoresMutiCarsPage
import cn.valrorio.shop.pages.shop.stores.shop_img.ShopStoresShopImgPage
import cn.valrorio.shop.pages.shop.stores.stores.ShopStoresPage
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import cn.valrorio.shop.pages.shop.stores.stores.components.item.ShopStoresComponentsItemPage
import cn.valrorio.shop.pages.shop.stores.stores.components.market.ShopStoresComponentsMarketPage
import cn.valrorio.finance.pages.bookset.manage.contacts.code.ContactsCodePage
import cn.valrorio.finance.pages.bookset.manage.contacts.contacts.ContactsPage
import cn.valrorio.finance.pages.bookset.manage.contacts.info.ContactsInfoPage
import cn.valrorio.finance.pages.bookset.manage.contacts.invite.BooksetInvitePage
import cn.valrorio.finance.pages.bookset.manage.contacts.role.ContactsRolePage
import cn.valrorio.finance.pages.bookset.manage.create.ManageCreatePage
import cn.valrorio.finance.pages.bookset.manage.linkbook.ManageLinkbookPage
import cn.valrorio.finance.pages.bookset.manage.permission.ManagePermissionPage
import cn.valrorio.finance.pages.bookset.manage.setting.password.SettingPasswordPage
import cn.valrorio.finance.pages.bookset.manage.setting.setting.SettingPage
import cn.valrorio.finance.pages.bookset.manage.setting.subject.SettingSubjectPage
import cn.valrorio.finance.pages.bookset.manage.subject.add.SubjectAddPage
import cn.valrorio.finance.pages.bookset.manage.subject.edit.SubjectEditPage
import cn.valrorio.finance.pages.bookset.manage.subject.subject.SubjectPage
import cn.valrorio.finance.pages.bookset.manage.transfer.ManageTransferPage
import cn.valrorio.finance.pages.bookset.stat.assistcheck.StatAssistcheckAcsubjectPage
import cn.valrorio.finance.pages.bookset.stat.assistcheck.StatAssistcheckPage
import cn.valrorio.finance.pages.bookset.stat.balance.StatBalancePage
import cn.valrorio.finance.pages.bookset.stat.cashflow.StatCashflowPage
import cn.valrorio.finance.pages.bookset.stat.liabilities.StatLiabilitiesPage
import cn.valrorio.finance.pages.bookset.stat.paytaxes.StatPaytaxesPage
import cn.valrorio.finance.pages.bookset.stat.profit.StatProfitPage
import cn.valrorio.finance.pages.bookset.stat.subledger.StatSubledgerPage
import cn.valrorio.finance.pages.bookset.stat.subjects.StatSubjectsPage
import cn.valrorio.finance.pages.bookset.stat.subjects.components.PropertyList
import cn.valrorio.finance.pages.bookset.stat.subjects.components.StatSubjectsPropertydetailComponent
import cn.valrorio.finance.pages.bookset.stat.vouchers.StatVouchersPage
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.StatVouchersBookVouchersBookPage
import cn.valrorio.finance.pages.bookset.subjects.bind.SubjectsBindPage
import cn.valrorio.finance.pages.bookset.subjects.select.SubjectsSelectPage
import cn.valrorio.finance.pages.bookset.subjects.setting.SubjectsSettingPage
import cn.valrorio.finance.pages.bookset.template.BooksetTemplatePage
import cn.valrorio.finance.pages.bookset.voucher.BooksetVoucherPage

internal object ConvertedRouteRegistry {

    /**
     * Render a converted route name across converted route maps.
     */
    @Composable
    fun Render(route: RouteEntry, actions: RouteActions): Boolean {
        val routeName = RouterUtil.normalizeRouteNamePath(route.name)
        // any stops at the first renderer that returns true, so an earlier variant or chunk wins
        // over later ones.
        return routeNameVariants(routeName).any { name ->
            renderChunk0(name, route, actions) ||
            renderChunk1(name, route, actions) ||
            renderChunk2(name, route, actions) ||
            renderChunk3(name, route, actions) ||
            renderChunk4(name, route, actions) ||
            renderChunk5(name, route, actions) ||
            renderChunk6(name, route, actions) ||
            renderChunk7(name, route, actions) ||
            renderChunk8(name, route, actions) ||
            renderChunk9(name, route, actions) ||
            renderChunk10(name, route, actions) ||
            renderChunk11(name, route, actions) ||
            renderChunk12(name, route, actions) ||
            renderChunk13(name, route, actions) ||
            renderChunk14(name, route, actions)
        }
    }

    private fun routeNameVariants(name: String): List<String> {
        // An empty name gives no variants, so Render returns false.
        if (name.isEmpty()) {
            return emptyList()
        }
        // The linked set drops duplicate variants but keeps this order, so the exact name is
        // always tried first.
        return linkedSetOf(
            name,
            name.replace('-', '_'),
            name.replace('_', '-'),
            toRegistryRouteName(name),
            toRegistryRouteName(name).replace('_', '-')
        ).toList()
    }

    private fun toRegistryRouteName(name: String): String {
        return name.split('/').joinToString("/") { segment ->
            toRegistryRouteSegmentName(segment)
        }
    }

    private fun toRegistryRouteSegmentName(segment: String): String {
        // Hyphens become underscores first, so the previous != '_' check treats either one as a
        // separator.
        val kebab = segment.replace('-', '_')
        return buildString(kebab.length) {
            kebab.forEachIndexed { index, ch ->
                val previous = kebab.getOrNull(index - 1)
                val next = kebab.getOrNull(index + 1)
                // An uppercase letter starts a new word after a lowercase letter or digit, or
                // before a lowercase letter, so "HTMLPage" becomes "html_page" and "bookDetail"
                // becomes "book_detail".
                if (
                    ch.isUpperCase() &&
                    index > 0 &&
                    previous != '_' &&
                    (previous?.isLowerCase() == true || previous?.isDigit() == true || next?.isLowerCase() == true)
                ) {
                    append('_')
                }
                append(ch.lowercaseChar())
            }
        }
    }


/**
 * Maps route names to page composables. Each name listed under a branch renders exactly one page.
 * A name listed under no branch makes the chunk return false, so the caller can try another chunk
 * or a fallback.
 */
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
                    onBack = remember(actions) { { renderChunk0NavBack3(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName5(actions, route, payload) } }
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
                    onBack = remember(actions) { { renderChunk0NavBack7(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName9(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/price/price" -> {
                val params = entry.params
                BookCarPricePricePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack11(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName13(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/profit/profit" -> {
                val params = entry.params
                BookCarProfitProfitPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack15(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName17(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/profit-details/profit-details", "pages/book/car/profit_details/profit_details" -> {
                val params = entry.params
                BookCarProfitDetailsProfitDetailsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack19(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName21(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/getcar/getcar" -> {
                val params = entry.params
                BookCarGetcarGetcarPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack23(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName25(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/guarantee/guarantee" -> {
                val params = entry.params
                BookCarGuaranteeGuaranteePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack27(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName29(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/heche/create/create" -> {
                val params = entry.params
                BookCarHecheCreateCreatePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack31(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName33(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/records/records" -> {
                val params = entry.params
                BookCarRecordsRecordsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack35(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName37(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/procedure/procedure" -> {
                val params = entry.params
                BookCarProcedureProcedurePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack39(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName41(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/export-car/export-car", "pages/book/car/export_car/export_car" -> {
                val params = entry.params
                BookCarExportCarExportCarPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack43(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName45(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/price_type/price_type" -> {
                val params = entry.params
                BookCarPriceTypePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack47(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName49(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/alarm/alarm" -> {
                val params = entry.params
                BookCarAlarmAlarmPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack51(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName53(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/alarm/selector" -> {
                val params = entry.params
                BookCarAlarmSelectorPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack55(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName57(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/authority/authority" -> {
                val params = entry.params
                BookCarAuthorityAuthorityPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack59(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName61(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/battery_report/battery_report" -> {
                val params = entry.params
                BookCarBatteryReportBatteryReportPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack63(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName65(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/battery_report_old/battery_report", "pages/book/car/battery-report-old/battery-report" -> {
                val params = entry.params
                BookCarBatteryReportOldBatteryReportPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack67(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName69(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/album/download/download" -> {
                val params = entry.params
                BookCarAlbumDownloadDownloadPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack71(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName73(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/album/temp_img/temp_img" -> {
                val params = entry.params
                BookCarAlbumTempImgTempImgPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack75(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName77(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/album/video/video" -> {
                val params = entry.params
                BookCarAlbumVideoVideoPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack79(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName81(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/car-details/car-details", "pages/book/car/car_details/car_details" -> {
                val params = entry.params
                BookCarCarDetailsCarDetailsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack83(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName85(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/car_label/car_label", "pages/book/car/car-label/car-label" -> {
                val params = entry.params
                BookCarCarLabelCarLabelPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack87(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName89(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/carport/carport" -> {
                val params = entry.params
                BookCarCarportCarportPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack91(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName93(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/churu/churu" -> {
                val params = entry.params
                BookCarChuruChuruPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack95(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName97(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/claim_settlement/car_maintain", "pages/book/car/claim-settlement/car-maintain" -> {
                val params = entry.params
                BookCarClaimSettlementCarMaintainPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack99(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName101(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/claim_settlement/claim_settlement", "pages/book/car/claim-settlement/claim-settlement" -> {
                val params = entry.params
                BookCarClaimSettlementClaimSettlementPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack103(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName105(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/customer/bind-customer/bind-customer", "pages/book/car/customer/bind_customer/bind_customer" -> {
                val params = entry.params
                BookCarCustomerBindCustomerBindCustomerPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack107(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName109(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/customer/customer/customer" -> {
                val params = entry.params
                BookCarCustomerCustomerCustomerPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack111(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName113(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/customer/records/records" -> {
                val params = entry.params
                BookCarCustomerRecordsRecordsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack115(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName117(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/detection/compare/compare/compare" -> {
                val params = entry.params
                BookCarDetectionCompareCompareComparePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack119(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName121(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/default_billtype/default_billtype", "pages/book/car/default-billtype/default-billtype" -> {
                val params = entry.params
                BookCarDefaultBilltypeDefaultBilltypePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack123(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName125(actions, route, payload) } }
                )
                return true
            }
            "pages/book/car/share/bills/bills/bills" -> {
                val params = entry.params
                BookCarShareBillsBillsBillsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack127(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName129(actions, route, payload) } }
                )
                return true
            }
            "pages/book/adjust-price/cars/cars", "pages/book/adjust_price/cars/cars" -> {
                val params = entry.params
                BookAdjustPriceCarsCarsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack131(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName133(actions, route, payload) } }
                )
                return true
            }
            "pages/book/adjust-price/adjust-price",
            "pages/book/adjust-price/adjust-price/adjust-price",
            "pages/book/adjust_price/adjust_price/adjust_price" -> {
                val params = entry.params
                BookAdjustPriceAdjustPriceAdjustPricePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack135(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName137(actions, route, payload) } }
                )
                return true
            }
            "pages/book/adjust-price/permission/permission", "pages/book/adjust_price/permission/permission" -> {
                // The permission page takes only a back callback. It receives no onNavigate, so it
                // cannot ask the registry to open another route.
                val params = entry.params
                BookAdjustPricePermissionPermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack139(actions) } }
                )
                return true
            }
            "pages/book/uncleared/permission/permission" -> {
                // This page also gets only onBack. No navigate callback is wired for it here.
                val params = entry.params
                BookUnclearedPermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack141(actions) } }
                )
                return true
            }
            "pages/book/uncleared/setting/setting" -> {
                val params = entry.params
                BookUnclearedSettingPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack143(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName145(actions, route, payload) } }
                )
                return true
            }
            "pages/book/uncleared/uncleared/uncleared" -> {
                val params = entry.params
                BookUnclearedUnclearedPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack147(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName149(actions, route, payload) } }
                )
                return true
            }
            "pages/book/recycle/recycle" -> {
                // The recycle page gets the standard back and navigate pair.
                val params = entry.params
                BookRecycleRecyclePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack151(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName153(actions, route, payload) } }
                )
                return true
            }
            "pages/book/exits/exits" -> {
                val params = entry.params
                BookExitsExitsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack155(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName157(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/contract/contract" -> {
                val params = entry.params
                BookContractContractContractPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack159(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName161(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/select/select" -> {
                val params = entry.params
                BookContractSelectSelectPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack163(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName165(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/select/contracts/contracts" -> {
                val params = entry.params
                BookContractSelectContractsContractsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack167(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName169(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/preview/preview/preview" -> {
                val params = entry.params
                // Preview pages get a third callback, onReplace, with the same route and payload
                // shape as onNavigate. It is wired to its own helper, so preview requests can be
                // handled apart from plain navigation.
                BookContractPreviewPreviewPreviewPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack171(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName173(actions, route, payload) } },
                    onReplace = remember(actions) { { route, payload -> renderChunk0PushName175(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/preview/send/send" -> {
                val params = entry.params
                // The send page under preview also gets onReplace, alongside back and navigate.
                BookContractPreviewSendSendPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack177(actions) } },
                    onNavigate = remember(actions) { { route, payload -> renderChunk0PushName179(actions, route, payload) } },
                    onReplace = remember(actions) { { route, payload -> actions.navBack(); renderChunk0PushName181(actions, route, payload) } }
                )
                return true
            }
            "pages/book/contract/signature/signature" -> {
                val params = entry.params
                // The signature page gets only onBack. Any result has to reach the previous screen
                // through whatever that callback does.
                BookContractSignatureSignaturePage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack183(actions) } }
                )
                return true
            }
            "pages/book/contract/setting/approval/approval" -> {
                val params = entry.params
                BookContractSettingApprovalApprovalPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk0NavBack185(actions) } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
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
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/default/select" -> {
                val params = entry.params
                BookContractSettingDefaultSelectPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/preview/preview" -> {
                val params = entry.params
                // The settings preview page is the third page wired with onReplace.
                BookContractSettingPreviewPreviewPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } },
                    onReplace = remember(actions) { { route, payload -> actions.navBack(); actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/send/send" -> {
                val params = entry.params
                // The settings send page takes only onBack.
                BookContractSettingSendSendPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } }
                )
                return true
            }
            "pages/book/contract/setting/setting/setting" -> {
                val params = entry.params
                BookContractSettingSettingSettingPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/subsidiary/create" -> {
                val params = entry.params
                // The subsidiary create page has no navigate callback. The subsidiary list page
                // below does.
                BookContractSettingSubsidiaryCreatePage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } }
                )
                return true
            }
            "pages/book/contract/setting/subsidiary/subsidiary" -> {
                val params = entry.params
                BookContractSettingSubsidiarySubsidiaryPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/permission/permission" -> {
                val params = entry.params
                BookContractSettingPermissionPermissionPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/permission2/permission" -> {
                // The folder is permission2, but the final segment is still "permission". Both
                // parts must match exactly.
                val params = entry.params
                BookContractSettingPermission2PermissionPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } }
                )
                return true
            }
            "pages/book/contract/setting/info/auth/auth" -> {
                // The auth page takes only onBack.
                val params = entry.params
                BookContractSettingInfoAuthAuthPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } }
                )
                return true
            }
            "pages/book/contract/setting/info/personal_result/personal_result" -> {
                val params = entry.params
                BookContractSettingInfoPersonalResultPersonalResultPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/contract/setting/info/phone/phone" -> {
                val params = entry.params
                // The phone page takes only onBack.
                BookContractSettingInfoPhonePhonePage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } }
                )
                return true
            }
            "pages/book/attendance/attendance/attendance" -> {
                val params = entry.params
                BookAttendanceAttendancePage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/group/group" -> {
                val params = entry.params
                BookAttendanceGroupGroupPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/member/member" -> {
                val params = entry.params
                BookAttendanceMemberMemberPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/address/address" -> {
                val params = entry.params
                BookAttendanceLocationAddressAddressPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/location/location" -> {
                val params = entry.params
                BookAttendanceLocationLocationLocationPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/map/map" -> {
                val params = entry.params
                BookAttendanceLocationMapMapPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/location/tianditu/tianditu" -> {
                val params = entry.params
                BookAttendanceLocationTiandituTiandituPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/approval/approval" -> {
                val params = entry.params
                BookAttendanceCollectApprovalApprovalPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/askoff/askoff" -> {
                val params = entry.params
                BookAttendanceCollectAskoffAskoffPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/collect/collect" -> {
                val params = entry.params
                BookAttendanceCollectCollectCollectPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/details/details" -> {
                val params = entry.params
                BookAttendanceCollectDetailsDetailsPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/member/member" -> {
                val params = entry.params
                BookAttendanceCollectMemberMemberPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/attendance/collect/my_collect/my_collect" -> {
                val params = entry.params
                BookAttendanceCollectMyCollectMyCollectPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/deposit/deposit/deposit" -> {
                val params = entry.params
                BookDepositDepositDepositPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/deposit/order/order" -> {
                val params = entry.params
                BookDepositOrderOrderPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/daily/bills/bills" -> {
                val params = entry.params
                BookDailyBillsBillsPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/daily/books/books" -> {
                val params = entry.params
                BookDailyBooksBooksPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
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
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/company/add/add" -> {
                val params = entry.params
                BookFapiaoCompanyAddAddPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/company/select/select" -> {
                val params = entry.params
                BookFapiaoCompanySelectSelectPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/details/details" -> {
                val params = entry.params
                BookFapiaoDetailsDetailsPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                return true
            }
            "pages/book/fapiao/edit/edit" -> {
                val params = entry.params
                BookFapiaoEditEditPage(
                    params = params,
                    onBack = remember(actions) { { actions.navBack() } },
                    onNavigate = remember(actions) { { route, payload -> actions.pushName(route, payload) } }
                )
                // This is the last handled route in this chunk. Any route added here needs its own
                // branch returning true before else.
                return true
            }
            else -> return false
        }
    }

/**
 * Route handler functions that either step back or push a named route with its params.
 */

    /**
     * Every handler in this object is a stateless one-line delegate to RouteActions, so the
     * outcome depends entirely on the RouteActions implementation that callers pass in. Nothing
     * here checks whether there is a screen to go back to.
     */
    fun renderChunk0NavBack3(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * The name and args are handed to pushName as they arrive. An empty name, an unknown name or
     * an empty map is not rejected here and reaches RouteActions as is.
     */
    fun renderChunk0PushName5(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * navBack takes no arguments, so all the NavBack handlers behave the same for a given nav. The
     * numeric suffix is the only thing that tells them apart.
     */
    fun renderChunk0NavBack7(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * Like the other PushName handlers, this one does not copy or filter args before forwarding.
     * Null values in the map are allowed by the Map<String, Any?> type and are passed on.
     */
    fun renderChunk0PushName9(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack11(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName13(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack15(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName17(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack19(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName21(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack23(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName25(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack27(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName29(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack31(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName33(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack35(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName37(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack39(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName41(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack43(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName45(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack47(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName49(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack51(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName53(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack55(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName57(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack59(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName61(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack63(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName65(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack67(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName69(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack71(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName73(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack75(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName77(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack79(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName81(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack83(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName85(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack87(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName89(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack91(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName93(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack95(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName97(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack99(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName101(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack103(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName105(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack107(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName109(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack111(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName113(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack115(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName117(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack119(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName121(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack123(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName125(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack127(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName129(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack131(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName133(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack135(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName137(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * From here the handlers stop strictly alternating. 139, 141 and 143 are three NavBack
     * handlers in a row, and each call steps back once, so calling them in sequence steps back
     * three times.
     */
    fun renderChunk0NavBack139(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * This body is identical to 139 and 143. Changing one of them does not change the others.
     */
    fun renderChunk0NavBack141(nav: RouteActions) {
        nav.navBack()
    }

    /**
     * This is the last of three consecutive NavBack handlers before pushing resumes at 145.
     */
    fun renderChunk0NavBack143(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName145(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack147(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName149(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack151(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName153(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack155(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName157(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack159(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName161(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack163(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName165(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack167(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName169(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack171(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName173(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * This is one of two PushName handlers in a row, 173 and 175. Each call pushes its own route,
     * so calling both pushes two routes.
     */
    fun renderChunk0PushName175(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    fun renderChunk0NavBack177(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0PushName179(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * Here 179 and 181 are again two consecutive PushName handlers with identical bodies.
     */
    fun renderChunk0PushName181(nav: RouteActions, name: String, args: Map<String, Any?>) {
        nav.pushName(name, args)
    }

    /**
     * 183 and 185 close the object as two NavBack handlers. Calling both steps back twice.
     */
    fun renderChunk0NavBack183(nav: RouteActions) {
        nav.navBack()
    }

    fun renderChunk0NavBack185(nav: RouteActions) {
        nav.navBack()
    }


/**
 * Maps route name strings to page composables. Each branch composes exactly one page and reports
 * true, so a caller can fall through to other handlers on false.
 */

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
                    onBack = remember(actions) { { renderChunk1Lambda318Lambda317(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda342Lambda341(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda346Lambda345(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda334Lambda333(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda322Lambda321(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda330Lambda329(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda326Lambda325(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda350Lambda349(actions) } },
                )
                return true
            }
            "pages/book/fapiao/permission/permission" -> {
                val params = entry.params
                BookFapiaoPermissionPermissionPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda338Lambda337(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda352Lambda351(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda356Lambda355(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda360Lambda359(actions) } },
                )
                return true
            }
            "pages/book/common/selector/selector" -> {
                val params = entry.params
                BookCommonSelectorSelectorPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda362Lambda361(actions) } },
                )
                return true
            }
            "pages/book/common/selector_contact/selector_contact" -> {
                val params = entry.params
                BookCommonSelectorContactSelectorContactPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda364Lambda363(actions) } },
                )
                return true
            }
            "pages/book/common/sold/sold" -> {
                val params = entry.params
                BookCommonSoldSoldPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda366Lambda365(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda370Lambda369(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda376Lambda375(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda374Lambda373(actions) } },
                )
                return true
            }
            "pages/book/common/custom/edit" -> {
                val params = entry.params
                BookCommonCustomEditPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda382Lambda381(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda380Lambda379(actions) } },
                )
                return true
            }
            "pages/book/common/custom/items" -> {
                val params = entry.params
                BookCommonCustomItemsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda386Lambda385(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda390Lambda389(actions) } },
                )
                return true
            }
            "pages/book/common/book-sort/book-sort" -> {
                val params = entry.params
                BookCommonBookSortPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda392Lambda391(actions) } },
                )
                return true
            }
            "pages/book/common/department/department" -> {
                val params = entry.params
                BookCommonDepartmentDepartmentPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda394Lambda393(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda398Lambda397(actions) } },
                )
                return true
            }
            "pages/book/common/filter/filter" -> {
                val params = entry.params
                BookCommonFilterFilterPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda400Lambda399(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda406Lambda405(actions) } },
                )
                return true
            }
            "pages/book/common/muti_contact/muti_contact" -> {
                val params = entry.params
                BookCommonMutiContactMutiContactPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda408Lambda407(actions) } },
                )
                return true
            }
            "pages/book/common/filter_items/filter_items" -> {
                val params = entry.params
                BookCommonFilterItemsFilterItemsPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda404Lambda403(actions) } },
                )
                return true
            }
            "pages/book/common/customer_filter/customer_filter" -> {
                val params = entry.params
                BookCommonCustomerFilterCustomerFilterPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda426Lambda425(actions) } },
                )
                return true
            }
            "pages/book/common/daily_filter/daily_filter" -> {
                val params = entry.params
                BookCommonDailyFilterDailyFilterPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda428Lambda427(actions) } },
                )
                return true
            }
            "pages/book/common/muti_selector/muti_selector" -> {
                val params = entry.params
                BookCommonMutiSelectorMutiSelectorPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda412Lambda411(actions) } },
                )
                return true
            }
            "pages/book/common/muti_member/muti_member" -> {
                val params = entry.params
                BookCommonMutiMemberMutiMemberPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda410Lambda409(actions) } },
                )
                return true
            }
            "pages/book/common/paytype_selector/paytype_selector" -> {
                val params = entry.params
                BookCommonPaytypeSelectorPaytypeSelectorPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda422Lambda421(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda416Lambda415(actions) } },
                )
                return true
            }
            "pages/book/common/paytype_selector/edit/edit" -> {
                val params = entry.params
                BookCommonPaytypeSelectorEditEditPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda418Lambda417(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda414Lambda413(actions) } },
                )
                return true
            }
            "pages/book/statistics/investment/investment/investment" -> {
                val params = entry.params
                BookStatisticsInvestmentInvestmentInvestmentPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda430Lambda429(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda434Lambda433(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda438Lambda437(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda446Lambda445(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda442Lambda441(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda450Lambda449(actions) } },
                    onNavigate = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda452Lambda451(actions, event, p)
                        }
                    },
                )
                return true
            }
            "pages/book/shenpi/select_churu/select_churu" -> {
                val params = entry.params
                // This page's parameter shapes differ from the other pages. Here onNavigate receives
                // the (event, p) pair, and onBack takes no arguments. Swapping this wiring would
                // route page events into the wrong handler.
                SelectChuru(
                    params = params,
                    onNavigate = remember(actions) {
                        { event, p ->
                            renderChunk1Lambda454Lambda453(actions, event, p)
                        }
                    },
                    onBack = remember(actions) { { renderChunk1Lambda456Lambda455(actions) } },
                )
                return true
            }
            "pages/book/manage/appr/approval/approval" -> {
                val params = entry.params
                BookManageApprApprovalPage(
                    params = params,
                    onBack = remember(actions) { { renderChunk1Lambda458Lambda457(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda462Lambda461(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda466Lambda465(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda470Lambda469(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda474Lambda473(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda478Lambda477(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda482Lambda481(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda486Lambda485(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda490Lambda489(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda494Lambda493(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda498Lambda497(actions) } },
                    onNavigate = remember(actions) {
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
                    onBack = remember(actions) { { renderChunk1Lambda502Lambda501(actions) } },
                    onNavigate = remember(actions) {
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

// Small route handlers that either go back or push a named route with its params
// onto a RouteActions target.

    /**
     * Every handler in this object is private and holds no state, so it can only be reached from
     * inside ConvertedRouteRegistry. Each one makes exactly one call on the RouteActions it is
     * given. Renaming one only affects references within this object.
     */
    private fun renderChunk1Lambda318Lambda317(
        actions: RouteActions,
    ) {
        // This handler reads nothing but the target, so it behaves the same on every call. Whether
        // going back from the first screen does anything is left entirely to navBack.
        actions.navBack()
    }

    /**
     * The name and params arrive here and are passed to pushName unchanged, with no check,
     * trimming or copying. An empty name, an empty map or duplicate-looking keys reach pushName
     * exactly as the caller built them. Any validation has to happen inside pushName or before
     * this call.
     */
    private fun renderChunk1Lambda320Lambda319(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        // The argument order is name first, then params, matching the parameter order of this
        // handler. Swapping them would not compile, because the types differ.
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda322Lambda321(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * Like every push handler here, this one keeps no reference to params after the call. If the
     * caller changes a mutable map later, this handler neither guards against that nor depends on
     * it.
     */
    private fun renderChunk1Lambda324Lambda323(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda326Lambda325(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda328Lambda327(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda330Lambda329(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda332Lambda331(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda334Lambda333(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda336Lambda335(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda338Lambda337(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda340Lambda339(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * An exception thrown by navBack is not caught here and passes straight to whoever invoked the
     * handler.
     */
    private fun renderChunk1Lambda342Lambda341(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * Any exception thrown by pushName, for example for an unknown name, passes to the caller
     * unchanged. Nothing in this object catches or records it.
     */
    private fun renderChunk1Lambda344Lambda343(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda346Lambda345(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda348Lambda347(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * Two back-only handlers follow each other here, unlike the usual back/push alternation.
     * Nothing ties a back handler to the push handler next to it, so any one of them can be
     * changed or removed without touching its neighbour.
     */
    private fun renderChunk1Lambda350Lambda349(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda352Lambda351(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda354Lambda353(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda356Lambda355(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda358Lambda357(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda360Lambda359(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * This starts a run of consecutive back-only handlers. They are identical in body, yet each is
     * a separate member, so changing one leaves the others as they are.
     */
    private fun renderChunk1Lambda362Lambda361(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda364Lambda363(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda366Lambda365(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda368Lambda367(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda370Lambda369(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda372Lambda371(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda374Lambda373(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda376Lambda375(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda378Lambda377(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda380Lambda379(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda382Lambda381(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda384Lambda383(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda386Lambda385(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda388Lambda387(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda390Lambda389(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda392Lambda391(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda394Lambda393(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda396Lambda395(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda398Lambda397(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda400Lambda399(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda402Lambda401(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda404Lambda403(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * This is the longest run of back-only handlers in the object. Merging them into one function
     * would also mean updating every internal reference to the names being removed.
     */
    private fun renderChunk1Lambda406Lambda405(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda408Lambda407(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda410Lambda409(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda412Lambda411(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda414Lambda413(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda416Lambda415(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda418Lambda417(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * The params map is forwarded as a read-only Map view. That stops this code from changing it,
     * but it does not make the map immutable for whoever created it.
     */
    private fun renderChunk1Lambda420Lambda419(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda422Lambda421(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda424Lambda423(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda426Lambda425(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda428Lambda427(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda430Lambda429(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda432Lambda431(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda434Lambda433(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda436Lambda435(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda438Lambda437(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * The handler returns Unit whatever pushName does, so any result pushName might produce is
     * dropped at this point.
     */
    private fun renderChunk1Lambda440Lambda439(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda442Lambda441(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda444Lambda443(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda446Lambda445(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda448Lambda447(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda450Lambda449(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda452Lambda451(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * Declaration order inside an object has no effect in Kotlin, so this handler sitting ahead of
     * the 454/453 pair changes nothing about how either is resolved or called. Renumbering or
     * sorting these members is a pure layout change.
     */
    private fun renderChunk1Lambda456Lambda455(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * The numeric suffix carries no behaviour. This pair can be moved back after 456/455 without
     * any effect, because handlers are looked up by name and never by position.
     */
    private fun renderChunk1Lambda454Lambda453(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda458Lambda457(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda460Lambda459(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda462Lambda461(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * Handlers with the same signature are interchangeable in behaviour. The only thing that
     * separates them is the name under which they are referenced.
     */
    private fun renderChunk1Lambda464Lambda463(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda466Lambda465(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda468Lambda467(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda470Lambda469(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda472Lambda471(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda474Lambda473(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda476Lambda475(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda478Lambda477(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda480Lambda479(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda482Lambda481(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda484Lambda483(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda486Lambda485(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda488Lambda487(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda490Lambda489(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda492Lambda491(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda494Lambda493(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda496Lambda495(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    private fun renderChunk1Lambda498Lambda497(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    private fun renderChunk1Lambda500Lambda499(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }

    /**
     * This is the last back handler. It has the same single navBack call and no return value, so
     * callers cannot tell here whether the back step succeeded.
     */
    private fun renderChunk1Lambda502Lambda501(
        actions: RouteActions,
    ) {
        actions.navBack()
    }

    /**
     * This is the last push handler. Like the others, it adds no default params and no route
     * prefix, so the name must already be in the form pushName expects.
     */
    private fun renderChunk1Lambda504Lambda503(
        actions: RouteActions,
        name: String,
        params: Map<String, Any?>,
    ) {
        actions.pushName(name, params)
    }


/**
 * Maps normalized route names to manage pages. Each route string repeats its last path segment,
 * such as "contacts/contacts", which keeps the pattern directory plus file name; a new entry must
 * follow the same form to match.
 */

    // Composes the manage page matching the route name; returns false when no page of this chunk matches.
    @Composable
    private fun renderChunk2(
        normalizedName: String,
        route: RouteEntry,
        actions: RouteActions
    ): Boolean {
        // Each branch runs exactly one page composable, so at most one page is composed per call.
        // A name not listed here falls to the else branch and yields false, leaving the caller
        // free to try another chunk; adding a page here without its route string means it is never
        // reached.
        return when (normalizedName) {
            "pages/book/manage/contacts/contacts/contacts" -> {
                // The page receives the route params as they come. Any parsing or defaulting of
                // missing keys happens inside the page.
                val params = route.params
                // The goBack lambda is remembered with actions as the key, so recomposition hands
                // the page the same callback instance until actions changes. A fresh lambda on
                // every recomposition would look like a changed parameter and stop the page from
                // skipping.
                val onBack = remember(actions) { { actions.navBack() } }
                // Keyed on actions like onBack. The lambda forwards the target name and its query
                // map unchanged, with null values allowed, so the receiving page has to cope with
                // absent or null entries itself.
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsContactsPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/date_range/date_range" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsDateRangePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/history/history" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsHistoryPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/history_info/history_info",
            "pages/book/manage/contacts/history-info/history-info" -> {
                // Both the underscore and the hyphen spelling of history_info reach the same page.
                // Dropping either label would make links that use that spelling fall through to
                // false.
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                // Only this page receives a counted back. The delta is passed straight to
                // navBack(delta), so the page chooses how many entries to pop. The single-step
                // onBack is still passed alongside it.
                val onBackBy = remember(actions) { { delta: Int -> actions.navBack(delta) } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsHistoryInfoPage(params, onBack, onBackBy, onNavigate)
                true
            }
            "pages/book/manage/contacts/info/info" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsInfoPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/invite/invite" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsInvitePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/role/role" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsRolePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/select_role/select_role" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsSelectRolePage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/shops/shops" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsShopsPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/roles/edit/edit" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                // This page and the others called with a fully qualified name are not imported
                // above. The qualified call resolves them in place, and the behaviour is the same
                // as the imported pages.
                cn.valrorio.book.pages.book.manage.contacts.roles.edit.BookManageContactsRolesEditPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/contacts/roles/sort/sort" -> {
                // Sort gets only params and onBack, with no navigate callback, so it can only
                // return and cannot open another route.
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                cn.valrorio.book.pages.book.manage.contacts.roles.sort.BookManageContactsRolesSortPage(
                    params, onBack
                )
                true
            }
            "pages/book/manage/contacts/record/create/create" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.contacts.record.create.BookManageContactsRecordCreateCreatePage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/contacts/record/files/files" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageContactsRecordFilesFilesPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/contacts/record/record/record" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.contacts.record.record.BookManageContactsRecordRecordPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/approval/approval" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.approval.BookManageExportApprovalPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/assess/assess" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageExportAssessPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/attendance/attendance" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.attendance.BookManageExportAttendancePage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/car/car" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageExportCarPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/customer/customer" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.customer.BookManageExportCustomerPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/daily/daily" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageExportDailyPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/export/export" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageExportExportPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/export/investment/investment" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.investment.BookManageExportInvestmentPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/export/record/record" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.export.record.BookManageExportRecordPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/permission/export/export" -> {
                // Like sort, the permission export page is built without onNavigate and can only
                // go back.
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                cn.valrorio.book.pages.book.manage.permission.export.BookManagePermissionExportPage(
                    params, onBack
                )
                true
            }
            "pages/book/manage/permission/permission/permission" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                cn.valrorio.book.pages.book.manage.permission.permission.BookManagePermissionPage(
                    params, onBack, onNavigate
                )
                true
            }
            "pages/book/manage/permission/tip/tip" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManagePermissionTipPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/linkbookset/linkbookset" -> {
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                val onNavigate = remember(actions) {
                    { name: String, query: Map<String, Any?> -> actions.pushName(name, query) }
                }
                BookManageLinkbooksetPage(params, onBack, onNavigate)
                true
            }
            "pages/book/manage/links/links" -> {
                // Links is the last entry and, like sort and permission export, gets back
                // navigation only.
                val params = route.params
                val onBack = remember(actions) { { actions.navBack() } }
                BookManageLinksPage(params, onBack)
                true
            }
            else -> false
        }
    }

// Helper functions that each forward a navigation step to RouteActions,
// either going back (navBack) or pushing a named route (pushName).

    @JvmStatic
    internal fun back505(actions: RouteActions): Unit {
        // This is the no-argument navBack overload, not navBack(Int). Changing it to navBack(1)
        // only keeps the same behaviour if RouteActions treats the two the same way.
        actions.navBack()
    }

    /**
     * Every push helper has the same signature and body. Because the object keeps no state, any
     * two helpers with the same shape behave the same for the same RouteActions and arguments.
     */
    @JvmStatic
    internal fun push507(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        // The name and params go through untouched: this layer neither checks that the name is a
        // known route nor drops null values from the map, since the map type allows them.
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back509(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push511(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back513(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push515(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back517(actions: RouteActions): Unit {
        actions.navBack()
    }

    // Goes back the given number of steps.
    @JvmStatic
    internal fun backSteps519(actions: RouteActions, steps: Int): Unit {
        // The step count is passed through unchanged, with no range check here, so zero, negative
        // or oversized values get whatever handling RouteActions.navBack(Int) gives them.
        actions.navBack(steps)
    }

    @JvmStatic
    internal fun push521(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back523(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push525(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back527(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push529(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back531(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push533(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back535(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push537(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back539(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push541(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back543(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push545(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back547(actions: RouteActions): Unit {
        actions.navBack()
    }

    /**
     * The two back helpers here, like the pair at 239 and 244, sit next to each other with no push
     * between them. Each is still a separate entry point, so callers that use either one keep
     * working only while both exist.
     */
    @JvmStatic
    internal fun back549(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push551(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back553(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push555(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back557(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push559(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back561(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push563(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back565(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push567(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back569(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push571(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back573(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push575(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back577(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push579(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back581(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push583(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back585(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push587(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back589(actions: RouteActions): Unit {
        actions.navBack()
    }

    /**
     * Params are read only as a Map, so a caller's MutableMap changed after this call is seen by
     * RouteActions only if that class keeps the reference. Nothing here copies it.
     */
    @JvmStatic
    internal fun push591(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back593(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push595(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back597(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun back599(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push601(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back603(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push605(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back607(actions: RouteActions): Unit {
        actions.navBack()
    }

    @JvmStatic
    internal fun push609(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    @JvmStatic
    internal fun back611(actions: RouteActions): Unit {
        actions.navBack()
    }

/**
 * Dispatches a subset of page routes by exact path string. Each branch calls its page composable
 * once and returns true; unmatched names return false so the caller can try another registry or
 * fall back.
 */

    /**
     * Draws the page registered for [normalizedName] with the route's params and action callbacks.
     * Returns false when the name is not one of the routes handled here.
     */
    @Composable
    private fun renderChunk3(normalizedName: String, route: RouteEntry, actions: RouteActions): Boolean {
        // Matching is exact and case-sensitive on the whole string, so callers must pass the name
        // already normalized: no leading slash, no query string, no file suffix. Because every
        // label is distinct, branch order does not change which page is drawn.
        when (normalizedName) {
        "pages/book/manage/manage/book_manage" -> run {
    // Params are handed to the page unchanged. Any parsing or defaulting of missing keys happens
    // inside the page.
    val params = route.params
    // The lambda is remembered with `actions` as the key, so the page receives the same callback
    // instance on every recomposition. It is rebuilt only when a different `actions` object
    // arrives. Without remember, a fresh lambda each pass would count as a changed parameter and
    // could recompose the page needlessly.
    val onAction = remember(actions) {
        { -> renderChunk3Lambda614Lambda613(actions) }
    }
    // This is keyed on `actions` like onAction, so both callbacks always point at the same actions
    // object. Callers must not expect them to see mutations made by swapping fields inside
    // `actions`, only replacement of the object itself.
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda616Lambda615(actions, name, args) }
    }
            // Only one branch runs per call, so at most one page composable is emitted. When the
            // route name changes, Compose leaves the old branch's group, which discards its
            // remembered callbacks and page state.
            BookManagePage(params, onAction, onEvent)
            return true
        }

        "pages/book/manage/sync_shop/sync_shop" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda618Lambda617(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda620Lambda619(actions, name, args) }
    }
            BookManageSyncShopPage(params, onAction, onEvent)
            return true
        }

        "pages/book/manage/transfer/transfer" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda622Lambda621(actions) }
    }
    // Unlike the other routes, this onEvent takes a single Int, matching BookManageTransferPage's
    // parameter. It cannot share the name-and-args handler shape.
    val onEvent = remember(actions) {
        { value: Int -> renderChunk3Lambda624Lambda623(actions, value) }
    }
            // The argument order must be params, onAction, onEvent. Every page here uses this
            // positional order.
            BookManageTransferPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/battery_report/battery_report" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda626Lambda625(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda628Lambda627(actions, name, args) }
    }
            DiscoverBatteryReportBatteryReportPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/details/details" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda630Lambda629(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda632Lambda631(actions, name, args) }
    }
            DiscoverBatteryReportDetailsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/example/example" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda634Lambda633(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda636Lambda635(actions, name, args) }
    }
            DiscoverBatteryReportExamplePage(params, onAction, onEvent)
            return true
        }

        "pages/discover/battery_report/permission/permission" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda638Lambda637(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda640Lambda639(actions, name, args) }
    }
            DiscoverBatteryReportPermissionPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/books/bills/bills" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda642Lambda641(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda644Lambda643(actions, name, args) }
    }
            DiscoverBooksBillsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/books/contacts/contacts" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda646Lambda645(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda648Lambda647(actions, name, args) }
    }
            DiscoverBooksContactsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/report_records/report_records" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda650Lambda649(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda652Lambda651(actions, name, args) }
    }
            DiscoverReportRecordsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_error/error_info" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda654Lambda653(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda656Lambda655(actions, name, args) }
    }
            DiscoverVinErrorErrorInfoPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_error/vin_error" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda658Lambda657(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda660Lambda659(actions, name, args) }
    }
            DiscoverVinErrorVinErrorPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_filter/vin_filter" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda662Lambda661(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda664Lambda663(actions, name, args) }
    }
            DiscoverVinFilterPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_license/vin_license" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda666Lambda665(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda668Lambda667(actions, name, args) }
    }
            DiscoverVinLicensePage(params, onAction, onEvent)
            return true
        }

        "pages/discover/vin_records/vin_records" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda670Lambda669(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda672Lambda671(actions, name, args) }
    }
            DiscoverVinRecordsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/details/details" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda674Lambda673(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda676Lambda675(actions, name, args) }
    }
            DiscoverWholesaleDetailsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/kaopu/kaopu" -> run {
    val params = route.params
    // This page accepts only params and onAction, so no event lambda is created or remembered for
    // this route.
    val onAction = remember(actions) {
        { -> renderChunk3Lambda696Lambda695(actions) }
    }
            // Its lambda indices are out of sequence with the surrounding branches. The helper
            // names are referenced individually, so moving branches around does not require
            // renumbering.
            DiscoverWholesaleKaopuPage(params, onAction)
            return true
        }

        "pages/discover/wholesale/order/order" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda678Lambda677(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda680Lambda679(actions, name, args) }
    }
            DiscoverWholesaleOrderPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/contract/contract" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda682Lambda681(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda684Lambda683(actions, name, args) }
    }
            DiscoverWholesaleContractPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/signature/signature" -> run {
    // Like kaopu and fuwu, the signature route wires only onAction. Events from this page are not
    // forwarded through `actions`.
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda686Lambda685(actions) }
    }
            DiscoverWholesaleSignaturePage(params, onAction)
            return true
        }

        "pages/discover/wholesale/books/books" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda688Lambda687(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda690Lambda689(actions, name, args) }
    }
            DiscoverWholesaleBooksPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/evaluation/evaluation" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda692Lambda691(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda694Lambda693(actions, name, args) }
    }
            DiscoverWholesaleEvaluationPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/fuwu/fuwu" -> run {
    // This is an onAction-only route, the same shape as signature and kaopu.
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda698Lambda697(actions) }
    }
            DiscoverWholesaleFuwuPage(params, onAction)
            return true
        }

        "pages/discover/wholesale/publish/bills/bills" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda700Lambda699(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda702Lambda701(actions, name, args) }
    }
            DiscoverWholesalePublishBillsPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/publish/books/books" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda704Lambda703(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda706Lambda705(actions, name, args) }
    }
            DiscoverWholesalePublishBooksPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/published/published" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda708Lambda707(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda710Lambda709(actions, name, args) }
    }
            DiscoverWholesalePublishedPage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/wholesale/wholesale" -> run {
    // The wholesale and wholesale_info branches use helper pairs in the reverse of their numeric
    // order. Each branch still calls its own distinct pair, so nothing is shared between them.
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda716Lambda715(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda718Lambda717(actions, name, args) }
    }
            DiscoverWholesaleWholesalePage(params, onAction, onEvent)
            return true
        }

        "pages/discover/wholesale/wholesale_info/wholesale_info" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda712Lambda711(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda714Lambda713(actions, name, args) }
    }
            DiscoverWholesaleWholesaleInfoPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/chat" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda720Lambda719(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda722Lambda721(actions, name, args) }
    }
            MsgChatPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/components/chat_list/car/car" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda724Lambda723(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda726Lambda725(actions, name, args) }
    }
            MsgChatComponentsChatListCarPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/components/chat_list/chat_list" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda728Lambda727(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda730Lambda729(actions, name, args) }
    }
            MsgChatComponentsChatListPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/components/wholesale_car/wholesale_car" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda732Lambda731(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda734Lambda733(actions, name, args) }
    }
            MsgChatComponentsWholesaleCarPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/chat/js/emoji" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda736Lambda735(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda738Lambda737(actions, name, args) }
    }
            MsgChatJsEmojiPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/choose_car/choose_car", "pages/msg/choose-car/choose-car" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda740Lambda739(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda742Lambda741(actions, name, args) }
    }
            // Both spellings share one call site, so the remembered callbacks belong to this
            // single branch. Switching between the two spellings with the same `actions` keeps the
            // same lambdas.
            MsgChooseCarPage(params, onAction, onEvent)
            return true
        }

        "pages/msg/message/item/item" -> run {
    val params = route.params
    val onAction = remember(actions) {
        { -> renderChunk3Lambda744Lambda743(actions) }
    }
    val onEvent = remember(actions) {
        { name: String, args: Map<String, Any?> -> renderChunk3Lambda746Lambda745(actions, name, args) }
    }
            MsgMessageItemPage(params, onAction, onEvent)
            return true
        }

            else -> return false
        }
    }

// Small route-handling callbacks: each one either steps back through the
// navigation stack or pushes a named route with its parameters onto it.

    /**
     * Every handler lives in the companion object, so none of them holds instance state and each
     * needs only the RouteActions passed in. The class is never instantiated to use them.
     */

        @JvmStatic
        internal fun renderChunk3Lambda614Lambda613(actions: RouteActions) {
            // The no-argument navBack is used here, not navBack(count), so whatever default step
            // count RouteActions defines applies.
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda616Lambda615(actions: RouteActions, name: String, params: Map<String, Any?>) {
            // Name and params are forwarded unchanged, with no check for an empty name or a null
            // map value. Any validation is left to pushName.
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda618Lambda617(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda620Lambda619(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda622Lambda621(actions: RouteActions) {
            actions.navBack()
        }

        // Steps back the given number of pages.
        @JvmStatic
        internal fun renderChunk3Lambda624Lambda623(actions: RouteActions, count: Int) {
            // Count is passed through as given. Zero, negative, or a count larger than the stack
            // depth is handled however navBack(count) handles it, not here.
            actions.navBack(count)
        }

        @JvmStatic
        internal fun renderChunk3Lambda626Lambda625(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda628Lambda627(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda630Lambda629(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda632Lambda631(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda634Lambda633(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda636Lambda635(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda638Lambda637(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda640Lambda639(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda642Lambda641(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda644Lambda643(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda646Lambda645(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda648Lambda647(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda650Lambda649(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda652Lambda651(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda654Lambda653(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda656Lambda655(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda658Lambda657(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda660Lambda659(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda662Lambda661(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda664Lambda663(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda666Lambda665(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda668Lambda667(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda670Lambda669(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda672Lambda671(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda674Lambda673(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda676Lambda675(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda678Lambda677(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda680Lambda679(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda682Lambda681(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda684Lambda683(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda686Lambda685(actions: RouteActions) {
            actions.navBack()
        }

        /**
         * This handler and the one before it have identical bodies. They stay separate functions
         * because each name is a distinct entry point that callers bind to individually.
         */
        @JvmStatic
        internal fun renderChunk3Lambda688Lambda687(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda690Lambda689(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda692Lambda691(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda694Lambda693(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda696Lambda695(actions: RouteActions) {
            actions.navBack()
        }

        /**
         * This and the next two handlers all just call navBack. Callers bind to each by name, so
         * merging them would break those references.
         */
        @JvmStatic
        internal fun renderChunk3Lambda698Lambda697(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda700Lambda699(actions: RouteActions) {
            actions.navBack()
        }

        /**
         * Handlers come in pairs in this pattern: a back handler followed by a push handler. Where
         * a name's parameter list has name and params, it delegates to pushName, otherwise to
         * navBack.
         */
        @JvmStatic
        internal fun renderChunk3Lambda702Lambda701(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda704Lambda703(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda706Lambda705(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda708Lambda707(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda710Lambda709(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda712Lambda711(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda714Lambda713(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda716Lambda715(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda718Lambda717(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda720Lambda719(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda722Lambda721(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda724Lambda723(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda726Lambda725(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda728Lambda727(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda730Lambda729(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda732Lambda731(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda734Lambda733(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda736Lambda735(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda738Lambda737(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda740Lambda739(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda742Lambda741(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }

        @JvmStatic
        internal fun renderChunk3Lambda744Lambda743(actions: RouteActions) {
            actions.navBack()
        }

        @JvmStatic
        internal fun renderChunk3Lambda746Lambda745(actions: RouteActions, name: String, params: Map<String, Any?>) {
            actions.pushName(name, params)
        }


    /**
     * Returns true only after calling the page for an exact, case-sensitive path match, and false
     * when the path is not in this chunk. No trimming or normalising happens, so
     * "pages/shop/car/details/details/" with a trailing slash would not match.
     */
    @Composable
    private fun renderChunk4(
        path: String,
        entry: RouteEntry,
        actions: RouteActions,
    ): Boolean {
        // Paths are split across two when blocks. Each matching branch returns at once, so falling
        // out of the first block just means "try the second".
        when (path) {
            "pages/msg/service/components/chat_list/chat_list" -> {
                // params is passed through as is. Whether the map is empty, and which keys it
                // holds, is for each page to handle.
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.service.components.chat_list.MsgServiceComponentsChatListPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack747(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName749(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                // The true result tells Render to stop trying later chunks. A branch that draws a
                // page but returns false would let a later chunk draw a second page for the same
                // path.
                return true
            }
            "pages/msg/service/service" -> {
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.service.MsgServicePage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack751(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName753(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/msg/service/wx" -> {
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.service.MsgServiceWxPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack755(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName757(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/msg/uinfo/uinfo" -> {
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.uinfo.MsgUinfoPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack759(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName761(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/coin_shop/my_coin/components/expired/expired" -> {
                val routeParams = entry.params
                // Some pages, such as this one, take only onNavigate and no onRebuild, so they
                // have no callback to rebuild with a new path and params.
                cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired.ExpiredPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack763(actions) } },
                )
                return true
            }
            "pages/payment/coin_shop/my_coin/components/get/get" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get.GetPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack765(actions) } },
                )
                return true
            }
            "pages/payment/coin_shop/my_coin/components/use/use" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use.UsePage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack767(actions) } },
                )
                return true
            }
            "pages/payment/live_streaming/dy_detail" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingDyDetailPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack773(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName775(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/dy_auth", "pages/payment/live-streaming/dy-auth" -> {
                val routeParams = entry.params
                // Helper numbering is not in path order (770/772 here come after 774/776 above).
                // Each branch still calls its own pair of helpers, so moving a branch does not
                // require renumbering.
                cn.valrorio.payment.pages.payment.live_streaming.DyAuth(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack769(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName771(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/dy_info" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingDyInfoPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack777(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName779(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/flow" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingFlowPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack781(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName783(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/ks_auth" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.KsAuthPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack785(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName787(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/ks_detail" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingKsDetailPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack789(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName791(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/ks_info" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingKsInfoPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack793(actions) } },
                )
                // KsInfo gets no onRebuild, unlike the other live_streaming pages in this chunk.
                return true
            }
            "pages/payment/live_streaming/live_streaming" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.LiveStreamingPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack795(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName797(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/battery_report/battery_report" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.battery_report.ShopCarBatteryReportPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack801(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName803(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/claim_settlement/claim_settlement" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.claim_settlement.ShopCarClaimSettlementPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack805(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName807(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/details/components/agency/agency" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.components.agency.ShopCarDetailsComponentsAgencyPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack809(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName811(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
        }
        // Second half of this chunk's paths. It is reached only when the first when block matched
        // nothing.
        when (path) {
            "pages/shop/car/details/components/info/info" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.components.info.ShopCarDetailsComponentsInfoPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack813(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName815(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/details/components/setting/setting" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.components.setting.ShopCarDetailsComponentsSettingPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack817(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName819(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/details/details" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.ShopCarDetailsPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack821(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName823(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/download/download" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.download.ShopCarDownloadPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack825(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName827(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/introduce/introduce" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.introduce.ShopCarIntroducePage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack829(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName831(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/location/location" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.location.ShopCarLocationPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack833(actions) } },
                )
                // Location gets only onNavigate, so it has no rebuild callback.
                return true
            }
            "pages/shop/car/maintenance/maintenance" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.maintenance.ShopCarMaintenancePage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack835(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName837(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/mileagerecord/mileagerecord" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.mileagerecord.ShopCarMileagerecordPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack839(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName841(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/records/records" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.records.ShopCarRecordsPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack843(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName845(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/remarks/remarks" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.remarks.ShopCarRemarksPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack847(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName849(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/share/err/err" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.share.err.ShopCarShareErrPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack851(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName853(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/share/stores/stores" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.share.stores.ShopCarShareStoresPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack855(actions) } },
                    onNavigate = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4PushName857(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/common/shop-sort/shop-sort" -> {
                // The path uses hyphens ("shop-sort") while the package uses underscores
                // (shop_sort). The string must match the incoming route exactly, not the package
                // name.
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.common.shop_sort.ShopCommonShopSortPage(
                    params = routeParams,
                    onBack = remember(actions) { { renderChunk4NavBack799(actions) } },
                )
                // Same return-true contract as the branches above. Removing the return would fall
                // through to the final `return false`, and Render would then keep trying chunks 5
                // to 21 after this page was already drawn.
                return true
            }
        }
        // Reached only when neither when block matched, which hands the path to the next chunk in
        // Render.
        return false
    }

// Small helper functions that forward navigation-back and push-by-name requests
// to a RouteActions instance.
    /**
     * Every function here is a one-line pass-through: nothing is checked, caught or changed, so
     * any failure or effect comes from the RouteActions implementation alone.
     */
    internal fun renderChunk4NavBack747(actions: RouteActions) { actions.navBack() }
    /**
     * The name and params map go to pushName unchanged; an empty map or null values inside it are
     * passed along as they are, with no filtering.
     */
    internal fun renderChunk4PushName749(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * This body is identical to renderChunk4NavBack747; callers depend on the distinct name, so
     * changing one does not change the others.
     */
    internal fun renderChunk4NavBack751(actions: RouteActions) { actions.navBack() }
    /**
     * Same forwarding as renderChunk4PushName749; params is read-only here, so this object never
     * alters the caller's map.
     */
    internal fun renderChunk4PushName753(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack755(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName757(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack759(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName761(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * From here the NavBack and PushName functions no longer strictly alternate; the suffix number
     * is the only thing telling them apart, so keep each name exactly as it is.
     */
    internal fun renderChunk4NavBack763(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack765(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack767(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack769(actions: RouteActions) { actions.navBack() }
    /**
     * Duplicate key names or routes are not detected here; whatever pushName does with a repeated
     * or unknown name is what the caller gets.
     */
    internal fun renderChunk4PushName771(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack773(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName775(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack777(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName779(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack781(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName783(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack785(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName787(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * Each back request is forwarded exactly once per call, so calling two of these in a row asks
     * RouteActions to go back twice.
     */
    internal fun renderChunk4NavBack789(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName791(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack793(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack795(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName797(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack799(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack801(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName803(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack805(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName807(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack809(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName811(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack813(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName815(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack817(actions: RouteActions) { actions.navBack() }
    /**
     * Members are internal, so only code in the same module can call them; renaming or removing
     * one breaks those callers at compile time, not at run time.
     */
    internal fun renderChunk4PushName819(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack821(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName823(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack825(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName827(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack829(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName831(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack833(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4NavBack835(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName837(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack839(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName841(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack843(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName845(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack847(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName849(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack851(actions: RouteActions) { actions.navBack() }
    internal fun renderChunk4PushName853(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    internal fun renderChunk4NavBack855(actions: RouteActions) { actions.navBack() }
    /**
     * Being an object, this holds no state of its own; the RouteActions passed in decides which
     * navigation stack is affected.
     */
    internal fun renderChunk4PushName857(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }

/**
 * Each route name maps to exactly one page. Adding a page means adding a branch to renderChunk5
 * that composes the page and then yields true.
 */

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
                    onBack = { renderChunk5NavBack859(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName861(actions, target, params)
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
                    onBack = { renderChunk5NavBack863(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName865(actions, target, params)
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
                    onBack = { renderChunk5NavBack867(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName869(actions, target, params)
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
                    onBack = { renderChunk5NavBack871(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName873(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/address/address/address" -> {
                // The path really has "address" three times. Shortening it to "address/address"
                // would stop the match and make this function return false.
                ShopManageAddressPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack875(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName877(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/corp_license/corp_license" -> {
                ShopManageCorpLicensePage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack879(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName881(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/manage/shop_manage" -> {
                // The last segment is "shop_manage", not a repeat of "manage". The key follows the
                // incoming name, not the folder name.
                ShopManageShopManagePage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack883(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName885(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/code/code" -> {
                ShopManageMarketsCodePage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack887(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName889(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/info/info" -> {
                ShopManageMarketsInfoPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack891(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName893(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/invite/invite" -> {
                ShopManageMarketsInvitePage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack895(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName897(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/markets/markets/markets" -> {
                ShopManageMarketsPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack899(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName901(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/manage/number/number" -> {
                ShopManageNumberPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack903(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName905(actions, target, params)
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
                    onBack = { renderChunk5NavBack907(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName909(actions, target, params)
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
                    onBack = { renderChunk5NavBack915(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName917(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/popularize/article/details/details" -> {
                ShopPopularizeArticleDetailsPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack911(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName913(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/popularize/statistics/cars/cars" -> {
                ShopPopularizeStatisticsCarsPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack919(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName921(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/like_activity/like_activity" -> {
                ShopPrizeComponentsLikeActivityPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack923(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName925(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_direct/prize_direct" -> {
                ShopPrizeComponentsPrizeDirectPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack927(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName929(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_like/prize_like" -> {
                ShopPrizeComponentsPrizeLikePage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack931(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName933(actions, target, params)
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
                    onBack = { renderChunk5NavBack935(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName937(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_record/prize_record" -> {
                // The "prize_record/components/item" branch above shares a prefix with this one.
                // Since equality is exact, neither key shadows the other.
                ShopPrizeComponentsPrizeRecordPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack939(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName941(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/prize/components/prize_setting/prize_setting" -> {
                ShopPrizeComponentsPrizeSettingPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack943(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName945(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/prize/sms_log/components/item" -> {
                // This sits under "sms_log", not under "prize/prize". Its key is unrelated to the
                // prize_record item page, although both end the same way.
                ShopPrizeSmsLogComponentsItemPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack947(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName949(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/car" -> {
                // "share/car/car" is the parent share page. The "share/car/components/..." entries
                // below are separate routes with their own pages, not nested inside this one.
                ShopShareCarPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack951(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName953(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/link" -> {
                // The share component keys end in the component name with no repeated segment
                // ("components/link", not "link/link").
                ShopShareCarComponentsLinkPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack955(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName957(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/pdf" -> {
                ShopShareCarComponentsPdfPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack959(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName961(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/poster" -> {
                ShopShareCarComponentsPosterPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack963(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName965(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/pricetag" -> {
                ShopShareCarComponentsPricetagPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack967(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName969(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/pricetag_custom" -> {
                // "pricetag_custom" is its own key. A name that only starts with "pricetag" does
                // not reach the pricetag branch above.
                ShopShareCarComponentsPricetagCustomPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack971(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName973(actions, target, params)
                    },
                )
                true
            }

            "pages/shop/share/car/components/video" -> {
                ShopShareCarComponentsVideoPage(
                    params = entry.params,
                    onBack = { renderChunk5NavBack975(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName977(actions, target, params)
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
                    onBack = { renderChunk5NavBack979(actions) },
                    onNavigate = { target, params ->
                        renderChunk5PushName981(actions, target, params)
                    },
                )
                // This is the last matched branch. Any other name falls through to false, and in
                // that case nothing has been composed by this function.
                true
            }

            else -> false
        }

// Small helpers that each either go back in navigation or push a named route
// with its parameters onto a RouteActions target.

    /**
     * Each navBack helper forwards straight to RouteActions.navBack with no guard. Whether going
     * back from the first screen is ignored or fails depends only on the RouteActions
     * implementation, not on this object.
     */
    private fun renderChunk5NavBack859(actions: RouteActions): Unit {
        actions.navBack()
    }

    /**
     * Each pushName helper hands name and params to RouteActions.pushName unchanged, with no check
     * on an empty name or an empty map. What a blank name or missing key does is left wholly to
     * the RouteActions implementation.
     */
    private fun renderChunk5PushName861(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack863(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName865(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack867(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName869(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack871(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName873(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack875(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName877(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack879(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName881(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack883(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName885(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack887(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName889(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack891(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName893(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack895(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName897(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack899(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName901(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack903(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName905(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack907(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName909(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack911(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName913(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack915(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName917(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack919(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName921(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack923(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName925(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack927(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName929(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack931(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName933(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack935(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName937(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack939(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName941(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack943(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName945(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack947(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName949(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack951(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName953(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack955(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName957(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack959(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName961(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack963(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName965(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack967(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName969(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack971(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName973(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack975(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName977(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }

    private fun renderChunk5NavBack979(actions: RouteActions): Unit {
        actions.navBack()
    }

    private fun renderChunk5PushName981(actions: RouteActions, name: String, params: Map<String, Any?>): Unit {
        actions.pushName(name, params)
    }


/**
 * Route names are split across several renderChunk functions. Each one tests a fixed set of names
 * and reports whether it composed a page. A name that appears in more than one chunk resolves to
 * whichever chunk the caller tries first.
 */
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
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                // Returning right after composing means at most one page is emitted per call. It
                // also signals to the caller that the route was handled.
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_8" -> {
                ShopShareCarPostersDuantuDuantu8Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_1" -> {
                ShopShareCarPostersJiantuJiantu1Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_2" -> {
                ShopShareCarPostersJiantuJiantu2Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_3" -> {
                ShopShareCarPostersJiantuJiantu3Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_4" -> {
                ShopShareCarPostersJiantuJiantu4Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/jiantu/jiantu_5" -> {
                ShopShareCarPostersJiantuJiantu5Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_1" -> {
                // "zhanpai_1" and "zhanpai_10" are separate branches with no prefix matching.
                // "zhanpai_1" does not catch "zhanpai_10", "zhanpai_11" or "zhanpai_12".
                ShopShareCarPostersZhanpaiZhanpai1Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_10" -> {
                // The zhanpai routes in this chunk are 1, 10, 11 and 12 only. Any other zhanpai
                // number returns false from this function.
                ShopShareCarPostersZhanpaiZhanpai10Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_11" -> {
                ShopShareCarPostersZhanpaiZhanpai11Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/zhanpai/zhanpai_12" -> {
                ShopShareCarPostersZhanpaiZhanpai12Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_1" -> {
                ShopShareCarPostersYishouYishou1Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_2" -> {
                ShopShareCarPostersYishouYishou2Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_3" -> {
                ShopShareCarPostersYishouYishou3Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_4" -> {
                ShopShareCarPostersYishouYishou4Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_5" -> {
                ShopShareCarPostersYishouYishou5Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_6" -> {
                ShopShareCarPostersYishouYishou6Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/yishou/yishou_7" -> {
                ShopShareCarPostersYishouYishou7Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_1" -> {
                ShopShareCarPostersDuantuDuantu1Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_2" -> {
                ShopShareCarPostersDuantuDuantu2Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_3" -> {
                ShopShareCarPostersDuantuDuantu3Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_4" -> {
                ShopShareCarPostersDuantuDuantu4Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_5" -> {
                ShopShareCarPostersDuantuDuantu5Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/duantu/duantu_6" -> {
                ShopShareCarPostersDuantuDuantu6Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_2" -> {
                ShopShareCarPostersChangtuChangtu2Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_3" -> {
                ShopShareCarPostersChangtuChangtu3Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_4" -> {
                ShopShareCarPostersChangtuChangtu4Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }

            "pages/shop/share/car/posters/changtu/changtu_5" -> {
                ShopShareCarPostersChangtuChangtu5Page(
                    params = entry.params,
                    onBack = { actions.navBack() },
                    onNavigate = { route, params -> actions.pushName(route, params) }
                )
                return true
            }
        }
        // False means no route in this chunk matched and nothing was composed. The caller can then
        // try another chunk or a fallback. Returning true here would hide routes handled
        // elsewhere.
        return false
    }

// Small route-action handlers that navigate back or push a named route.
    /**
     * Every navBackRouteN in this object has the same body and only delegates to
     * actions.navBack(), so its behaviour on an empty back stack is whatever RouteActions does
     * there. No state is kept here, so calling it twice simply calls navBack twice.
     */
    fun navBackRoute14(actions: RouteActions) { actions.navBack() }
    /**
     * Every pushRouteN forwards name and params to actions.pushName unchanged, with no check here.
     * An empty name, an empty map, or null keys and values (the map type allows them) reach
     * pushName as given. The map is handed on as the same reference, so any change the caller
     * makes to it afterwards is seen by whatever pushName kept.
     */
    fun pushRoute14(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * Each numbered pair is a separate function even though the bodies match. Editing one pair,
     * for example adding a guard to pushRoute15, leaves the other numbers unchanged, so a rule
     * meant for all of them must be repeated in each.
     */
    fun navBackRoute15(actions: RouteActions) { actions.navBack() }
    fun pushRoute15(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute16(actions: RouteActions) { actions.navBack() }
    fun pushRoute16(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute17(actions: RouteActions) { actions.navBack() }
    fun pushRoute17(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute18(actions: RouteActions) { actions.navBack() }
    fun pushRoute18(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute19(actions: RouteActions) { actions.navBack() }
    fun pushRoute19(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute20(actions: RouteActions) { actions.navBack() }
    fun pushRoute20(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute21(actions: RouteActions) { actions.navBack() }
    fun pushRoute21(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute22(actions: RouteActions) { actions.navBack() }
    fun pushRoute22(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute23(actions: RouteActions) { actions.navBack() }
    fun pushRoute23(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute24(actions: RouteActions) { actions.navBack() }
    fun pushRoute24(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute25(actions: RouteActions) { actions.navBack() }
    fun pushRoute25(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute26(actions: RouteActions) { actions.navBack() }
    fun pushRoute26(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute27(actions: RouteActions) { actions.navBack() }
    fun pushRoute27(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute28(actions: RouteActions) { actions.navBack() }
    fun pushRoute28(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute29(actions: RouteActions) { actions.navBack() }
    fun pushRoute29(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    /**
     * Numbering runs from 14 to 41 with one navBack and one push function per number, giving 28
     * pairs. Callers pick a pair by its number, so renaming or renumbering one means changing
     * every caller that names it.
     */
    fun navBackRoute30(actions: RouteActions) { actions.navBack() }
    fun pushRoute30(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute31(actions: RouteActions) { actions.navBack() }
    fun pushRoute31(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute32(actions: RouteActions) { actions.navBack() }
    fun pushRoute32(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute33(actions: RouteActions) { actions.navBack() }
    fun pushRoute33(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute34(actions: RouteActions) { actions.navBack() }
    fun pushRoute34(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute35(actions: RouteActions) { actions.navBack() }
    fun pushRoute35(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute36(actions: RouteActions) { actions.navBack() }
    fun pushRoute36(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute37(actions: RouteActions) { actions.navBack() }
    fun pushRoute37(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute38(actions: RouteActions) { actions.navBack() }
    fun pushRoute38(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute39(actions: RouteActions) { actions.navBack() }
    fun pushRoute39(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute40(actions: RouteActions) { actions.navBack() }
    fun pushRoute40(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }
    fun navBackRoute41(actions: RouteActions) { actions.navBack() }
    /**
     * pushRoute41 is the last pair. A new route number needs both functions added, with the same
     * signatures as the pairs above.
     */
    fun pushRoute41(actions: RouteActions, name: String, params: Map<String, Any?>) { actions.pushName(name, params) }


/**
 * Each route name maps to exactly one page composable here. A name with no case here is reported
 * back to the caller as unmatched rather than rendered.
 */

  /** Shows the page whose route name matches [key]; returns whether one matched. */
  @Composable
  private fun renderChunk7(key: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Matching is exact string equality on the whole route name, so the order of cases has no
    // effect. For example, "zhanpai_1" does not match the "zhanpai_13" case, and a trailing slash
    // or different case matches nothing.
    when (key) {
      "pages/shop/share/car/posters/zhanpai/zhanpai_2" -> {
        // The entry's params are handed to the page unchanged. Any parsing or defaulting of
        // missing values is the page's own job.
        val params = entry.params
        // Every page here takes the same three arguments in the same order: the params, a callback
        // with no arguments, and a callback taking a path plus the next params. A page added to
        // this table must accept that same shape.
        ShopShareCarPostersZhanpaiZhanpai2Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1119(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1121(actions, path, nextParams) } },
        )
        // Returning true right after composing tells the caller this route was handled. The caller
        // should then render nothing else for this key.
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_3" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai3Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1123(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1125(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_4" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai4Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1127(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1129(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_5" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai5Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1131(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1133(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_6" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai6Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1135(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1137(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_7" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai7Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1139(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1141(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_8" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai8Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1143(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1145(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_9" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai9Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1147(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1149(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_13" -> {
        val params = entry.params
        // The cases for 13 to 18 sit after 9 in this table. That placement does not matter,
        // because no two keys can both equal the same string.
        ShopShareCarPostersZhanpaiZhanpai13Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1095(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1097(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_14" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai14Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1099(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1101(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_15" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai15Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1103(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1105(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_16" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai16Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1107(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1109(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_17" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai17Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1111(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1113(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhanpai/zhanpai_18" -> {
        val params = entry.params
        ShopShareCarPostersZhanpaiZhanpai18Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1115(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1117(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/modify/config/config" -> {
        val params = entry.params
        ShopShareModifyConfigPage(
          params,
          remember(actions) { { -> renderChunk7NavBack1195(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1197(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_custom" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideoCustomPage(
          params,
          remember(actions) { { -> renderChunk7NavBack1187(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1189(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/modify/audio/audio" -> {
        val params = entry.params
        ShopShareModifyAudioPage(
          params,
          remember(actions) { { -> renderChunk7NavBack1191(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1193(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/shop/components/js/cache" -> {
        val params = entry.params
        ShopShareShopComponentsJsCachePage(
          params,
          remember(actions) { { -> renderChunk7NavBack1203(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1205(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/shop/components/cars/cars" -> {
        val params = entry.params
        ShopShareShopComponentsCarsPage(
          params,
          remember(actions) { { -> renderChunk7NavBack1199(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1201(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_1" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideo1Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1175(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1177(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_2" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideo2Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1179(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1181(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/videos/video/video_3" -> {
        val params = entry.params
        ShopShareCarVideosVideoVideo3Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1183(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1185(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_1" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu1Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1151(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1153(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_2" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu2Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1155(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1157(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_3" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu3Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1159(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1161(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_4" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu4Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1163(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1165(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_5" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu5Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1167(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1169(actions, path, nextParams) } },
        )
        return true
      }
      "pages/shop/share/car/posters/zhongtu/zhongtu_6" -> {
        val params = entry.params
        ShopShareCarPostersZhongtuZhongtu6Page(
          params,
          remember(actions) { { -> renderChunk7NavBack1171(actions) } },
          remember(actions) { { path, nextParams -> renderChunk7PushName1173(actions, path, nextParams) } },
        )
        // This is the last matching case. Anything that reaches past it falls to the else branch,
        // which returns false without composing anything. Because of that, an empty or unknown key
        // leaves the screen empty for this chunk.
        return true
      }
      else -> return false
    }
  }

// Handlers that either go back one route or push a named route with its
// parameters.
    /**
     * The handlers keep no state of their own. Every effect goes through the RouteActions passed
     * in, so they can be called without creating an instance.
     */
        /**
         * The handlers come in pairs. Each NavBack handler's number is followed by a PushName
         * handler two higher, and the next NavBack is two higher again (1095, 1097, 1099, and so
         * on up to 1205). Keep this pattern when adding entries so that names stay unique.
         */
        fun renderChunk7NavBack1095(actions: RouteActions) {
            // Nothing here checks whether there is a route to go back to. What happens with
            // nothing left to pop is decided by RouteActions.navBack.
            actions.navBack()
        }
        /**
         * The name and params are supplied by the caller. This handler adds no route name or
         * defaults of its own.
         */
        fun renderChunk7PushName1097(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // The name and params are forwarded unchanged. An empty name, an empty map, or null
            // values in the map are not rejected here; handling them is left to
            // RouteActions.pushName.
            actions.pushName(name, params)
        }
        /**
         * This handler has the same body as renderChunk7NavBack1095. Changing one does not change
         * the others, so a change to back behaviour has to be made in each NavBack handler.
         */
        fun renderChunk7NavBack1099(actions: RouteActions) {
            actions.navBack()
        }
        /**
         * This handler has the same body as renderChunk7PushName1097. Each PushName handler
         * forwards on its own, so a change to push behaviour must be copied to every one of them.
         */
        fun renderChunk7PushName1101(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // params is typed Map<String, Any?>, so any value type, including null, reaches
            // pushName without conversion.
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1103(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1105(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1107(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1109(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // The call order is just a single call, so no step before or after pushName depends on
            // it here.
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1111(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1113(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1115(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1117(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1119(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1121(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1123(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1125(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1127(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1129(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        /**
         * Only navBack is called, and no parameters are passed. Any result data for the previous
         * route would have to travel some other way than through this handler.
         */
        fun renderChunk7NavBack1131(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1133(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1135(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1137(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1139(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1141(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1143(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1145(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1147(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1149(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        /**
         * The return type is Unit, so a caller cannot tell from this handler whether navBack
         * actually moved.
         */
        fun renderChunk7NavBack1151(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1153(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1155(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1157(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1159(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1161(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1163(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1165(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1167(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1169(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1171(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1173(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // No exceptions are caught here. Anything thrown by pushName reaches the caller of
            // this handler.
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1175(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1177(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1179(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1181(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1183(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1185(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1187(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1189(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1191(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1193(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1195(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1197(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1199(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1201(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            actions.pushName(name, params)
        }
        fun renderChunk7NavBack1203(actions: RouteActions) {
            actions.navBack()
        }
        fun renderChunk7PushName1205(
            actions: RouteActions,
            name: String,
            params: Map<String, Any?>
        ) {
            // This is the last PushName handler in the sequence. A new pair would continue at 1207
            // and 1209 to keep the numbering pattern above.
            actions.pushName(name, params)
        }

/**
 * Holds one chunk of the route table, mapping normalized route names to page composables. Each
 * page gets the route's params and callbacks that forward to the shared RouteActions.
 */

    // Draws the page for a normalized route name and reports whether that
    // name matched one of the routes handled here.
    @Composable
    private fun renderChunk8(normalizedName: String, route: RouteEntry, actions: RouteActions): Boolean {
        // Keys must equal the normalized name character for character. Hyphens in the assistcheck
        // create pages and underscores in the shop pages are both kept, so a name using the other
        // separator falls through to false. If two branches ever held the same key, only the first
        // would be drawn.
        when (normalizedName) {
            "pages/shop/stores/stores/components/business/business" -> {
            // Each callback is a new lambda that calls into actions when the page fires it, not a
            // reference captured earlier. A page therefore reaches whatever the actions object
            // does at call time.
            ShopStoresComponentsBusinessPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                // Returning true right after the page is drawn tells the caller this chunk handled
                // the route, so it should not try other chunks for the same name.
                return true
            }
            "pages/shop/stores/stores/components/market/market" -> {
            ShopStoresComponentsMarketPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/details/details" -> {
            ShopStoresDetailsPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/muti_cars/muti_cars" -> {
            ShopStoresMutiCarsPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/shop_img/shop_img" -> {
            ShopStoresShopImgPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/muti/muti" -> {
            ShopShareShopComponentsMutiPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/qrcode/qrcode" -> {
            ShopShareShopComponentsQrcodePage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/stores/components/item/item" -> {
            ShopStoresComponentsItemPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/stores/stores" -> {
            ShopStoresPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/stores/business_service/business_service" -> {
            ShopStoresBusinessServicePage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/link/link" -> {
            ShopShareShopComponentsLinkPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/js/poster" -> {
            ShopShareShopComponentsJsPosterPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/summary/summary" -> {
            AddSummaryPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/poster/poster" -> {
            ShopShareShopComponentsPosterPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/shop/share/shop/components/poster/item" -> {
            ShopShareShopComponentsPosterItemPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/checkout" -> {
            BooksetCheckoutPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step1/step1" -> {
            ComponentsStep1(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step2/step2" -> {
            ComponentsStep2(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step3/step3" -> {
            ComponentsStep3(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/checkout/components/step4/step4" -> {
            // This is the only step that receives onFinish. The step value it reports goes to
            // actions.onFinish unchanged, while steps 1 to 3 can only go back or navigate.
            ComponentsStep4(route.params, onBack = {
                    actions.navBack()
                }, onBackDelta = { step ->
                    actions.navBack(step)
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/manage/balance/balance/balance" -> {
            BalancePage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/manage/balance/calc/calc" -> {
            // This page gets onBack only. It cannot start a forward navigation through actions and
            // can only return to the previous screen.
            BalanceCalcPage(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/manage/balance/detail/detail" -> {
            // Like the calc page, this page is given no onNavigate, so back is its only exit
            // through actions.
            BalanceDetailPage(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/manage/booksets/booksets" -> {
            // The bookset management list is wired with onBack alone, so any forward move it makes
            // does not pass through actions.onNavigate.
            ManageBooksetsPage(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/manage/contacts/add_member/add_member" -> {
            ContactsAddMemberAddMemberPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/add/add" -> {
            AddPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/assistcheck/assistcheck" -> {
            // This page receives only onBack.
            AddAssistcheckPage(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/add/file/file" -> {
            AddFilePage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/subject/subject" -> {
            // This page receives only onBack.
            AddSubjectPage(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/add/summary/edit/edit" -> {
            SummaryEditPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/add/summary/sort/sort" -> {
            // The sort page receives only onBack.
            SummarySortPage(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/assistcheck" -> {
            BooksetAssistcheckPage(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-car/create-car" -> {
            // Each assistcheck create page is passed onBack alone. After creating an item it can
            // only go back to the page that opened it.
            ComponentsCreateCarCreateCar(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-cash/create-cash" -> {
            ComponentsCreateCashCreateCash(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-custom/create-custom" -> {
            ComponentsCreateCustomCreateCustom(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-customer/create-customer" -> {
            ComponentsCreateCustomerCreateCustomer(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-department/create-department" -> {
            ComponentsCreateDepartmentCreateDepartment(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-project/create-project" -> {
            ComponentsCreateProjectCreateProject(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-provider/create-provider" -> {
            ComponentsCreateProviderCreateProvider(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-staff/create-staff" -> {
            ComponentsCreateStaffCreateStaff(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/create-stock/create-stock" -> {
            ComponentsCreateStockCreateStock(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/list/list" -> {
            // The list page is one of the assistcheck components that also gets onNavigate, so it
            // can open other routes, such as the create pages above.
            ComponentsList(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/types/types" -> {
            // The types page can navigate onward, while the types-add page it leads to below can
            // only go back.
            ComponentsTypes(route.params, onBack = {
                    actions.navBack()
                }, onNavigate = { path, params ->
                    actions.pushName(path, params)
                }
            )
                return true
            }
            "pages/bookset/assistcheck/components/types/components/types-add/types-add" -> {
            // The hyphenated types-add key sits under a nested components folder. The full path,
            // including both components segments, must match.
            ComponentsTypesAddTypesAdd(route.params, onBack = {
                    actions.navBack()
                }
            )
                return true
            }
            else -> return false
        }
    }

// Navigation callbacks used by renderChunk8: they go back (one step or a given number
// of levels) or push a named route with its parameters.

    /**
     * Every NavBack callback here makes one argument-free navBack() call and nothing else. The
     * object holds no state, so calling the same callback twice simply makes two navBack() calls.
     */
    fun renderChunk8NavBack1207(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * The name and params go to RouteActions.pushName untouched: this object adds no defaults,
     * validation or copying, so an empty map or an unknown name is treated however pushName treats
     * it. Every PushName callback in this object has this same body.
     */
    fun renderChunk8PushName1209(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1211(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1213(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1215(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1217(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1219(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1221(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1223(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1225(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1227(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1229(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1231(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1233(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1235(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1237(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1239(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1241(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1243(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1245(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1247(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1249(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1251(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1253(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1255(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1257(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1259(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1261(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1263(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1265(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    /**
     * This is the first of two NavBack callbacks in a row with no PushName between them. Each is
     * still a separate single-step back.
     */
    fun renderChunk8NavBack1267(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1269(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1271(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1273(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1275(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1277(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1279(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1281(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1283(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1285(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1287(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1289(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1291(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * This begins a run of NavBack callbacks, ending at renderChunk8NavBack1307, whose bodies are
     * all the same single navBack() call.
     */
    fun renderChunk8NavBack1293(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1295(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1297(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1299(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1301(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1303(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1305(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1307(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1309(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1311(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1313(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1315(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1317(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1319(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1321(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1323(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1325(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1327(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1329(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1331(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1333(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * The level is passed on exactly as received, with no check here, so a zero, negative or
     * oversized value reaches RouteActions.navBack(level) unchanged and its handling rests
     * entirely there. This is the only callback in this object that goes back by a caller-given
     * number of levels rather than a single step.
     */
    fun renderChunk8NavBackTo1335(actions: RouteActions, level: Int) {
        actions.navBack(level)
    }

    fun renderChunk8PushName1337(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1339(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8PushName1341(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }

    fun renderChunk8NavBack1343(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1345(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1347(actions: RouteActions) {
        actions.navBack()
    }

    fun renderChunk8NavBack1349(actions: RouteActions) {
        actions.navBack()
    }

    /**
     * This is the last callback in the object. Like every other PushName here, it forwards name
     * and params exactly as received.
     */
    fun renderChunk8PushName1351(actions: RouteActions, name: String, params: Map<String, String>) {
        actions.pushName(name, params)
    }


/**
 * Holds one slice of the route table; this part covers only the bookset manage and stat pages and
 * is written as a single when so the set of handled names can be read in one place.
 */
// Renders the page for a normalized route name; returns false when the name is not handled here.
@Composable
private fun renderChunk9(routeName: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Matching is exact string equality on the full route, so a name with a leading slash, a query
    // string or different casing falls through to the false branch. Each key ends in a segment
    // that repeats its folder (subject/subject, add/add) except the stat subjects property and
    // propertydetail routes, so a new entry must copy the exact form the caller passes rather than
    // guess it from the page class name.
    when (routeName) {
        "pages/bookset/manage/subject/subject/subject" -> SubjectPage(entry.params, { actions.renderChunk9Lambda1405() }, { name, extras -> actions.renderChunk9Lambda1407(name, extras) })
        "pages/bookset/manage/setting/subject/subject" -> SettingSubjectPage(entry.params, { actions.renderChunk9Lambda1393() }, { name, extras -> actions.renderChunk9Lambda1395(name, extras) })
        "pages/bookset/manage/contacts/code/code" -> ContactsCodePage(entry.params, { actions.renderChunk9Lambda1353() }, { name, extras -> actions.renderChunk9Lambda1355(name, extras) })
        "pages/bookset/manage/subject/add/add" -> SubjectAddPage(entry.params, { actions.renderChunk9Lambda1397() }, { name, extras -> actions.renderChunk9Lambda1399(name, extras) })
        "pages/bookset/manage/permission/permission" -> ManagePermissionPage(entry.params, { actions.renderChunk9Lambda1381() }, { name, extras -> actions.renderChunk9Lambda1383(name, extras) })
        "pages/bookset/manage/setting/password/password" -> SettingPasswordPage(entry.params, { actions.renderChunk9Lambda1385() }, { name, extras -> actions.renderChunk9Lambda1387(name, extras) })
        "pages/bookset/stat/subjects/property" -> PropertyList(entry.params, { actions.renderChunk9Lambda1431() }, { name, extras -> actions.renderChunk9Lambda1433(name, extras) })
        "pages/bookset/manage/create/create" -> ManageCreatePage(entry.params, { actions.renderChunk9Lambda1373() }, { name, extras -> actions.renderChunk9Lambda1375(name, extras) })
        "pages/bookset/manage/subject/edit/edit" -> SubjectEditPage(entry.params, { actions.renderChunk9Lambda1401() }, { name, extras -> actions.renderChunk9Lambda1403(name, extras) })
        "pages/bookset/manage/contacts/invite/invite" -> BooksetInvitePage(entry.params, { actions.renderChunk9Lambda1365() }, { name, extras -> actions.renderChunk9Lambda1367(name, extras) })
        "pages/bookset/stat/assistcheck/acsubject" -> StatAssistcheckAcsubjectPage(entry.params, { actions.renderChunk9Lambda1411() }, { name, extras -> actions.renderChunk9Lambda1413(name, extras) })
        "pages/bookset/manage/contacts/role/role" -> ContactsRolePage(entry.params, { actions.renderChunk9Lambda1369() }, { name, extras -> actions.renderChunk9Lambda1371(name, extras) })
        "pages/bookset/manage/setting/setting/setting" -> SettingPage(entry.params, { actions.renderChunk9Lambda1389() }, { name, extras -> actions.renderChunk9Lambda1391(name, extras) })
        "pages/bookset/manage/transfer/transfer" -> ManageTransferPage(entry.params, { actions.renderChunk9Lambda1409() })
        "pages/bookset/stat/balance/balance" -> StatBalancePage(entry.params, { actions.renderChunk9Lambda1419() }, { name, extras -> actions.renderChunk9Lambda1421(name, extras) })
        "pages/bookset/manage/linkbook/linkbook" -> ManageLinkbookPage(entry.params, { actions.renderChunk9Lambda1377() }, { name, extras -> actions.renderChunk9Lambda1379(name, extras) })
        "pages/bookset/stat/assistcheck/assistcheck" -> StatAssistcheckPage(entry.params, { actions.renderChunk9Lambda1415() }, { name, extras -> actions.renderChunk9Lambda1417(name, extras) })
        "pages/bookset/subjects/bind/bind" -> SubjectsBindPage(entry.params, { actions.renderChunk9Lambda1455() }, { name, extras -> actions.renderChunk9Lambda1457(name, extras) })
        "pages/bookset/stat/liabilities/liabilities" -> StatLiabilitiesPage(entry.params, { actions.renderChunk9Lambda1425() })
        "pages/bookset/stat/profit/profit" -> StatProfitPage(entry.params, { actions.renderChunk9Lambda1429() })
        "pages/bookset/stat/subledger/subledger" -> StatSubledgerPage(entry.params, { actions.renderChunk9Lambda1443() }, { name, extras -> actions.renderChunk9Lambda1445(name, extras) })
        "pages/bookset/stat/paytaxes/paytaxes" -> StatPaytaxesPage(entry.params, { actions.renderChunk9Lambda1427() })
        "pages/bookset/stat/cashflow/cashflow" -> StatCashflowPage(entry.params, { actions.renderChunk9Lambda1423() })
        "pages/bookset/stat/vouchers/vouchers" -> StatVouchersPage(entry.params, { actions.renderChunk9Lambda1451() }, { name, extras -> actions.renderChunk9Lambda1453(name, extras) })
        "pages/bookset/manage/contacts/info/info" -> ContactsInfoPage(entry.params, { actions.renderChunk9Lambda1361() }, { name, extras -> actions.renderChunk9Lambda1363(name, extras) })
        "pages/bookset/stat/subjects/subjects" -> StatSubjectsPage(entry.params, { actions.renderChunk9Lambda1439() }, { name, extras -> actions.renderChunk9Lambda1441(name, extras) })
        "pages/bookset/stat/subjects/components/propertydetail" -> StatSubjectsPropertydetailComponent(entry.params, { actions.renderChunk9Lambda1435() }, { name, extras -> actions.renderChunk9Lambda1437(name, extras) })
        "pages/bookset/stat/vouchers-book/vouchers-book", "pages/bookset/stat/vouchers_book/vouchers_book" -> StatVouchersBookVouchersBookPage(entry.params, { actions.renderChunk9Lambda1447() }, { name, extras -> actions.renderChunk9Lambda1449(name, extras) })
        "pages/bookset/manage/contacts/contacts/contacts" -> ContactsPage(entry.params, { actions.renderChunk9Lambda1357() }, { name, extras -> actions.renderChunk9Lambda1359(name, extras) })
        else -> return false
    }
    // Reached only after a branch has rendered a page; the else branch returns false before this
    // point, which lets the caller try the next table with the same name. Since every case runs
    // only one page call, no name ever renders two pages in one pass.
    return true
}


/**
 * Holds the route table split into render chunks; each chunk matches route names exactly and
 * reports whether it drew a page.
 */

    /**
     * Forwards to navBack on the receiver; it adds nothing beyond the call.
     */
    private fun RouteActions.renderChunk9Lambda1353() {
        navBack()
    }

    /**
     * Forwards the given route name and params to pushName unchanged.
     */
    private fun RouteActions.renderChunk9Lambda1355(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1357() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1359(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1361() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1363(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1365() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1367(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1369() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1371(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1373() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1375(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1377() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1379(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1381() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1383(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1385() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1387(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1389() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1391(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1393() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1395(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1397() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1399(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1401() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1403(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1405() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1407(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1409() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1411() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1413(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1415() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1417(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1419() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1421(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1423() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1425() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1427() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1429() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1431() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1433(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1435() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1437(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1439() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1441(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1443() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1445(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1447() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1449(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1451() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1453(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    private fun RouteActions.renderChunk9Lambda1455() {
        navBack()
    }

    private fun RouteActions.renderChunk9Lambda1457(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    // Renders the bookset page for the route name; returns false if this chunk has no such route.
    @Composable
    private fun renderChunk10(name: String, entry: RouteEntry, actions: RouteActions): Boolean {
        // Matching is on the full route string, so a name with a trailing slash, a different case
        // or a missing segment falls through to false rather than a near match.
        when (name) {
            "pages/bookset/subjects/select/select" -> {
                // The entry's params are handed to the page unchanged; this chunk adds no
                // defaults, and an empty map reaches the page as empty.
                val params = entry.params
                // Both callbacks capture the actions receiver and call it only when the page fires
                // them, so no navigation runs during composition itself.
                SubjectsSelectPage(
                    params = params,
                    navBack = { actions.renderChunk10Lambda1459() },
                    navPush = { n, p -> actions.renderChunk10Lambda1461(n, p) }
                )
                // Returning true right after the page call tells the caller this chunk handled the
                // route, so it must not try another chunk or draw a fallback for the same entry.
                return true
            }
            "pages/bookset/template/template" -> {
                val params = entry.params
                // This page gets only a back callback, so it cannot push another route through
                // these actions.
                BooksetTemplatePage(
                    params = params,
                    onBack = { actions.renderChunk10Lambda1465() }
                )
                return true
            }
            "pages/bookset/voucher/voucher" -> {
                val params = entry.params
                // Each page call gets fresh lambdas on every recomposition; the helpers they call
                // hold no state, so repeated calls behave the same.
                BooksetVoucherPage(
                    params = params,
                    navBack = { actions.renderChunk10Lambda1467() },
                    navPush = { n, p -> actions.renderChunk10Lambda1469(n, p) }
                )
                return true
            }
            "pages/bookset/subjects/setting/setting" -> {
                val params = entry.params
                // Like the template page, the settings page receives no push callback.
                SubjectsSettingPage(
                    params = params,
                    onBack = { actions.renderChunk10Lambda1463() }
                )
                return true
            }
            else -> return false
        }
    }

    /**
     * Back callback for the subjects select page; it only forwards to navBack on the receiver.
     */
    private fun RouteActions.renderChunk10Lambda1459() {
        navBack()
    }

    /**
     * Push callback for the subjects select page; the route name and params from the page are
     * passed through as is, with no check that the name is known.
     */
    private fun RouteActions.renderChunk10Lambda1461(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }

    /**
     * Back callback used by the settings page, even though its number comes before the template
     * page's helper.
     */
    private fun RouteActions.renderChunk10Lambda1463() {
        navBack()
    }

    private fun RouteActions.renderChunk10Lambda1465() {
        navBack()
    }

    /**
     * Back callback for the voucher page.
     */
    private fun RouteActions.renderChunk10Lambda1467() {
        navBack()
    }

    /**
     * Push callback for the voucher page; it forwards name and params to pushName unchanged.
     */
    private fun RouteActions.renderChunk10Lambda1469(name: String, params: Map<String, Any?>) {
        pushName(name, params)
    }
}
