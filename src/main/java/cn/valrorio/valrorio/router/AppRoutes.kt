/*
 * Maps each app page to its route path as compile-time string constants, grouped by feature area
 * with editor folds and read by callers as plain Strings. Every value is a slash-separated path
 * starting at "pages/". Because each entry is a const val, the compiler copies its value into the
 * calling code, so changing a path string needs the callers rebuilt, while renaming a constant
 * only moves references. Some constants hold identical strings, such as CommonWebPage and
 * CommonWebPageHm, or Test and TestAndroid. Code that compares route strings therefore cannot tell
 * these pairs apart. PaymentDemo sits in the Payment group but points under "pages/atest/".
 */
package cn.valrorio.valrorio.router

/**
 * 路由常量定义
 */
object AppRoutes {

    // <editor-fold desc="Common">

    /** 视频播放 */
      const val CommonVideo = "pages/common/video/video"
    /** 蓝牙设备 */
      const val CommonBluetooth = "pages/common/bluetooth/bluetooth"
    /** 视频播放 */
      const val CommonVideoAndroid = "pages/common/video/video_page"
    /** 车辆系统 */
      const val CommonCarSystem = "pages/common/carsystem/carsystem"
    /** 省份排序 */
      const val CommonSort = "pages/common/sort/sort"
    /** 位置选择 */
      const val CommonLocation = "pages/common/location/location"
    /** 扫码平台接入协议 */
      const val CommonProtocol = "pages/common/protocol/protocol"
    /** 签名 */
      const val CommonSignature = "pages/common/signature/signature"
    /** 图片裁剪 */
      const val CommonCropper = "pages/common/cropper/cropper"
    /** 网页视图 */
      const val CommonWebPage = "pages/common/webpage/webpage"
    /** 网页视图 */
      const val CommonWebPageHm = "pages/common/webpage/webpage"
    /** 图片预览 */
      const val CommonImagePreview = "pages/common/image_preview/image_preview"

    // </editor-fold>

    // <editor-fold desc="Book">

    /** 设置解除关联 */
      const val BookContractSettingInfoAuth = "pages/book/contract/setting/info/auth/auth"

    // </editor-fold>

    // <editor-fold desc="Stable">

    /** 语音功能 */
      const val AudioDemo = "pages/atest/audio_demo"
    /** FFmpeg */
      const val FFmpegDemo = "pages/atest/f_fmpeg_demo"
    /** 天地图 */
      const val TiandiMapDemo = "pages/atest/tiandi_map_demo"
    /** 骨架屏 */
      const val SkeletonDemo = "pages/atest/skeleton_demo"
    /** 调试 */
      const val DebugDemo = "pages/atest/debug_demo"
    /** 接口 */
      const val ApiDemo = "pages/atest/api_demo"
    /** 接口 */
      const val ApiDemoAndroid = "pages/atest/api_demo"
    /** 接口 */
      const val ApiDemoLegacy = "pages/atest/api_demo_page"
    /** 加密与解密 */
      const val EncryptDemo = "pages/atest/encrypt_demo"
    /** 加密与解密 */
      const val EncryptDemoAndroid = "pages/atest/encrypt_demo"
    /** 加密与解密 */
      const val EncryptDemoLegacy = "pages/atest/encrypt_demo_page"
    /** 通用演示 */
      const val CommonDemo = "pages/atest/common_demo"
    /** 测试 */
      const val Test = "pages/atest/test_page"
    /** 测试 */
      const val TestAndroid = "pages/atest/test_page"
    /** 条码扫描 */
      const val ScanDemo = "pages/atest/scan_demo"
    /** 图标 */
      const val IconDemo = "pages/atest/icon_demo"
    /** 定位 */
      const val LocationDemo = "pages/atest/location_demo"
    /** 蓝牙 */
      const val BluetoothDemo = "pages/atest/bluetooth_demo"
    /** 推送 */
      const val PushDemo = "pages/atest/push_demo"
    /** 提示 */
      const val PromptDemo = "pages/atest/prompt_demo"
    /** 键盘管理 */
      const val KeyboardDemo = "pages/atest/keyboard_demo"
    /** 分享 */
      const val ShareDemo = "pages/atest/share_demo"
    /** 屏幕亮度 */
      const val DisplayDemo = "pages/atest/display_demo"
    /** 生物识别功能示例页面 */
      const val FingerprintDemo = "pages/atest/fingerprint_demo"
    /** 本地数据库 */
      const val DatabaseDemo = "pages/atest/database_demo"
    /** 其他组件 */
      const val OtherComponentsDemo = "pages/atest/other_components_demo"

