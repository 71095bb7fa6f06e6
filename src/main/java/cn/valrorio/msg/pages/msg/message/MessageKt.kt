package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType

// 每页加载条数
private const val PAGE_SIZE = 10

// 路由：单据
private const val ROUTE_BOOK_DEPOSIT = "pages/book/deposit/deposit/deposit"
/**
 * Route strings are page paths with no leading slash, and the last segments repeat the page name.
 * A route must match its target page path exactly, so copy it rather than rebuild it from its
 * parts.
 */
private const val ROUTE_BOOK_CUSTOMER = "pages/book/customer/customer/customer"
private const val ROUTE_BOOK_CAR_RECORDS = "pages/book/car/records/records"
private const val ROUTE_BOOK_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_BOOK_DAILY_CREATE = "pages/book/daily/create/create"
/**
 * This contacts route sits under the book section. ROUTE_SHOP_CONTACTS and ROUTE_BOOKSET_CONTACTS
 * are separate paths, so they cannot stand in for one another when routing a message.
 */
private const val ROUTE_BOOK_CONTACTS = "pages/book/manage/contacts/contacts/contacts"
private const val ROUTE_BOOK_SHENPI = "pages/book/shenpi/shenpi/shenpi"
private const val ROUTE_BOOK_ATTENDANCE = "pages/book/attendance/attendance/attendance"
/**
 * Both contract routes live under the book section's path even though CONTRACT_TYPES is its own
 * group. Moving the pages means changing both routes.
 */
private const val ROUTE_CONTRACT_AUTH = "pages/book/contract/setting/info/auth/auth"
/**
 * This is a different page from ROUTE_SHOP_PREVIEW despite the shared "preview" name. Pick the
 * route by section, not by the last segment.
 */
private const val ROUTE_CONTRACT_PREVIEW = "pages/book/contract/preview/preview/preview"
// 路由：公司
private const val ROUTE_CORP_CORPS = "pages/user/corp/corps/corps"
// 路由：门店
private const val ROUTE_SHOP_MARKETS = "pages/shop/manage/markets/markets/markets"
/**
 * This is the shop-side contacts page. It is kept apart from the book and bookset contacts routes,
 * which differ only in their leading section.
 */
private const val ROUTE_SHOP_CONTACTS = "pages/shop/manage/contacts/contacts/contacts"
private const val ROUTE_SHOP_CAR_DETAILS = "pages/shop/car/details/details"
/**
 * This route nests deeper than the others, with five folders before the page name. Check it
 * segment by segment when editing.
 */
private const val ROUTE_SHOP_PREVIEW = "pages/shop/popularize/statistics/preview/preview/preview"
// 路由：发现
private const val ROUTE_DISCOVER_MARKET_DETAILS = "pages/discover/market/details/details"
/**
 * This constant omits "DETAILS" from its name but still points to a details page, like
 * ROUTE_DISCOVER_MARKET_DETAILS.
 */
private const val ROUTE_DISCOVER_WHOLESALE = "pages/discover/wholesale/details/details"
// 首页
private const val ROUTE_MAIN = "pages/MainPage"
// 配置管理
private const val ROUTE_BOOKSET_CONTACTS = "pages/bookset/manage/contacts/contacts/contacts"

/** 单据记录的 MsgType */
private val BILL_RECORD_TYPES = setOf(
    MsgType.CreateBill, MsgType.AddBillCost, MsgType.AddBillSale, MsgType.ModifyBill,
    MsgType.ModifyBillCost, MsgType.ModifyBillSale, MsgType.RestoreBill
)

/** 单据通知的 MsgType */
private val BILL_NOTICE_TYPES = setOf(
    MsgType.DeleteBill
)

/** 单据价格及车辆信息的 MsgType */
private val BILL_PRICE_TYPES = setOf(
    MsgType.AdjustPrice, MsgType.ReducedPrice, MsgType.RisePrice, MsgType.CarStatusPerson,
    MsgType.AnnuIns, MsgType.ComInsur, MsgType.SalePeriod
)

