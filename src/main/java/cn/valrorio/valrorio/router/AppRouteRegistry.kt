/*
 * Maps a route entry to its page composable and reports whether the name was recognised. Render
 * reads the entry's params and wraps the RouteActions in three remembered callbacks: back one
 * step, back by a count, and push a named route with arguments. It then normalizes the entry's
 * name and matches it against the AppRoutes constants in one when. Each branch calls one page with
 * only the params and callbacks that page takes, and the Manager branch alone also receives the
 * entry's instanceId. A match draws the page and returns true. No match draws nothing and returns
 * false.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.pages.common.bluetooth.CommonBluetoothPage
import cn.valrorio.common.pages.common.carsystem.CommonCarSystemPage
import cn.valrorio.common.pages.common.cropper.CommonCropperPage
import cn.valrorio.common.pages.common.image_preview.CommonImagePreviewPage
import cn.valrorio.common.pages.common.location.CommonLocationPage
import cn.valrorio.common.pages.common.protocol.CommonProtocolPage
import cn.valrorio.common.pages.common.signature.CommonSignaturePage
import cn.valrorio.common.pages.common.sort.CommonSortPage
import cn.valrorio.common.pages.common.video.CommonVideoPage
import cn.valrorio.common.pages.common.webpage.CommonWebPage
import cn.valrorio.discover.pages.discover.books.books.DiscoverBooksBooksPage
import cn.valrorio.discover.pages.discover.break_rules2.DiscoverBreakRules2BreakRulesPage
import cn.valrorio.discover.pages.discover.break_rules2.DiscoverBreakRules2RecordsPage
import cn.valrorio.discover.pages.discover.break_rules2.DiscoverBreakRules2ResultPage
import cn.valrorio.discover.pages.discover.calculator.DiscoverCalculatorPage
import cn.valrorio.discover.pages.discover.car_details.DiscoverCarDetailsCarDetailsPage
import cn.valrorio.discover.pages.discover.car_insurance.DiscoverCarInsuranceCarInsurancePage
import cn.valrorio.discover.pages.discover.car_loan.DiscoverCarLoanPage
import cn.valrorio.discover.pages.discover.car_maintain.car_maintain.DiscoverCarMaintainCarMaintainPage
import cn.valrorio.discover.pages.discover.car_maintain.details.DiscoverCarMaintainDetailsPage
import cn.valrorio.discover.pages.discover.car_maintain.example.DiscoverCarMaintainExamplePage
import cn.valrorio.discover.pages.discover.car_maintain.permission.DiscoverCarMaintainPermissionPage
import cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record.DiscoverCarMaintainRecordPage
import cn.valrorio.discover.pages.discover.car_maintain_record.details.DiscoverCarMaintainRecordDetailsPage
import cn.valrorio.discover.pages.discover.car_maintain_record.example.DiscoverCarMaintainRecordExamplePage
import cn.valrorio.discover.pages.discover.car_maintain_record.permission.DiscoverCarMaintainRecordPermissionPage
import cn.valrorio.discover.pages.discover.citywide.citywide.DiscoverCitywideCitywidePage
import cn.valrorio.discover.pages.discover.citywide.colleague.DiscoverCitywideColleaguePage
import cn.valrorio.discover.pages.discover.citywide.details.DiscoverCitywideDetailsPage
import cn.valrorio.discover.pages.discover.citywide.evaluation.DiscoverCitywideEvaluationPage
import cn.valrorio.discover.pages.discover.citywide.fuwu.DiscoverCitywideFuwuPage
import cn.valrorio.discover.pages.discover.citywide.kaopu.DiscoverCitywideKaopuPage
import cn.valrorio.discover.pages.discover.citywide.order.DiscoverCitywideOrderPage
import cn.valrorio.discover.pages.discover.citywide.shops.DiscoverCitywideShopsPage
import cn.valrorio.discover.pages.discover.driving_license.DiscoverDrivingLicensePage
import cn.valrorio.discover.pages.discover.market.details.DiscoverMarketDetailsPage
import cn.valrorio.discover.pages.discover.market.market.DiscoverMarketPage
import cn.valrorio.discover.pages.discover.market.publish.DiscoverMarketPublishPage
import cn.valrorio.discover.pages.discover.notepad.add.DiscoverNotepadAddPage
import cn.valrorio.discover.pages.discover.notepad.notepad.DiscoverNotepadPage
import cn.valrorio.discover.pages.discover.qimoyi.qimoyi.DiscoverQimoyiPage
import cn.valrorio.discover.pages.discover.qimoyi.records.DiscoverQimoyiRecordsOrderPage
import cn.valrorio.discover.pages.discover.qimoyi.records.DiscoverQimoyiRecordsPage
import cn.valrorio.msg.pages.msg.message.MsgMessagePage
import cn.valrorio.msg.pages.msg.report.MsgReportPage
import cn.valrorio.msg.pages.msg.search.MsgSearchPage
import cn.valrorio.payment.pages.payment.coin_shop.my_coin.MyCoinPage
import cn.valrorio.payment.pages.payment.coin_shop.select_coupon.PaymentCoinshopSelectcouponPage
import cn.valrorio.payment.pages.payment.contract.ContractOmitPage
import cn.valrorio.payment.pages.payment.contract.ContractPage
import cn.valrorio.payment.pages.payment.battery.PaymentBatteryPage
import cn.valrorio.payment.pages.payment.cashier.PaymentCashierPage
import cn.valrorio.payment.pages.payment.finance.auth.PaymentFinanceAuthPage
import cn.valrorio.payment.pages.payment.finance.finance.PaymentFinancePage
import cn.valrorio.payment.pages.payment.idcard.PaymentIdcardPage
import cn.valrorio.payment.pages.payment.order.PaymentOrderPage
import cn.valrorio.payment.pages.payment.records.PaymentRecordsPage
import cn.valrorio.payment.pages.payment.corp.PaymentCorpPage
import cn.valrorio.payment.pages.payment.fapiao.add.AddTaitouPage
import cn.valrorio.payment.pages.payment.fapiao.taitou.TaitouPage
import cn.valrorio.payment.pages.payment.fapiao.details.FapiaoDetailsPage
import cn.valrorio.payment.pages.payment.fapiao.fapiao.FapiaoPage
import cn.valrorio.payment.pages.payment.idcard.result.ResultPage
import cn.valrorio.payment.pages.payment.invoice.auth.InvoiceAuthPage
import cn.valrorio.payment.pages.payment.invoice.info.InvoiceInfoPage
import cn.valrorio.payment.pages.payment.invoice.invoice.InvoicePage
import cn.valrorio.payment.pages.payment.invoice.invoices.InvoicesPage
import cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingProtocolPage
import cn.valrorio.payment.pages.payment.maintain.PaymentMaintainPage
import cn.valrorio.payment.pages.payment.sms.SmsOmitPage
import cn.valrorio.payment.pages.payment.sms.SmsPage
import cn.valrorio.payment.pages.payment.vip.PaymentVipPage
import cn.valrorio.shop.pages.shop.car.share.stock.ShopCarShareStockPage
import cn.valrorio.shop.pages.shop.manage.background.ShopManageBackgroundPage
import cn.valrorio.shop.pages.shop.manage.board.ShopManageBoardPage
import cn.valrorio.shop.pages.shop.manage.books.ShopManageBooksPage
import cn.valrorio.shop.pages.shop.manage.business_member.ShopManageBusinessMemberPage
import cn.valrorio.shop.pages.shop.manage.business_service.ShopManageBusinessServicePage
import cn.valrorio.shop.pages.shop.manage.business_time.ShopManageBusinessTimePage
import cn.valrorio.shop.pages.shop.manage.channel.ShopManageChannelPage
import cn.valrorio.shop.pages.shop.manage.company_intro.ShopManageCompanyIntroPage
import cn.valrorio.shop.pages.shop.manage.contacts.add_member.ShopManageContactsAddMemberPage
import cn.valrorio.shop.pages.shop.manage.contacts.books.ShopManageContactsBooksPage
import cn.valrorio.shop.pages.shop.manage.contacts.code.ShopManageContactsCodePage
import cn.valrorio.shop.pages.shop.manage.contacts.contacts.ShopManageContactsContactsPage
import cn.valrorio.shop.pages.shop.manage.contacts.info.ShopManageContactsInfoPage
import cn.valrorio.shop.pages.shop.manage.contacts.invite.ShopManageContactsInvitePage
import cn.valrorio.shop.pages.shop.manage.contacts.role.ShopManageContactsRolePage
import cn.valrorio.shop.pages.shop.manage.contacts.select_role.ShopManageContactsSelectRolePage
import cn.valrorio.shop.pages.shop.manage.create.ShopManageCreatePage
import cn.valrorio.shop.pages.shop.manage.portrait.ShopManagePortraitPage
import cn.valrorio.shop.pages.shop.manage.score.cars.ShopManageScoreCarsPage
import cn.valrorio.shop.pages.shop.manage.score.score.ShopManageScorePage
import cn.valrorio.shop.pages.shop.manage.score.statistics.ShopManageScoreStatisticsPage
import cn.valrorio.shop.pages.shop.manage.setting.ShopManageSettingPage
import cn.valrorio.shop.pages.shop.manage.shop_img.ShopManageShopImgPage
import cn.valrorio.shop.pages.shop.manage.shops.ShopManageShopsPage
import cn.valrorio.shop.pages.shop.manage.transfer.ShopManageTransferPage
import cn.valrorio.shop.pages.shop.manage.uinfo.ShopManageUinfoMarketPhonePage
import cn.valrorio.shop.pages.shop.manage.uinfo.ShopManageUinfoPhonePage
import cn.valrorio.shop.pages.shop.manage.uinfo.ShopManageUinfoWorkwxPage
import cn.valrorio.shop.pages.shop.manage.uinfo.ShopManageUinfoWxPage
import cn.valrorio.shop.pages.shop.popularize.poster.editphoto.ShopPopularizePosterEditphotoPage
import cn.valrorio.shop.pages.shop.popularize.poster.poster.ShopPopularizePosterPosterPage
import cn.valrorio.shop.pages.shop.popularize.poster.preview.ShopPopularizePosterPreviewPage
import cn.valrorio.shop.pages.shop.popularize.poster.takephoto.ShopPopularizePosterTakephotoPage
import cn.valrorio.shop.pages.shop.popularize.statistics.details.ShopPopularizeStatisticsDetailsPage
import cn.valrorio.shop.pages.shop.popularize.statistics.live.live.ShopPopularizeStatisticsLivePage
import cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics.ShopPopularizeStatisticsLiveStatisticsPage
import cn.valrorio.shop.pages.shop.popularize.statistics.permission.ShopPopularizeStatisticsPermissionPage
import cn.valrorio.shop.pages.shop.popularize.statistics.preview.details.ShopPopularizeStatisticsPreviewDetailsPage
import cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview.ShopPopularizeStatisticsPreviewPage
import cn.valrorio.shop.pages.shop.popularize.statistics.ranklist.ShopPopularizeStatisticsRanklistPage
import cn.valrorio.shop.pages.shop.popularize.statistics.statistics.ShopPopularizeStatisticsPage
import cn.valrorio.shop.pages.shop.prize.detail.ShopPrizeDetailPage
import cn.valrorio.shop.pages.shop.prize.like_list.ShopPrizeLikeListPage
import cn.valrorio.shop.pages.shop.prize.like_person.ShopPrizeLikePersonPage
import cn.valrorio.shop.pages.shop.prize.prize.ShopPrizePage
import cn.valrorio.shop.pages.shop.prize.setting.ShopPrizeSettingPage
import cn.valrorio.shop.pages.shop.prize.sms_log.ShopPrizeSmsLogPage
import cn.valrorio.shop.pages.shop.share.modify.editphoto.ShopShareModifyEditphotoPage
import cn.valrorio.shop.pages.shop.share.modify.img.ShopShareModifyImgPage
import cn.valrorio.shop.pages.shop.share.modify.introduce.ShopShareModifyIntroducePage
import cn.valrorio.shop.pages.shop.share.modify.takephoto.ShopShareModifyTakephotoPage
import cn.valrorio.shop.pages.shop.share.preview.download.ShopSharePreviewDownloadCarsPage
import cn.valrorio.shop.pages.shop.share.preview.download.ShopSharePreviewDownloadPage
import cn.valrorio.shop.pages.shop.share.preview.pdf.ShopSharePreviewPdfPage
import cn.valrorio.shop.pages.shop.share.preview.poster.ShopSharePreviewPosterPage
import cn.valrorio.shop.pages.shop.share.preview.shop_poster.ShopSharePreviewShopPosterPage
import cn.valrorio.shop.pages.shop.share.preview.video.ShopSharePreviewVideoPage
import cn.valrorio.shop.pages.shop.share.shop.ShopShareShopPage
import cn.valrorio.user.pages.user.about.AboutPage
import cn.valrorio.user.pages.user.corp.bind.UcenterCorpBindPage
import cn.valrorio.user.pages.user.corp.corp.UcenterCorpPage
import cn.valrorio.user.pages.user.corp.corps.UcenterCorpCorpsPage
import cn.valrorio.user.pages.user.course.add.AddCoursePage
import cn.valrorio.user.pages.user.course.course.UcenterCoursePage
import cn.valrorio.user.pages.user.course.details.CourseDetailsPage
import cn.valrorio.user.pages.user.course.playing.CoursePlayingPage
import cn.valrorio.user.pages.user.feedback.UcenterFeedbackPage
import cn.valrorio.user.pages.user.services.ServicesPage
import cn.valrorio.user.pages.user.setting.audio.AudioSettingPage
import cn.valrorio.user.pages.user.setting.display.UcenterSettingDisplayDarkmodePage
import cn.valrorio.user.pages.user.setting.display.UcenterSettingDisplayFontsettingPage
import cn.valrorio.user.pages.user.setting.display.UcenterSettingDisplayLanguagePage
import cn.valrorio.user.pages.user.setting.display.UcenterSettingDisplayPage
import cn.valrorio.user.pages.user.setting.gesture.GesturePage
import cn.valrorio.user.pages.user.setting.msg.MsgSettingPage
import cn.valrorio.user.pages.user.setting.safety.SafetyPage
import cn.valrorio.user.pages.user.setting.tabbar.UcenterSettingTabbarPage
import cn.valrorio.user.pages.user.uinfo.uinfo.UcenterUinfoPage
import cn.valrorio.user.pages.user.uinfo.logout.delete.UcenterUinfoLogoutDeletePage
import cn.valrorio.user.pages.user.uinfo.logout.logout.UcenterUinfoLogoutPage
import cn.valrorio.user.pages.user.uinfo.logout.reason.UcenterUinfoLogoutReasonPage
import cn.valrorio.user.pages.user.uinfo.phone.UcenterUinfoPhonePage
import cn.valrorio.user.pages.user.uinfo.portrait.UcenterUinfoPortraitPage
import cn.valrorio.valrorio.pages.atest.ApiDemoPage
import cn.valrorio.valrorio.pages.atest.AudioDemoPage
import cn.valrorio.valrorio.pages.atest.BluetoothDemoPage
import cn.valrorio.valrorio.pages.atest.DatabaseDemoPage
import cn.valrorio.valrorio.pages.atest.DisplayDemoPage
import cn.valrorio.valrorio.pages.atest.EncryptDemoPage
import cn.valrorio.valrorio.pages.atest.FFmpegDemoPage
import cn.valrorio.valrorio.pages.atest.FingerprintDemoPage
import cn.valrorio.valrorio.pages.atest.IconDemoPage
import cn.valrorio.valrorio.pages.atest.LocationDemoPage
import cn.valrorio.valrorio.pages.atest.OtherComponentsDemoPage
import cn.valrorio.valrorio.pages.atest.PromptDemoPage
import cn.valrorio.valrorio.pages.atest.PushDemoPage
import cn.valrorio.valrorio.pages.atest.ShareDemoPage
import cn.valrorio.valrorio.pages.atest.SkeletonDemoPage
import cn.valrorio.valrorio.pages.atest.TestPage
import cn.valrorio.valrorio.pages.atest.TiandiMapDemoPage
import cn.valrorio.valrorio.pages.common.CommonDemoPage
import cn.valrorio.valrorio.pages.manager.ManagerPage
import cn.valrorio.valrorio.util.RouterUtil

/**
 * The pages that [AppRoutes] names and [ConvertedRouteRegistry] does not draw: each route opens its
 * page with the route's params, and the page's back and navigation go to the route's actions.
 */