    // </editor-fold>

    // <editor-fold desc="Manager">

    /** 后台管理 */
      const val Manager = "pages/manager/manager"

    // </editor-fold>

    // <editor-fold desc="Msg">

    /** 消息 */
      const val MsgMessage = "pages/msg/message/message"
    /** 举报 */
      const val MsgReport = "pages/msg/report/report"
    /** 搜索 */
      const val MsgSearch = "pages/msg/search/search"

    // </editor-fold>

    // <editor-fold desc="Payment">

    /** 开票资质 */
      const val PaymentInvoiceAuth = "pages/payment/invoice/auth/auth"
    /** 车贷 */
      const val PaymentFinance = "pages/payment/finance/finance/finance"
    /** 开票信息 */
      const val PaymentInvoiceInfo = "pages/payment/invoice/info/info"
    /** 一次性还款 */
      const val PaymentContractOmit = "pages/payment/contract/omit"
    /** 一次性还款 */
      const val PaymentSmsOmit = "pages/payment/sms/omit"
    /** 电池更换 */
      const val PaymentBattery = "pages/payment/battery/battery"
    /** 支付 */
      const val PaymentDemo = "pages/atest/payment_demo"
    /** 会员特权 */
      const val PaymentVip = "pages/payment/vip/vip"
    /** 身份证换人 */
      const val PaymentIdcard = "pages/payment/idcard/idcard"
    /** 信用卡 */
      const val PaymentFinanceAuth = "pages/payment/finance/auth/auth"
    /** 商城优惠券 */
      const val PaymentCoinSelectCoupon = "pages/payment/coin_shop/select_coupon/select_coupon"
    /** 租赁合同 */
      const val PaymentCorp = "pages/payment/corp/corp"
    /** 充值记录 */
      const val PaymentRecords = "pages/payment/records/records"
    /** 申请发票 */
      const val PaymentInvoice = "pages/payment/invoice/invoice/invoice"
    /** 发票列表 */
      const val PaymentInvoices = "pages/payment/invoice/invoices/invoices"
    /** 收银台 */
      const val PaymentCashier = "pages/payment/cashier/cashier"
    /** 套餐 */
      const val PaymentOrder = "pages/payment/order/order"
    /** 短信 */
      const val PaymentSms = "pages/payment/sms/sms"
    /** 发票抬头 */
      const val PaymentFapiaoTaitou = "pages/payment/fapiao/taitou/taitou"
    /** 保养记录 */
      const val PaymentMaintainRecord = "pages/payment/maintain_record/maintain_record"
    /** 发票详情 */
      const val PaymentFapiaoDetails = "pages/payment/fapiao/details/details"
    /** 电子发票 */
      const val PaymentFapiao = "pages/payment/fapiao/fapiao/fapiao"
    /** 金币商城 */
      const val PaymentMyCoin = "pages/payment/coin_shop/my_coin/my_coin"
    /** 添加发票抬头 */
      const val PaymentFapiaoAdd = "pages/payment/fapiao/add/add"
    /** 车辆保养 */
      const val PaymentMaintain = "pages/payment/maintain/maintain"
    /** 商城优惠券 */
      const val PaymentCoinCoupon = "pages/payment/coin_shop/coin_coupon/coin_coupon"
    /** 会员优惠券 */
      const val PaymentVipCoupon = "pages/payment/vip_coupon/vip_coupon"
    /** 我的合同 */
      const val PaymentContract = "pages/payment/contract/contract"
    /** 换人结果 */
      const val PaymentIdcardResult = "pages/payment/idcard/result/result"
    /** 本人触发换人 */
      const val PaymentIdcardLogout = "pages/payment/idcard/logout/logout"
    /** 更换手机号 */
      const val PaymentIdcardPhone = "pages/payment/idcard/phone/phone"
    /** 直播协议 */
      const val PaymentLiveStreamingProtocol = "pages/payment/live_streaming/protocol"