/** 改价面板的 MsgType */
private val BILL_PRICE_PANEL_TYPES = setOf(
    MsgType.AdjustPrice, MsgType.ReducedPrice, MsgType.RisePrice
)

/** 日报单据的 MsgType */
private val DAILY_BILL_RECORD_TYPES = setOf(
    MsgType.CreateDailyBill, MsgType.ModifyDailyBill, MsgType.RestoreDailyBill
)

/** 日报单据审批的 MsgType */
private val DAILY_APPROVAL_TYPES = setOf(
    MsgType.DailyApproval, MsgType.RecheckDailyApproval, MsgType.RescindDailyApproval,
    MsgType.RefuseDailyApproval, MsgType.PassDailyApproval, MsgType.PassDailyApprovalCopies
)

/** 日报单据通知的 MsgType */
private val DAILY_NOTICE_TYPES = setOf(
    MsgType.DeleteDailyBill
)

/** 审批入口的 MsgType */
private val APPROVAL_ENTRY_TYPES = setOf(MsgType.Approval, MsgType.RecheckApproval)

/** 审批结果的 MsgType */
private val APPROVAL_CAR_TYPES = setOf(
    MsgType.RescindApproval, MsgType.RefuseApproval,
    MsgType.PassApproval, MsgType.PassApprovalCopies
)

/** 请假的 MsgType */
private val ASK_OFF_TYPES = setOf(
    MsgType.AskOff, MsgType.PassAskOff, MsgType.RefuseAskOff
)

/** 出入库审批的 MsgType */
private val CHURU_APPROVAL_TYPES = setOf(
    MsgType.ChuKuAppr, MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr, MsgType.RecheckRuKuAppr
)

/** 出入库的 MsgType */
private val CHURU_TYPES = setOf(
    MsgType.ChuKuAppr, MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr, MsgType.RecheckRuKuAppr,
    MsgType.PassChuKuAppr, MsgType.PassChuKuApprCopies, MsgType.RefuseChuKuAppr,
    MsgType.PassRuKuAppr, MsgType.PassRuKuApprCopies, MsgType.RefuseRuKuAppr
)

/** 客户的 MsgType */
private val CUSTOMER_TYPES = setOf(
    MsgType.AskFloorPrice, MsgType.CustomerOwner, MsgType.CommonCustomer,
    MsgType.MyCustomer, MsgType.ShopSellCar, MsgType.SellCar,
    MsgType.AskCar, MsgType.KuaishouSellCar,
    MsgType.KuaishouAskCar, MsgType.WxshopSellCar, MsgType.WxshopAskCar
)

/** 公司/门店 的 MsgType */
private val STORE_NOTICE_TYPES = setOf(
    MsgType.DeleteStore, MsgType.ExitStore, MsgType.RemoveStore,
    MsgType.ExitMarket, MsgType.RemoveMarket, MsgType.RestoreStore,
    MsgType.ApplyJoinStoreReply, MsgType.ApplyJoinMarketReply,
    MsgType.ApplyAgencyStoreReply, MsgType.SetStoreManager, MsgType.RescindStoreRoot,
    MsgType.TransferStoreRoot, MsgType.DeleteCar
)

/** 车辆详情 MsgType */
private val STORE_CAR_DETAIL_TYPES = setOf(
    MsgType.RestoreCar,
    MsgType.ModifyPrice,
    MsgType.ShopAdjustPrice,
    MsgType.ShopReducedPrice,
    MsgType.ShopRisePrice
)


/** 合同的 MsgType */
private val CONTRACT_TYPES = setOf(
    MsgType.ContractApproval, MsgType.ApprovalContract, MsgType.RevokeContract,
    MsgType.RefuseContract, MsgType.ContractValid, MsgType.ContractBreak
)