internal object AppRouteRegistry {

    /**
     * Draws the page of an [AppRoutes] name; false when the name is none of them.
     */
    @Composable
    fun Render(route: RouteEntry, actions: RouteActions): Boolean {
        // The same params object is handed to every page that takes params. Branches for pages
        // without a params argument, such as the demo pages, drop it, so values sent with those
        // routes never reach the page.
        val params = route.params
        // Remembered against actions, so the callback stays the same object across recompositions
        // while actions is unchanged, and a new actions value creates a fresh lambda bound to it.
        // Pages therefore do not receive a changed function argument on every recomposition, which
        // in Compose can stop them from being skipped.
        val onBack = remember(actions) { { actions.navBack() } }
        // Forwards a step count to navBack(delta). Only the CommonCarSystem, ShopPrizeSetting,
        // ShopManageTransfer and ShopManageShops branches receive it. How the count is applied
        // rests with RouteActions.
        val onBackDelta = remember(actions) { { delta: Int -> actions.navBack(delta) } }
        // All three remember calls run before the when, on every composition and in the same
        // order, so their remembered slots keep their place whichever branch is taken, including
        // when false is returned. This callback pushes the named route with its args, and its args
        // parameter is a non-null map.
        val onNavigate = remember(actions) {
            { name: String, args: Map<String, Any?> -> actions.pushName(name, args) }
        }
        // The raw name is first normalized by RouterUtil and then converted to a registry name,
        // and only that result is compared. Two raw names that normalize and convert to the same
        // value therefore open the same page. Branches are tested top to bottom, and the first
        // equal constant wins.
        when (RouterUtil.normalizeRouteNamePath(route.name).toRouteRegistryName()) {
            // CommonVideo and CommonVideoAndroid open the same page with the same arguments, so
            // either name shows identical content. Changing one of the two branches without the
            // other would make them differ.
            AppRoutes.CommonVideo -> CommonVideoPage(params, onBack)
            // The Bluetooth page gets only onBack, so any params sent with this route are ignored
            // here.
            AppRoutes.CommonBluetooth -> CommonBluetoothPage(onBack)
            AppRoutes.CommonVideoAndroid -> CommonVideoPage(params, onBack)
            // First branch that passes onNavigate, which lets the page push further routes through
            // actions.pushName. Pages given only onBack can go back but get no callback from this
            // registry for opening another route.
            AppRoutes.CommonSort -> CommonSortPage(params, onBack, onNavigate)
            AppRoutes.CommonProtocol -> CommonProtocolPage(params, onBack)
            AppRoutes.CommonSignature -> CommonSignaturePage(params, onBack)
            AppRoutes.CommonCropper -> CommonCropperPage(params, onBack)
            AppRoutes.CommonWebPage -> CommonWebPage(params, onBack)
            AppRoutes.CommonImagePreview -> CommonImagePreviewPage(params, onBack)
            // Besides the one-step back, this page gets onBackDelta, so it can pop several entries
            // at once through actions.navBack(delta).
            AppRoutes.CommonCarSystem -> CommonCarSystemPage(params, onBack, onBackDelta)
            AppRoutes.CommonLocation -> CommonLocationPage(params, onBack)
            // From here down to OtherComponentsDemo, the demo pages take only onBack, except Test
            // and CommonDemo, which also get onNavigate. None of them receive params.
            AppRoutes.AudioDemo -> AudioDemoPage(onBack)
            AppRoutes.FFmpegDemo -> FFmpegDemoPage(onBack)
            AppRoutes.TiandiMapDemo -> TiandiMapDemoPage(onBack)
            AppRoutes.SkeletonDemo -> SkeletonDemoPage(onBack)
            AppRoutes.ApiDemo -> ApiDemoPage(onBack)
            // The legacy name is an alias that renders the same ApiDemoPage as ApiDemo.
            AppRoutes.ApiDemoLegacy -> ApiDemoPage(onBack)
            AppRoutes.EncryptDemo -> EncryptDemoPage(onBack)
            // Alias of EncryptDemo: both names draw EncryptDemoPage with only onBack.
            AppRoutes.EncryptDemoLegacy -> EncryptDemoPage(onBack)
            // TestPage, and CommonDemoPage below it, can open other routes through onNavigate but
            // get no params from the route entry.
            AppRoutes.Test -> TestPage(onBack, onNavigate)
            AppRoutes.CommonDemo -> CommonDemoPage(onBack, onNavigate)
            AppRoutes.IconDemo -> IconDemoPage(onBack)
            AppRoutes.LocationDemo -> LocationDemoPage(onBack)
            AppRoutes.BluetoothDemo -> BluetoothDemoPage(onBack)
            AppRoutes.PushDemo -> PushDemoPage(onBack)
            AppRoutes.PromptDemo -> PromptDemoPage(onBack)
            AppRoutes.ShareDemo -> ShareDemoPage(onBack)
            AppRoutes.DisplayDemo -> DisplayDemoPage(onBack)
            AppRoutes.FingerprintDemo -> FingerprintDemoPage(onBack)
            AppRoutes.DatabaseDemo -> DatabaseDemoPage(onBack)
            AppRoutes.OtherComponentsDemo -> OtherComponentsDemoPage(onBack)
            // ManagerPage is the only page handed route.instanceId in addition to params. Other
            // pages see no per-entry id from this registry.
            AppRoutes.Manager -> ManagerPage(params, route.instanceId, onBack, onNavigate)
            // The three message pages each take params, onBack and onNavigate.
            AppRoutes.MsgMessage -> MsgMessagePage(params, onBack, onNavigate)
            AppRoutes.MsgReport -> MsgReportPage(params, onBack, onNavigate)
            AppRoutes.MsgSearch -> MsgSearchPage(params, onBack, onNavigate)
            // These four payment pages get only params and onBack. They can return but are given
            // no callback from this registry for pushing another route.
            AppRoutes.PaymentInvoiceInfo -> InvoiceInfoPage(params, onBack)
            AppRoutes.PaymentContractOmit -> ContractOmitPage(params, onBack)
            AppRoutes.PaymentSmsOmit -> SmsOmitPage(params, onBack)
            AppRoutes.PaymentCoinSelectCoupon -> PaymentCoinshopSelectcouponPage(params, onBack)
            AppRoutes.PaymentInvoice -> InvoicePage(params, onBack, onNavigate)
            AppRoutes.PaymentInvoices -> InvoicesPage(params, onBack, onNavigate)
            AppRoutes.PaymentSms -> SmsPage(params, onBack, onNavigate)
            AppRoutes.PaymentFapiaoDetails -> FapiaoDetailsPage(params, onBack)
            AppRoutes.PaymentFapiao -> FapiaoPage(params, onBack, onNavigate)
            AppRoutes.PaymentMyCoin -> MyCoinPage(params, onBack, onNavigate)
            // Page class names here do not always follow the route names: PaymentFapiaoAdd opens
            // AddTaitouPage and PaymentIdcardResult opens ResultPage. When tracing a route, search
            // by the AppRoutes constant, not by the page name.
            AppRoutes.PaymentFapiaoAdd -> AddTaitouPage(params, onBack)
            AppRoutes.PaymentFapiaoTaitou -> TaitouPage(params, onBack, onNavigate)
            AppRoutes.PaymentMaintain -> PaymentMaintainPage(params, onBack, onNavigate)
            AppRoutes.PaymentContract -> ContractPage(params, onBack, onNavigate)
            AppRoutes.PaymentIdcardResult -> ResultPage(params, onBack, onNavigate)
            AppRoutes.PaymentLiveStreamingProtocol -> PaymentLiveStreamingProtocolPage(params, onBack)
            // From here on, payment, discover and shop routes are mixed rather than grouped. Each
            // branch stands alone, so moving a line changes nothing unless two constants are
            // equal.
            AppRoutes.DiscoverCarMaintainRecordDetails -> DiscoverCarMaintainRecordDetailsPage(params, onBack, onNavigate)
            AppRoutes.DiscoverNotepad -> DiscoverNotepadPage(params, onBack, onNavigate)
            AppRoutes.DiscoverNotepadAdd -> DiscoverNotepadAddPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCitywideShops -> DiscoverCitywideShopsPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintainDetails -> DiscoverCarMaintainDetailsPage(params, onBack, onNavigate)
            // Fuwu and Kaopu take only params and onBack, unlike the other citywide pages, which
            // also get onNavigate.
            AppRoutes.DiscoverCitywideFuwu -> DiscoverCitywideFuwuPage(params, onBack)
            AppRoutes.DiscoverCitywideKaopu -> DiscoverCitywideKaopuPage(params, onBack)
            AppRoutes.DiscoverCitywideColleague -> DiscoverCitywideColleaguePage(params, onBack, onNavigate)
            AppRoutes.DiscoverCalculator -> DiscoverCalculatorPage(params, onBack, onNavigate)
            AppRoutes.DiscoverBooksBooks -> DiscoverBooksBooksPage(params, onBack, onNavigate)
            AppRoutes.DiscoverMarketPublish -> DiscoverMarketPublishPage(params, onBack, onNavigate)
            AppRoutes.DiscoverMarketDetails -> DiscoverMarketDetailsPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarLoan -> DiscoverCarLoanPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarDetails -> DiscoverCarDetailsCarDetailsPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintain -> DiscoverCarMaintainCarMaintainPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarInsurance -> DiscoverCarInsuranceCarInsurancePage(params, onBack, onNavigate)
            AppRoutes.DiscoverCitywideDetails -> DiscoverCitywideDetailsPage(params, onBack, onNavigate)
            AppRoutes.PaymentInvoiceAuth -> InvoiceAuthPage(params, onBack, onNavigate)
            AppRoutes.PaymentVip -> PaymentVipPage(params, onBack, onNavigate)
            AppRoutes.PaymentCorp -> PaymentCorpPage(params, onBack, onNavigate)
            AppRoutes.PaymentCashier -> PaymentCashierPage(params, onBack, onNavigate)
            // PaymentOrder is the only page in this run of payment routes without onNavigate.
            AppRoutes.PaymentOrder -> PaymentOrderPage(params, onBack)
            AppRoutes.PaymentRecords -> PaymentRecordsPage(params, onBack, onNavigate)
            AppRoutes.PaymentIdcard -> PaymentIdcardPage(params, onBack, onNavigate)
            AppRoutes.PaymentBattery -> PaymentBatteryPage(params, onBack, onNavigate)
            AppRoutes.PaymentFinance -> PaymentFinancePage(params, onBack, onNavigate)
            AppRoutes.PaymentFinanceAuth -> PaymentFinanceAuthPage(params, onBack, onNavigate)
            // Among the shop routes from here to ShopShareModifyCropper, eight get only params and
            // onBack and so cannot push another route through this registry. They are
            // BusinessService, ContactsInvite, PrizeLikePerson, SharePreviewPoster,
            // SharePreviewVideo, PopularizePosterPreview, ShareModifyTakephoto and
            // ShareModifyCropper.
            AppRoutes.ShopManageBoard -> ShopManageBoardPage(params, onBack, onNavigate)
            AppRoutes.ShopManageBusinessService -> ShopManageBusinessServicePage(params, onBack)
            AppRoutes.ShopManageContactsContacts -> ShopManageContactsContactsPage(params, onBack, onNavigate)
            AppRoutes.ShopManageContactsInvite -> ShopManageContactsInvitePage(params, onBack)
            AppRoutes.ShopManageContactsAddMember -> ShopManageContactsAddMemberPage(params, onBack, onNavigate)
            AppRoutes.ShopPrizeLikePerson -> ShopPrizeLikePersonPage(params, onBack)
            // ShopPrizeSetting gets onBackDelta in place of onNavigate, so it can go back one or
            // several steps but is not given a navigate callback.
            AppRoutes.ShopPrizeSetting -> ShopPrizeSettingPage(params, onBack, onBackDelta)
            AppRoutes.ShopSharePreviewPoster -> ShopSharePreviewPosterPage(params, onBack)
            AppRoutes.ShopSharePreviewVideo -> ShopSharePreviewVideoPage(params, onBack)
            AppRoutes.ShopPopularizePosterPreview -> ShopPopularizePosterPreviewPage(params, onBack)
            AppRoutes.ShopPopularizePosterTakephoto -> ShopPopularizePosterTakephotoPage(params, onBack, onNavigate)
            AppRoutes.ShopShareModifyTakephoto -> ShopShareModifyTakephotoPage(params, onBack)
            // ShopShareModifyCropper reuses CommonCropperPage with the same arguments as the
            // CommonCropper route. Both names show the same cropper, each with its own params.
            AppRoutes.ShopShareModifyCropper -> CommonCropperPage(params, onBack)
            // The break-rules routes open pages from the break_rules2 package, while the AppRoutes
            // names carry no 2. The route names and the page package names therefore differ.
            AppRoutes.DiscoverBreakRules -> DiscoverBreakRules2BreakRulesPage(params, onBack, onNavigate)
            AppRoutes.DiscoverBreakRulesResult -> DiscoverBreakRules2ResultPage(params, onBack)
            AppRoutes.DiscoverCitywideOrder -> DiscoverCitywideOrderPage(params, onBack, onNavigate)
            AppRoutes.DiscoverQimoyi -> DiscoverQimoyiPage(params, onBack, onNavigate)
            AppRoutes.DiscoverQimoyiRecords -> DiscoverQimoyiRecordsPage(params, onBack, onNavigate)
            AppRoutes.DiscoverQimoyiRecordsOrder -> DiscoverQimoyiRecordsOrderPage(params, onBack)
            AppRoutes.DiscoverDrivingLicense -> DiscoverDrivingLicensePage(params, onBack, onNavigate)
            AppRoutes.DiscoverBreakRulesRecords -> DiscoverBreakRules2RecordsPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintainPermission -> DiscoverCarMaintainPermissionPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintainExample -> DiscoverCarMaintainExamplePage(params, onBack, onNavigate)
            AppRoutes.DiscoverCitywide -> DiscoverCitywideCitywidePage(params, onBack, onNavigate)
            AppRoutes.DiscoverCitywideEvaluation -> DiscoverCitywideEvaluationPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintainRecordExample -> DiscoverCarMaintainRecordExamplePage(params, onBack, onNavigate)
            AppRoutes.DiscoverMarket -> DiscoverMarketPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintainRecordPermission -> DiscoverCarMaintainRecordPermissionPage(params, onBack, onNavigate)
            AppRoutes.DiscoverCarMaintainRecord -> DiscoverCarMaintainRecordPage(params, onBack, onNavigate)
            AppRoutes.ShopCarShareStock -> ShopCarShareStockPage(params, onBack, onNavigate)
            AppRoutes.ShopManageContactsCode -> ShopManageContactsCodePage(params, onBack, onNavigate)
            AppRoutes.ShopManageUinfoWx -> ShopManageUinfoWxPage(params, onBack, onNavigate)
            AppRoutes.ShopManageContactsRole -> ShopManageContactsRolePage(params, onBack, onNavigate)
            AppRoutes.ShopManageShopImg -> ShopManageShopImgPage(params, onBack, onNavigate)
            AppRoutes.ShopManagePortrait -> ShopManagePortraitPage(params, onBack, onNavigate)
            AppRoutes.ShopManageCreate -> ShopManageCreatePage(params, onBack, onNavigate)
            AppRoutes.ShopManageBackground -> ShopManageBackgroundPage(params, onBack, onNavigate)
            AppRoutes.ShopManageBooks -> ShopManageBooksPage(params, onBack, onNavigate)
            AppRoutes.ShopManageContactsInfo -> ShopManageContactsInfoPage(params, onBack, onNavigate)
            AppRoutes.ShopManageBusinessMember -> ShopManageBusinessMemberPage(params, onBack, onNavigate)
            AppRoutes.ShopManageBusinessTime -> ShopManageBusinessTimePage(params, onBack, onNavigate)
            AppRoutes.ShopManageContactsSelectRole -> ShopManageContactsSelectRolePage(params, onBack, onNavigate)
            AppRoutes.ShopManageContactsBooks -> ShopManageContactsBooksPage(params, onBack, onNavigate)
            AppRoutes.ShopManageSetting -> ShopManageSettingPage(params, onBack, onNavigate)
            AppRoutes.ShopManageUinfoPhone -> ShopManageUinfoPhonePage(params, onBack, onNavigate)
            AppRoutes.ShopManageChannel -> ShopManageChannelPage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatisticsPreviewDetails -> ShopPopularizeStatisticsPreviewDetailsPage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatisticsRanklist -> ShopPopularizeStatisticsRanklistPage(params, onBack, onNavigate)
            // ShopPopularizePoster gets no params, only the back and navigate callbacks.
            AppRoutes.ShopPopularizePoster -> ShopPopularizePosterPosterPage(onBack, onNavigate)
            AppRoutes.ShopPopularizePosterEditphoto -> ShopPopularizePosterEditphotoPage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatisticsLive -> ShopPopularizeStatisticsLivePage(params, onBack, onNavigate)
            // This page's navigate callback allows null args. The lambda turns null into an empty
            // map before calling onNavigate, so pushName always receives a map.
            AppRoutes.ShopSharePreviewDownload -> ShopSharePreviewDownloadPage(params, onBack) { name, args -> onNavigate(name, args ?: emptyMap()) }
            AppRoutes.ShopSharePreviewDownloadCars -> ShopSharePreviewDownloadCarsPage(params, onBack, onNavigate)
            AppRoutes.ShopPrize -> ShopPrizePage(params, onBack, onNavigate)
            AppRoutes.ShopSharePreviewShopPoster -> ShopSharePreviewShopPosterPage(params, onBack, onNavigate)
            // ShopManageTransfer gets all four arguments (params, onBack, onBackDelta and
            // onNavigate), so it can both pop several steps and push new routes.
            AppRoutes.ShopManageTransfer -> ShopManageTransferPage(params, onBack, onBackDelta, onNavigate)
            AppRoutes.ShopSharePreviewPdf -> ShopSharePreviewPdfPage(params, onBack, onNavigate)
            // Like ShopPopularizePoster, ShopManageScore is drawn without params, so params sent
            // to this route never reach the page.
            AppRoutes.ShopManageScore -> ShopManageScorePage(onBack, onNavigate)
            AppRoutes.ShopManageScoreCars -> ShopManageScoreCarsPage(params, onBack, onNavigate)
            AppRoutes.ShopManageScoreStatistics -> ShopManageScoreStatisticsPage(params, onBack, onNavigate)
            AppRoutes.ShopShareShop -> ShopShareShopPage(params, onBack, onNavigate)
            AppRoutes.ShopManageUinfoWorkwx -> ShopManageUinfoWorkwxPage(params, onBack, onNavigate)
            AppRoutes.ShopManageUinfoMarketPhone -> ShopManageUinfoMarketPhonePage(params, onBack, onNavigate)
            AppRoutes.ShopShareModifyEditphoto -> ShopShareModifyEditphotoPage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatisticsPermission -> ShopPopularizeStatisticsPermissionPage(params, onBack, onNavigate)
            AppRoutes.ShopShareModifyImg -> ShopShareModifyImgPage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatisticsLiveStatistics -> ShopPopularizeStatisticsLiveStatisticsPage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatistics -> ShopPopularizeStatisticsPage(params, onBack, onNavigate)
            AppRoutes.ShopShareModifyIntroduce -> ShopShareModifyIntroducePage(params, onBack, onNavigate)
            AppRoutes.ShopPopularizeStatisticsDetails -> ShopPopularizeStatisticsDetailsPage(params, onBack, onNavigate)
            // Second page with all four arguments, alongside ShopManageTransfer above.
            AppRoutes.ShopManageShops -> ShopManageShopsPage(params, onBack, onBackDelta, onNavigate)
            AppRoutes.ShopPopularizeStatisticsPreview -> ShopPopularizeStatisticsPreviewPage(params, onBack, onNavigate)
            AppRoutes.ShopPrizeSmsLog -> ShopPrizeSmsLogPage(params, onBack, onNavigate)
            AppRoutes.ShopPrizeDetail -> ShopPrizeDetailPage(params, onBack, onNavigate)
            AppRoutes.ShopPrizeLikeList -> ShopPrizeLikeListPage(params, onBack, onNavigate)
            AppRoutes.ShopManageCompanyIntro -> ShopManageCompanyIntroPage(params, onBack, onNavigate)
            // The user-center routes run from here to UserServices. Eight of them get only params
            // and onBack and no navigate callback: the audio, message, safety, font, dark mode,
            // tab bar, language and services pages.
            AppRoutes.UserAbout -> AboutPage(params, onBack, onNavigate)
            AppRoutes.UserFeedback -> UcenterFeedbackPage(params, onBack, onNavigate)
            AppRoutes.UserSettingAudio -> AudioSettingPage(params, onBack)
            AppRoutes.UserSettingMsg -> MsgSettingPage(params, onBack)
            AppRoutes.UserSettingSafety -> SafetyPage(params, onBack)
            AppRoutes.UserCourseAdd -> AddCoursePage(params, onBack, onNavigate)
            AppRoutes.UserCorpCorps -> UcenterCorpCorpsPage(params, onBack, onNavigate)
            AppRoutes.UserCorpBind -> UcenterCorpBindPage(params, onBack, onNavigate)
            // The route constant says Fontscale while the page class says Fontsetting, so match by
            // the constant when searching.
            AppRoutes.UserSettingDisplayFontscale -> UcenterSettingDisplayFontsettingPage(params, onBack)
            AppRoutes.UserSettingDisplayDarkmode -> UcenterSettingDisplayDarkmodePage(params, onBack)
            AppRoutes.UserSettingDisplay -> UcenterSettingDisplayPage(params, onBack, onNavigate)
            AppRoutes.UserCoursePlaying -> CoursePlayingPage(params, onBack, onNavigate)
            AppRoutes.UserCourseDetails -> CourseDetailsPage(params, onBack, onNavigate)
            AppRoutes.UserSettingTabbar -> UcenterSettingTabbarPage(params, onBack)
            AppRoutes.UserUinfo -> UcenterUinfoPage(params, onBack, onNavigate)
            AppRoutes.UserUinfoPhone -> UcenterUinfoPhonePage(params, onBack, onNavigate)
            AppRoutes.UserUinfoLogoutDelete -> UcenterUinfoLogoutDeletePage(params, onBack, onNavigate)
            AppRoutes.UserCorp -> UcenterCorpPage(params, onBack, onNavigate)
            AppRoutes.UserSettingDisplayLanguage -> UcenterSettingDisplayLanguagePage(params, onBack)
            AppRoutes.UserUinfoLogout -> UcenterUinfoLogoutPage(params, onBack, onNavigate)
            AppRoutes.UserSettingGesture -> GesturePage(params, onBack, onNavigate)
            AppRoutes.UserCourse -> UcenterCoursePage(params, onBack, onNavigate)
            AppRoutes.UserUinfoPortrait -> UcenterUinfoPortraitPage(params, onBack, onNavigate)
            AppRoutes.UserUinfoLogoutReason -> UcenterUinfoLogoutReasonPage(params, onBack, onNavigate)
            // A new route needs its own branch before the else, or Render returns false for it.
            // Its arguments follow the page's own parameter list.
            AppRoutes.UserServices -> ServicesPage(params, onBack)
            else -> return false
        }
        // Reached only after a branch has drawn its page. True tells the caller that this registry
        // handled the route.
        return true
    }
}