    // </editor-fold>

    // <editor-fold desc="Discover">

    /** 车辆详情 */
      const val DiscoverCarDetails = "pages/discover/car_details/car_details"
    /** 保养明细 */
      const val DiscoverCarMaintainRecordDetails = "pages/discover/car_maintain_record/details/details"
    /** 记事本 */
      const val DiscoverNotepad = "pages/discover/notepad/notepad/notepad"
    /** 门店 */
      const val DiscoverCitywideShops = "pages/discover/citywide/shops/shops"
    /** 详情 */
      const val DiscoverCitywideDetails = "pages/discover/citywide/details/details"
    /** 保养详情 */
      const val DiscoverCarMaintainDetails = "pages/discover/car_maintain/details/details"
    /** 服务 */
      const val DiscoverCitywideFuwu = "pages/discover/citywide/fuwu/fuwu"
    /** 靠谱 */
      const val DiscoverCitywideKaopu = "pages/discover/citywide/kaopu/kaopu"
    /** 我的同事 */
      const val DiscoverCitywideColleague = "pages/discover/citywide/colleague/colleague"
    /** 赎证计算器 */
      const val DiscoverCalculator = "pages/discover/calculator/calculator"
      /**
       * Unlike its neighbours, this entry has no doc comment. Its name follows the pattern most
       * constants here share: take the path segments after "pages" and drop the last one when it
       * repeats the one before it. For "discover/books/books/books" that leaves discover, books,
       * books, which gives DiscoverBooksBooks. DiscoverCarDetails works the same way:
       * "discover/car_details/car_details" becomes Discover plus CarDetails. Some paths do not end
       * in a repeated segment, such as "break_rules2/result", and then every segment appears in
       * the name. Keep this pattern in mind when adding routes so names still match paths.
       */
      const val DiscoverBooksBooks = "pages/discover/books/books/books"
    /** 发线索 */
      const val DiscoverMarketPublish = "pages/discover/market/publish/publish"
    /** 线索详情 */
      const val DiscoverMarketDetails = "pages/discover/market/details/details"
    /** 车贷 */
      const val DiscoverCarLoan = "pages/discover/car_loan/car_loan"
    /** 违章代办 */
      const val DiscoverBreakRulesResult = "pages/discover/break_rules2/result"
    /** 违章代办 */
      const val DiscoverBreakRules = "pages/discover/break_rules2/break_rules"
    /** 保险 */
      const val DiscoverCarInsurance = "pages/discover/car_insurance/car_insurance"
    /** 跟踪处理 */
      const val DiscoverCitywideOrder = "pages/discover/citywide/order/order"
    /** 我的线索 */
      const val DiscoverMarketMyClue = "pages/discover/market/my_clue/my_clue"
      /**
       * This constant also has no doc comment. It is the entry page of the qimoyi folder, whose
       * path repeats that segment three times: folder, subfolder and page file. Applying the usual
       * trimming gives discover, qimoyi, qimoyi, hence the doubled word in the name. The related
       * record screens live in the sibling "records" subfolder, not under this one. So changing
       * this path's middle segment does not move them; each related constant has to be edited on
       * its own.
       */
      const val DiscoverQimoyi = "pages/discover/qimoyi/qimoyi/qimoyi"
    /** 车辆保养 */
      const val DiscoverCarMaintain = "pages/discover/car_maintain/car_maintain/car_maintain"
    /** 添加记事 */
      const val DiscoverNotepadAdd = "pages/discover/notepad/add/add"
      /**
       * This path and DiscoverQimoyiRecordsOrder, declared just below it, share the directory
       * "pages/discover/qimoyi/records/". They differ only in the final page segment: "records"
       * for this one and "order" for the other. By the naming pattern, the repeated final
       * "records" is dropped here, giving DiscoverQimoyiRecords. The non-repeating "order" is
       * kept, giving DiscoverQimoyiRecordsOrder. Moving the records folder means updating both
       * strings together. Their doc comments are the only hint to what each page shows.
       */
      const val DiscoverQimoyiRecords = "pages/discover/qimoyi/records/records"
    /** 充值记录 */
      const val DiscoverQimoyiRecordsOrder = "pages/discover/qimoyi/records/order"
    /** 驾驶证 */
      const val DiscoverDrivingLicense = "pages/discover/driving_license/driving_license"
    /** 违章代办 */
      const val DiscoverBreakRulesRecords = "pages/discover/break_rules2/records"
    /** 车辆保养 */
      const val DiscoverCarMaintainPermission = "pages/discover/car_maintain/permission/permission"
    /** 车辆保养 */
      const val DiscoverCarMaintainExample = "pages/discover/car_maintain/example/example"
    /** 同城 */
      const val DiscoverCitywide = "pages/discover/citywide/citywide/citywide"
    /** 评估 */
      const val DiscoverCitywideEvaluation = "pages/discover/citywide/evaluation/evaluation"
    /** 保养记录 */
      const val DiscoverCarMaintainRecordExample = "pages/discover/car_maintain_record/example/example"
    /** 车商圈 */
      const val DiscoverMarket = "pages/discover/market/market/market"
    /** 保养记录 */
      const val DiscoverCarMaintainRecordPermission = "pages/discover/car_maintain_record/permission/permission"
    /** 保养记录 */
      const val DiscoverCarMaintainRecord = "pages/discover/car_maintain_record/car_maintain_record/car_maintain_record"

    // </editor-fold>

    // <editor-fold desc="Shop">

    /** 库存共享 */
      const val ShopCarShareStock = "pages/shop/car/share/stock/stock"
    /** 对外展示设置 */
      const val ShopManageContactsCode = "pages/shop/manage/contacts/code/code"
    /** 微信 */
      const val ShopManageUinfoWx = "pages/shop/manage/uinfo/wx"
    /** 角色 */
      const val ShopManageContactsRole = "pages/shop/manage/contacts/role/role"
    /** 门店图片设置 */
      const val ShopManageShopImg = "pages/shop/manage/shop_img/shop_img"
    /** 联系人权限设置 */
      const val ShopManageContactsPermission = "pages/shop/manage/contacts/permission/permission"
    /** 商户消息 */
      const val ShopManageBoard = "pages/shop/manage/board/board"
    /** 企业图标 */
      const val ShopManagePortrait = "pages/shop/manage/portrait/portrait"
    /** 商户创建编辑 */
      const val ShopManageCreate = "pages/shop/manage/create/create"
    /** 商户背景音乐 */
      const val ShopManageBackground = "pages/shop/manage/background/background"
    /** 通讯录 */
      const val ShopManageBooks = "pages/shop/manage/books/books"
    /** 服务项 */
      const val ShopManageBusinessService = "pages/shop/manage/business_service/business_service"
    /** 联系人信息 */
      const val ShopManageContactsInfo = "pages/shop/manage/contacts/info/info"
    /** 新增线上会员 */
      const val ShopManageBusinessMember = "pages/shop/manage/business_member/business_member"
    /** 车商邀请 */
      const val ShopManageContactsInvite = "pages/shop/manage/contacts/invite/invite"
    /** 营业时间 */
      const val ShopManageBusinessTime = "pages/shop/manage/business_time/business_time"
    /** 选择角色 */
      const val ShopManageContactsSelectRole = "pages/shop/manage/contacts/select_role/select_role"
    /** 我的同事 */
      const val ShopManageContactsBooks = "pages/shop/manage/contacts/books/books"
    /** 商户设置 */
      const val ShopManageSetting = "pages/shop/manage/setting/setting"
    /** 电话 */
      const val ShopManageUinfoPhone = "pages/shop/manage/uinfo/phone"
    /** 渠道 */
      const val ShopManageChannel = "pages/shop/manage/channel/channel"
    /** 详情 */
      const val ShopPopularizeStatisticsPreviewDetails = "pages/shop/popularize/statistics/preview/details/details"
    /** 同事榜 */
      const val ShopPopularizeStatisticsRanklist = "pages/shop/popularize/statistics/ranklist/ranklist"
    /** 编辑器 */
      const val ShopPopularizePosterEditphoto = "pages/shop/popularize/poster/editphoto/editphoto"
    /** 直播分析 */
      const val ShopPopularizeStatisticsLive = "pages/shop/popularize/statistics/live/live/live"
    /** 下载 */
      const val ShopSharePreviewDownload = "pages/shop/share/preview/download/download"
    /** 下载车辆 */
      const val ShopSharePreviewDownloadCars = "pages/shop/share/preview/download/cars"
    /** 预览 */
      const val ShopPopularizePosterPreview = "pages/shop/popularize/poster/preview/preview"
    /** 赢好礼 */
      const val ShopPrize = "pages/shop/prize/prize/prize"
    /** 海报预览 */
      const val ShopSharePreviewPoster = "pages/shop/share/preview/poster/poster"
    /** 文章分享 */
      const val ShopPopularizeArticle = "pages/shop/popularize/article/article/article"
    /** 店铺海报 */
      const val ShopSharePreviewShopPoster = "pages/shop/share/preview/shop_poster/shop_poster"
    /** 转让 */
      const val ShopManageTransfer = "pages/shop/manage/transfer/transfer"
    /** 设置 */
      const val ShopPrizeSetting = "pages/shop/prize/setting/setting"
    /** 添加成员 */
      const val ShopManageContactsAddMember = "pages/shop/manage/contacts/add_member/add_member"
    /** PDF预览 */
      const val ShopSharePreviewPdf = "pages/shop/share/preview/pdf/pdf"
    /** 评分车辆 */
      const val ShopManageScoreCars = "pages/shop/manage/score/cars/cars"
    /** 评分统计 */
      const val ShopManageScoreStatistics = "pages/shop/manage/score/statistics/statistics"
    /** 拍照 */
      const val ShopPopularizePosterTakephoto = "pages/shop/popularize/poster/takephoto/takephoto"
    /** 点赞名单 */
      const val ShopPrizeLikePerson = "pages/shop/prize/like_person/like_person"
    /** 我的店铺 */
      const val ShopShareShop = "pages/shop/share/shop/shop"
    /** 企业微信 */
      const val ShopManageUinfoWorkwx = "pages/shop/manage/uinfo/workwx"
    /** 评分 */
      const val ShopManageScore = "pages/shop/manage/score/score/score"
    /** 营销电话 */
      const val ShopManageUinfoMarketPhone = "pages/shop/manage/uinfo/market_phone"
    /** 视频预览 */
      const val ShopSharePreviewVideo = "pages/shop/share/preview/video/video"
    /** 修改 */
      const val ShopShareModifyEditphoto = "pages/shop/share/modify/editphoto/editphoto"
    /** 文章详情 */
      const val ShopPopularizeArticleDetails = "pages/shop/popularize/article/details/details"
    /** 拍照 */
      const val ShopShareModifyTakephoto = "pages/shop/share/modify/takephoto/takephoto"
    /** 权限 */
      const val ShopPopularizeStatisticsPermission = "pages/shop/popularize/statistics/permission/permission"
    /** 发表文章 */
      const val ShopPopularizeArticleCreate = "pages/shop/popularize/article/create/create"
    /** 联系人 */
      const val ShopManageContactsContacts = "pages/shop/manage/contacts/contacts/contacts"
    /** 编辑图片 */
      const val ShopShareModifyImg = "pages/shop/share/modify/img/img"
    /** 图片裁剪 */
      const val ShopShareModifyCropper = "pages/shop/share/modify/cropper/cropper"
    /** 直播统计 */
      const val ShopPopularizeStatisticsLiveStatistics = "pages/shop/popularize/statistics/live/statistics/statistics"
    /** 海报列表 */
      const val ShopPopularizePoster = "pages/shop/popularize/poster/poster/poster"
    /** 传播总览 */
      const val ShopPopularizeStatistics = "pages/shop/popularize/statistics/statistics/statistics"
    /** 简介 */
      const val ShopShareModifyIntroduce = "pages/shop/share/modify/introduce/introduce"
    /** 传播详情 */
      const val ShopPopularizeStatisticsDetails = "pages/shop/popularize/statistics/details/details"
    /** 门店 */
      const val ShopManageShops = "pages/shop/manage/shops/shops"
    /** 传播总览 */
      const val ShopPopularizeStatisticsPreview = "pages/shop/popularize/statistics/preview/preview/preview"
    /** 短信记录 */
      const val ShopPrizeSmsLog = "pages/shop/prize/sms_log/sms_log"
    /** 详情 */
      const val ShopPrizeDetail = "pages/shop/prize/detail/detail"
    /** 点赞列表 */
      const val ShopPrizeLikeList = "pages/shop/prize/like_list/like_list"
    /** 企业介绍 */
      const val ShopManageCompanyIntro = "pages/shop/manage/company_intro/company_intro"

    // </editor-fold>

    // <editor-fold desc="User">

    /** 关于我们 */
      const val UserAbout = "pages/user/about/about"
    /** 意见反馈 */
      const val UserFeedback = "pages/user/feedback/feedback"
    /** 设置语音播报 */
      const val UserSettingAudio = "pages/user/setting/audio/audio"
    /** 设置消息 */
      const val UserSettingMsg = "pages/user/setting/msg/msg"
    /** 安全与隐私 */
      const val UserSettingSafety = "pages/user/setting/safety/safety"
    /** 设置消息通知 */
      const val UserSettingNotice = "pages/user/setting/notice/notice"
    /** 添加课程 */
      const val UserCourseAdd = "pages/user/course/add/add"
    /** 企业认证 */
      const val UserCorpAuth = "pages/user/corp/auth/auth"
    /** 企业列表 */
      const val UserCorpCorps = "pages/user/corp/corps/corps"
    /** 绑定企业 */
      const val UserCorpBind = "pages/user/corp/bind/bind"
    /** 字体大小 */
      const val UserSettingDisplayFontscale = "pages/user/setting/display/fontscale"
    /** 深色模式 */
      const val UserSettingDisplayDarkmode = "pages/user/setting/display/darkmode"
    /** 显示设置 */
      const val UserSettingDisplay = "pages/user/setting/display/display"
    /** 课程播放 */
      const val UserCoursePlaying = "pages/user/course/playing/playing"
    /** 课程详情 */
      const val UserCourseDetails = "pages/user/course/details/details"
    /** 功能排序 */
      const val UserSettingTabbar = "pages/user/setting/tabbar/tabbar"
    /** 更换手机号 */
      const val UserUinfoPhone = "pages/user/uinfo/phone/phone"
    /** 删除账号 */
      const val UserUinfoLogoutDelete = "pages/user/uinfo/logout/delete/delete"
    /** 切换企业 */
      const val UserCorp = "pages/user/corp/corp/corp"
    /** 语言 */
      const val UserSettingDisplayLanguage = "pages/user/setting/display/language"
    /** 注销账号 */
      const val UserUinfoLogout = "pages/user/uinfo/logout/logout/logout"
    /** 手势图案 */
      const val UserSettingGesture = "pages/user/setting/gesture/gesture"
    /** 个人信息 */
      const val UserUinfo = "pages/user/uinfo/uinfo/uinfo"
    /** 课程列表 */
      const val UserCourse = "pages/user/course/course/course"
    /** 修改头像 */
      const val UserUinfoPortrait = "pages/user/uinfo/portrait/portrait"
    /** 注销原因 */
      const val UserUinfoLogoutReason = "pages/user/uinfo/logout/reason/reason"
    /** 在线客服 */
      const val UserServices = "pages/user/services/services"

    // </editor-fold>
}
