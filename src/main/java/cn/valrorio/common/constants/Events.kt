/*
 * Gathers the string keys of the application's events into one singleton of compile-time
 * constants, so that the code which raises an event and the code which reacts to it can name the
 * same key instead of each typing the literal. The object holds no state and has no methods. Each
 * member is a const val, so Kotlin inlines its value into every use site at compile time, and a
 * changed value reaches only code compiled against the new version. The key is the exact string,
 * with its case, dots, hyphens and underscores, and several names do not mirror their values, so
 * always read the value rather than infer it from the name.
 */
package cn.valrorio.common.constants

/**
 * Nothing here checks that values are distinct. If you add a constant whose value equals an
 * existing one, the two names become the same event key, and anything keyed on one also fires for
 * the other. Search the values, not just the names, before adding a constant.
 */
object Events {
    const val AUTH_REOPEN_LOGIN = "auth.reopen.login"
    const val SYSTEM_STATUS_BAR_CLICK = "system.statusBar.click"
    /**
     * This value is a camelCase word with no separator, unlike the dotted keys around it. A
     * listener must use this exact casing, because "refreshmessagelist" or "refresh.message.list"
     * would be a different key.
     */
    const val REFRESH_MESSAGE_LIST = "refreshMessageList"
    const val REFRESH_MESSAGE_UNREAD = "refresh.message.unread"
    const val REFRESH_SHENPI = "refreshShenpi"
    const val REFRESH_CHURU = "refreshChuru"
    const val REFRESH_EXIT = "refreshExit"
    const val EXIT_RELOAD = "exit.reload"
    const val REFRESH_UNRECEIVED = "refreshUnreceived"
    const val REFRESH_UNPAID = "refreshUnpaid"
    /**
     * Only a trailing "s" separates this from the next constant, "refreshBill" versus
     * "refreshBills". They are two independent keys, and raising one never reaches listeners of
     * the other.
     */
    const val REFRESH_BILL = "refreshBill"
    const val REFRESH_BILLS = "refreshBills"
    const val REFRESH_IMPORTANCE_MESSAGE = "refreshImportanceMessage"
    const val REFRESH_ASSESS = "refreshAssess"
    const val BALANCE_COMPUTE = "balance.compute"
    const val ASSESS_RELOAD = "assess.reload"
    const val REFRESH_ATTENDANCE = "refreshAttendance"
    /**
     * Both token keys are single camelCase strings. This one is not the message token key with a
     * prefix added, so a prefix or substring match on "messageRefreshToken" would not find it, and
     * one on "RefreshToken" would find both.
     */
    const val IMPORTANCE_MESSAGE_REFRESH_TOKEN = "importanceMessageRefreshToken"
    const val GET_NEW_COUNT = "getNewCount"
    const val MESSAGE_NEW_MESSAGE_UPDATED = "message.new-message.updated"
    const val MESSAGE_RELOAD = "message.reload"
    /**
     * The value is hyphenated ("refresh-location"), while the constant name uses an underscore, so
     * don't rebuild it by lowercasing the name.
     */
    const val REFRESH_LOCATION = "refresh-location"
    const val ERROR_CAR_SYSTEM = "error.carSystem"
    const val ERROR_RELOAD = "error.reload"
    const val MESSAGE_REFRESH_TOKEN = "messageRefreshToken"
    const val COLLEAGUE_MODIFY_CONTACT = "colleague.modifyContact"
    const val PARTNER_MODIFY_CONTACT = "partner.modifyContact"
    const val CONTACT_INFO_ROLE = "contact-info.role"
    const val UPDATE_CONTACT = "update-contact"
    const val RELOAD_CARS = "reloadCars"
    const val REFRESH_STATUS = "refresh-status"
    const val USER_INFO_UPDATED = "user.info.updated"
    const val WHOLESALE_INFO_UPDATED = "wholesale.info.updated"
    const val INVOICE_INFO_UPDATED = "invoice.info.updated"
    /**
     * These four "local-updated" keys differ only in their leading segment (car-cost, car-sale,
     * car-profit, car-album). Listening for one of them does not cover the others.
     */
    const val CAR_COST_LOCAL_UPDATED = "car-cost.local-updated"
    const val CAR_SALE_LOCAL_UPDATED = "car-sale.local-updated"
    const val CAR_PROFIT_LOCAL_UPDATED = "car-profit.local-updated"
    const val CAR_ALBUM_LOCAL_UPDATED = "car-album.local-updated"
    const val REFRESH_CARS = "refreshCars"
    const val CARS_BRAND = "cars.brand"
    const val CARS_CARPORT = "cars.carport"
    const val CARS_FILTER = "cars.filter"
    const val CARS_MARKETS = "cars.markets"
    const val CARS_SORT = "cars.sort"
    /**
     * The value of SORT_ITEM on the next line, "sort-item", is the tail of this one,
     * "roles.sort-item". They are distinct keys under exact matching, but any suffix or substring
     * matching would treat them as one.
     */
    const val ROLES_SORT_ITEM = "roles.sort-item"
    const val SORT_ITEM = "sort-item"
    const val SIGNATURE = "signature"
    const val PRESSED_MOVE = "pressed-move"
    const val PRESSED_END = "pressed-end"
    /**
     * The value keeps the same spelling as the constant name ("car-infomation"). Both sides of the
     * event must use it exactly as written, or they will not meet.
     */
    const val CAR_INFOMATION_SELECT = "car-infomation.select"
    const val CAR_CREATE_OCR = "car-create.ocr"
    const val CAR_DETAILS_OCR = "car-details.ocr"
    const val CAR_DETAILS_RESET = "car-details.reset"
    /**
     * The car-create.update* keys each name one field. For each price or cost kind there are two
     * keys, one for the value and one with a "Remarks" suffix for its note, so updating a value
     * and updating its remark are separate events.
     */
    const val CAR_CREATE_UPDATE_CAR_VIN = "car-create.updateCarVIN"
    const val CAR_CREATE_UPDATE_CAR_SYSTEM = "car-create.updateCarSystem"
    const val CAR_INSURANCE_UPDATE_CAR_SYSTEM = "car-insurance.updateCarSystem"
    const val CAR_CREATE_UPDATE_EST_PRICE = "car-create.updateEstPrice"
    const val CAR_CREATE_UPDATE_EST_PRICE_REMARKS = "car-create.updateEstPriceRemarks"
    const val CAR_CREATE_UPDATE_OWNER_PRICE = "car-create.updateOwnerPrice"
    const val CAR_CREATE_UPDATE_OWNER_PRICE_REMARKS = "car-create.updateOwnerPriceRemarks"
    const val CAR_CREATE_UPDATE_ASSESS_PRICE = "car-create.updateAssessPrice"
    const val CAR_CREATE_UPDATE_ASSESS_PRICE_REMARKS = "car-create.updateAssessPriceRemarks"
    const val CAR_CREATE_UPDATE_SERV_COSTS = "car-create.updateServCosts"
    const val CAR_CREATE_UPDATE_SERV_COSTS_REMARKS = "car-create.updateServCostsRemarks"
    const val CAR_CREATE_UPDATE_CONDITION_REMARKS = "car-create.updateConditionRemarks"
    const val CAR_CREATE_UPDATE_DETECTION_REPORT = "car-create.updateDetectionReport"
    const val CAR_CREATE_UPDATE_CAR_STAR = "car-create.updateCarStar"
    /**
     * Unlike the car-create.update* keys above, this one and CAR_CREATE_CUSTOMER have no "update"
     * in the value: "car-create.wholesaleStatus" and "car-create.customer".
     */
    const val CAR_CREATE_WHOLESALE_STATUS = "car-create.wholesaleStatus"
    const val CAR_LOAN_INSURANCE = "car-loan.insurance"
    const val CAR_CREATE_UPDATE_CUSTOMER_SOURCE = "car-create.updateCustomerSource"
    const val CAR_CREATE_CUSTOMER = "car-create.customer"
    /**
     * The stores-details keys all share the "stores-details." prefix and end in a camelCase
     * action. Some begin with "update" and some do not (batteryReport, mileageRecord,
     * claimSettlement, priceType, hallPriceType), so a listener cannot pick out the update events
     * by that word alone.
     */
    const val STORES_DETAILS_UPDATE_MONTH_MONEY = "stores-details.updateMonthMoney"
    const val STORES_DETAILS_UPDATE_MAINTENANCE = "stores-details.updateMaintenance"
    const val STORES_DETAILS_UPDATE_FIRST_PAY = "stores-details.updateFirstPay"
    const val STORES_DETAILS_BATTERY_REPORT = "stores-details.batteryReport"
    const val STORES_DETAILS_MILEAGE_RECORD = "stores-details.mileageRecord"
    const val STORES_DETAILS_UPDATE_REMARKS = "stores-details.updateRemarks"
    const val STORES_DETAILS_CLAIM_SETTLEMENT = "stores-details.claimSettlement"
    const val STORES_DETAILS_UPDATE_MONTHLY_INSTALLMENT = "stores-details.updateMonthlyInstallment"
    const val STORES_DETAILS_UPDATE_DOWN_PAYMENT = "stores-details.updateDownPayment"
    const val STORES_DETAILS_UPDATE_INTRODUCE = "stores-details.updateIntroduce"
    const val STORES_DETAILS_UPDATE_SHOW_ZDJ = "stores-details.updateShowZdj"
    const val STORES_DETAILS_UPDATE_SHOW_NEWPRICE = "stores-details.updateShowNewprice"
    const val STORES_DETAILS_UPDATE_STAGES = "stores-details.updateStages"
    /**
     * priceType and hallPriceType are separate keys. A substring match on "PriceType" would catch
     * both, while an exact match catches only one.
     */
    const val STORES_DETAILS_PRICE_TYPE = "stores-details.priceType"
    const val STORES_DETAILS_HALL_PRICE_TYPE = "stores-details.hallPriceType"
    const val ADJUST_PRICE_CARS = "adjust-price.cars"
    const val ADJUST_PRICE_COST = "adjust-price.cost"
    /**
     * The form differs from its neighbours: "adjustPrice-ids" rather than "adjust-price.ids". A
     * prefix match on "adjust-price" would miss it.
     */
    const val ADJUST_PRICE_IDS = "adjustPrice-ids"
    const val ADJUST_PRICE_SALE = "adjust-price.sale"
    const val SOLD_UPDATE_SALE = "sold.updateSale"
    const val SOLD_UPDATE_COST = "sold.updateCost"
    const val PUBLISH_BRAND = "publish.brand"
    const val PUBLISH_OUTSIDE_COLOR = "publish.outsideColor"
    const val PUBLISH_LICENSE_PLATE = "publish.licensePlate"
    const val RECORDS_PERSON = "records.person"

    const val ITEMS_SORT = "items.sort"
    const val ITEMS_STATUS = "items.status"
    /**
     * "items.modifyImg" and "detection.modifyImg" share the action part but not the prefix, so
     * each reaches only its own listeners.
     */
    const val ITEMS_MODIFY_IMG = "items.modifyImg"
    const val DETECTION_MODIFY_IMG = "detection.modifyImg"
    const val DETECTION_PERSON = "detection.person"
    const val DETECTION_REPORT_PERSON = "detection-report.person"
    const val MARKETS_INIT = "markets.init"
    const val CONTACTS_INIT = "contacts.init"
    /**
     * The "b"-prefixed init keys ("bmembers.init", "bcontacts.init") are separate from
     * "contacts.init". A key that ends in "contacts.init" is not enough to tell which event it is.
     */
    const val BMEMBERS_INIT = "bmembers.init"
    const val BCONTACTS_INIT = "bcontacts.init"
    const val CUSTOM_INIT_ITEMS = "custom.initItems"
    const val ITEMS_STEP = "items.step"
    const val ITEMS_INDEX = "items.index"
    const val BIG_PIC_STATUS = "bigPicStatus"

    /**
     * The next constant's value differs only in the ending, "customer-showBar" versus
     * "customer-showTabbar". Both use a hyphen after "customer", not the dot used by the
     * customer.* keys that follow.
     */
    const val CUSTOMER_SHOW_BAR = "customer-showBar"

    const val CUSTOMER_SHOW_TABBAR = "customer-showTabbar"
    const val CUSTOMER_GET_RECORDS = "customer.getRecords"
    const val CUSTOMER_FOLLOW_RECORDS = "customer.followRecords"
    const val CUSTOMER_REFRESH_RECORDS = "customer.refreshRecords"

    const val CUSTOMER_REFRESH_CUSTOMER = "customer.refreshCustomer"
    /**
     * "customer.uptCustomer" and "customer.updateCustomer", defined a few lines below, are
     * distinct strings. Code listening for one never sees an event raised with the other.
     */
    const val CUSTOMER_UPT_CUSTOMER = "customer.uptCustomer"
    const val CUSTOMER_DEL_CUSTOMER = "customer.delCustomer"

    /**
     * This customer key is hyphenated ("customer-toMyCustomer"), unlike the dotted customer.* keys
     * around it.
     */
    const val CUSTOMER_TO_MY_CUSTOMER = "customer-toMyCustomer"

    const val CUSTOMER_ADD_CUSTOMER = "customer.addCustomer"
    const val CUSTOMER_UPDATE_CUSTOMER = "customer.updateCustomer"

    const val RECORDS_RELOAD = "records.reload"

    const val PC_ONLINE_STATUS = "pcOnlineStatus"
    const val Q_FORMAT_STATUS = "qFormatStatus"

    // 客户
    const val CUSTOMER_PAGE_SHOW = "customer-page-show"
    /**
     * Four numbered page-reload keys, suffixed 0 to 3, are the only ones defined here. If code
     * builds "customer-page-reload-" plus an index, only indices 0 through 3 land on a declared
     * key.
     */
    const val CUSTOMER_PAGE_RELOAD_0 = "customer-page-reload-0"
    const val CUSTOMER_PAGE_RELOAD_1 = "customer-page-reload-1"
    const val CUSTOMER_PAGE_RELOAD_2 = "customer-page-reload-2"
    const val CUSTOMER_PAGE_RELOAD_3 = "customer-page-reload-3"
    const val CUSTOMER_SEARCH_PHONE = "customer-search-phone"
    const val CUSTOMER_BOOKS = "customer-books"
    const val EXPORT_CUSTOMER = "export.customer"
    const val LOAD_CUSTOMER_DATA = "loadCustomerData"

    /**
     * The value repeats "customer" ("customer.customerUnreadCount"), as the name does.
     */
    const val CUSTOMER_CUSTOMER_UNREAD_COUNT = "customer.customerUnreadCount"

    const val CUSTOMER_BIDS_COUNT = "customer.bidsCount"

    const val CUSTOMER_NEXT_FOLLOW_TIME = "customer.nextFollowTime"

    const val CUSTOMER_MOVE = "customer.move"
    const val CUSTOMER_MOVE_LOST = "customer.moveLost"
    const val RECORDS_INDEX = "records-index"
    /**
     * The value mixes camelCase and a hyphen ("customerSold-loading").
     */
    const val CUSTOMER_SOLD_LOADING = "customerSold-loading"
    /**
     * The show-selected-* keys are fully hyphenated and differ only in their last word, here and
     * in SHOW_SELECTED_BILL_FORCE further down.
     */
    const val SHOW_SELECTED_CUSTOMER = "show-selected-customer"
    const val SHOW_SELECTED_CLUE = "show-selected-clue"
    const val SHOW_SELECTED_SHENPI = "show-selected-shenpi"
    const val SHOW_SELECTED_VOUCHER = "show-selected-voucher"
    const val SEARCH_FILTER_BRAND = "search-filter.brand"

    // 奖罚
    const val PRIZE_ACTION_BUTTONS_VISIBLE = "prize-action-buttons-visible"
    const val PRIZE_RECORDS = "prize-records"
    const val PRIZE_ADD = "prize-add"

    // 客户
    const val CUSTOMER_APPROVER = "customer-approver"

    const val POPULARIZE_BRAND = "popularize.brand"
    const val POPULARIZE_CEILING = "popularize.ceiling"
    const val POPULARIZE_SORT = "popularize.sort"
    const val PUBLISHED_BRAND = "published.brand"
    const val PUBLISHED_LOCATION = "published.location"
    const val PUBLISHED_FILTER = "published.filter"
    const val SHOW_SELECTED_BILL_FORCE = "show-selected-bill-force"

    /**
     * Three citywide keys are dotted, but the ceiling key ends "citywide-ceiling" with a hyphen.
     * This is unlike "popularize.ceiling" above, so the two ceiling keys do not share a pattern.
     */
    const val CITYWIDE_BRAND = "citywide.brand"
    const val CITYWIDE_LOCATION = "citywide.location"
    const val CITYWIDE_FILTER = "citywide.filter"
    const val CITYWIDE_CEILING = "citywide-ceiling"

    // 批发车源
    const val WHOLESALE_BRAND = "wholesale.brand"
    const val WHOLESALE_FILTER = "wholesale.filter"
    /**
     * This statistics key sits inside the wholesale group, but its value has no "wholesale"
     * prefix, so a search by prefix will not group it with its neighbours.
     */
    const val STATISTICS_SHOW_TIP = "statistics-showTip"
    const val WHOLESALE_LOCATION = "wholesale.location"
    const val WHOLESALE_CAR = "wholesale-car"

    // 筛选
    const val FILTER_BRAND = "filter.brand"
    const val FILTER_LOCATION = "filter.location"
    const val MARKET_MATCH = "market-match"

    /**
     * The pair of personType keys below differ only in the trailing digit ("select1", "select2").
     */
    const val COIN_COUPON_SELECT = "coin-coupon.select"
    const val CASHIER_SELECT = "cashier.select"
    const val PERSON_TYPE_SELECT1 = "personType.select1"
    const val PERSON_TYPE_SELECT2 = "personType.select2"
    /**
     * The churu-waiting, churu-agree, shenpi-waiting and shenpi-agree families share endings such
     * as "proposer", "approver", "refresh" and "shenpi". Only the leading segment tells them
     * apart, and the select-churu/select-shenpi keys further down are yet another family with the
     * same endings.
     */
    const val CHURU_WAITING_REFRESH = "churu-waiting.refresh"
    const val CHURU_WAITING_PROPOSER = "churu-waiting.proposer"
    const val CHURU_WAITING_SHENPI = "churu-waiting.shenpi"
    const val CHURU_AGREE_FILTER = "churu-agree.filter"
    const val CHURU_AGREE_APPROVER = "churu-agree.approver"
    const val SHENPI_WAITING_REFRESH = "shenpi-waiting.refresh"
    const val SHENPI_WAITING_PROPOSER = "shenpi-waiting.proposer"
    const val SHENPI_WAITING_SHENPI = "shenpi-waiting.shenpi"
    const val SHENPI_WAITING_TYPE = "shenpi-waiting.type"
    const val SHENPI_WAITING_PAY_ACCOUNT = "shenpi-waiting.pay-account"
    const val SHENPI_WAITING_ITEM = "shenpi-waiting.item"
    const val SHENPI_AGREE_APPROVER = "shenpi-agree.approver"
    const val SHENPI_GET_PERMISSION = "shenpi.getPermission"
    const val CHURU_SIGNATURE = "churu.signature"
    const val SELECT_CHURU_PROPOSER = "select-churu.proposer"
    const val SELECT_CHURU_APPROVER = "select-churu.approver"
    const val SELECT_SHENPI_PROPOSER = "select-shenpi.proposer"
    const val SELECT_SHENPI_APPROVER = "select-shenpi.approver"

    /**
     * The car-sale and car-cost groups define the same five actions: voucherFile, payType,
     * payPerson, voucherSubject and modifyItem. Only the prefix separates a sale event from the
     * matching cost event.
     */
    const val CAR_SALE_VOUCHER_FILE = "car-sale.voucherFile"
    const val CAR_SALE_PAY_TYPE = "car-sale.payType"
    const val CAR_SALE_PAY_PERSON = "car-sale.payPerson"
    const val CAR_SALE_VOUCHER_SUBJECT = "car-sale.voucherSubject"
    const val CAR_SALE_MODIFY_ITEM = "car-sale.modifyItem"
    const val CAR_COST_VOUCHER_FILE = "car-cost.voucherFile"
    const val CAR_COST_PAY_TYPE = "car-cost.payType"
    const val CAR_COST_PAY_PERSON = "car-cost.payPerson"
    const val CAR_COST_VOUCHER_SUBJECT = "car-cost.voucherSubject"
    const val CAR_COST_MODIFY_ITEM = "car-cost.modifyItem"

    /**
     * The value writes "vehicletype" in lower case as one word, although the constant name splits
     * VEHICLE_TYPE, so it cannot be derived from the name.
     */
    const val FAPIAO_VEHICLE_TYPE = "fapiao.vehicletype"

    /**
     * "contract-bindCorp" and "shop-bindCorp" share the action after the hyphen, but are separate
     * keys.
     */
    const val CONTRACT_BIND_CORP = "contract-bindCorp"
    const val SHOP_BIND_CORP = "shop-bindCorp"
    const val CONTRACT_UPDATE = "contract.update"
    const val DOC_RESUME_FILES = "doc.resume-files"

    const val AUTOBOOK_RELOAD = "autobook.reload"
    /**
     * The autobook voucher keys ("autobook-sale.voucherFile", "autobook-cost.voucherFile") are
     * distinct from the car-sale/car-cost voucher keys and from the daily voucher keys defined
     * later.
     */
    const val AUTOBOOK_SALE_VOUCHER_FILE = "autobook-sale.voucherFile"
    const val AUTOBOOK_COST_VOUCHER_FILE = "autobook-cost.voucherFile"

    const val USE_TEMPLATE = "use-template"
    const val COURSE_MODIFY = "course-modify"

    const val COURSE_TYPES = "course.types"
    const val UPDATE_ITEM = "update-item"

    const val REPORT_GENERATE = "report-generate"

    // 发票
    const val FAPIAO_TAITOU_UPDATED = "fapiao.taitou.updated"
    const val FAPIAO_COMPANY_UPDATED = "fapiao.company.updated"
    const val FAPIAO_BRAND = "fapiao.brand"
    const val FAPIAO_FILTER = "fapiao.filter"
    const val FAPIAO_GOODS = "fapiao.goods"
    const val FAPIAO_LOADING = "fapiao-loading"
    const val FAPIAO_PERSONS = "fapiao.persons"
    const val FAPIAO_RELOAD = "fapiao.reload"
    const val FAPIAO_SWITCH = "fapiao.switch"
    const val ADDRESS_UPT = "address.upt"
    const val ADDRESS_LIST_LOCATION = "address-list-location"
    const val ATTENDANCE_REFRESH_SETTING = "attendance-refresh-setting"

    const val SUBJECT_TYPE = "subject.type"
    /**
     * The value is "subject.edittype", all lower case, while the key above it is "subject.type".
     * They are two separate events.
     */
    const val SUBJECT_EDIT_TYPE = "subject.edittype"
    const val ATTENDANCE_REFRESH_COM = "attendance-refresh-com"
    const val ATTENDANCE_REFRESH_MY = "attendance-refresh-my"
    /**
     * ATTENDANCE_REFRESH_SETTING, defined earlier, belongs to this attendance-refresh-* family,
     * but it lives in the fapiao group. Check the whole object when searching for these keys.
     */
    const val ATTENDANCE_REFRESH_PUNCH = "attendance-refresh-punch"

    const val MAIN_GO_HOME_REFRESH = "mainGoHomeRefresh"

    const val SHOP_CAR_TO_TOP = "shop.car.toTop"
    const val SHOP_CAR_TO_BOTTOM = "shop.car.toBottom"
    const val SHOP_CAR_DEL = "shop.car.del"
    const val SHOP_CAR_UPT = "shop.car.upt"
    const val SHOP_CARS_RESET = "shop.cars.reset"
    const val SHOP_RELOAD = "shop.reload"

    // 微店店铺
    const val SHOP_DATA_RELOAD = "shop.data.reload"
    /**
     * "shop.onTab" and "shop.tabIndex" are different keys, and the home-tab keys ME_ON_TAB and the
     * like use the same "onTab" ending under other prefixes.
     */
    const val SHOP_ON_TAB = "shop.onTab"
    const val SHOP_TAB_INDEX = "shop.tabIndex"
    const val SHOP_BOARD_RELOAD = "shop.board.reload"
    const val SHOP_POSTERS_RELOAD = "shop.posters.reload"
    /**
     * This key is a plain camelCase word with no "shop." prefix, unlike the other keys in this
     * group.
     */
    const val POSTER_LIST_CHANGED_AT = "posterListChangedAt"
    /**
     * The name says SHOPS, but the value is singular, "shop.drawer.sort". Use the value when
     * matching.
     */
    const val SHOPS_DRAWER_SORT = "shop.drawer.sort"
    const val BOOK_TAB_INDEX = "book.tabIndex"
    const val BOOK_BOARD_REFRESH = "book.board.refresh"
    const val BOOK_ALARM_REFRESH = "book.alarm.refresh"

    // 微店在库
    const val SHOP_STOCK_SEARCH = "shop.stock.search"

    // 微店成交
    const val SHOP_SOLD_SEARCH = "shop.sold.search"

    // 报表
    const val STATISTICS_DAILY_SHOW = "statistics-daily-show"
    const val STATISTICS_ANALYSIS_SHOW = "statistics-analysis-show"
    const val STATISTICS_SOLD_SHOW = "statistics-sold-show"
    const val STATISTICS_ACCOUNT_SHOW = "statistics-account-show"
    const val STATISTICS_HISTORY_SHOW = "statistics-history-show"
    const val STATISTICS_STOCK_SHOW = "statistics-stock-show"
    const val STATISTICS_ALL_SHOW = "statistics-all-show"
    const val STATISTICS_COMPLEX_SHOW = "statistics-complex-show"

    // 首页
    const val ME_ON_TAB = "me.onTab"
    const val BOOK_ON_TAB = "book.onTab"
    const val MSG_ON_TAB = "msg.onTab"
    const val DISCOVER_ON_TAB = "discover.onTab"

    // 账目
    const val VOUCHER_SUBJECT = "voucher.subject"
    const val VOUCHER_UPT = "voucher.upt"
    const val VOUCHER_AC = "voucher.ac"
    const val VOUCHER_CAR = "voucher.car"
    const val VOUCHER_FILE = "voucher.file"
    const val VOUCHERS_UPT = "vouchers.upt"
    const val VOUCHERS_BOOK_RELOAD = "vouchers-book.reload"
    const val VOUCHER_SUMMARY = "voucher.summary"
    const val LOAD_CASHBOOK_DATA = "loadCashbookData"
    const val BOOK_DAILY_REFRESH = "book.daily.refresh"
    const val BOOK_STOCK_REFRESH = "book.stock.refresh"
    const val BOOK_SOLD_REFRESH = "book.sold.refresh"
    const val BOOK_RELOAD = "book.reload"
    /**
     * The name has MENU, but the value has "menus" ("book.menus.count.refresh"). The neighbouring
     * BOOK_MENUS_SORT uses "book.menus.sort".
     */
    const val BOOK_MENU_COUNT_REFRESH = "book.menus.count.refresh"
    const val BOOK_MENUS_SORT = "book.menus.sort"
    /**
     * As with the shop drawer key, the name says BOOKS while the value is "book.drawer.sort".
     */
    const val BOOKS_DRAWER_SORT = "book.drawer.sort"
    const val BOOK_DAILY_RELOAD = "book.daily.reload"
    const val BOOK_STOCK_RELOAD = "book.stock.reload"
    const val BOOK_SOLD_RELOAD = "book.sold.reload"
    const val BOOK_STOCK_RESET = "book.stock.reset"
    const val BOOK_SOLD_RESET = "book.sold.reset"
    const val BOOK_DAILY_RESET = "book.daily.reset"
    const val BOOK_SOLD_BILL_UPT = "book.sold.bill.upt"
    const val BOOK_SOLD_BILL_DEL = "book.sold.bill.del"
    const val BOOK_SOLD_BILL_ADD = "book.sold.bill.add"
    /**
     * Despite the BOOK_ prefix in the name, the value is "daily.bills.reload" with no "book."
     * segment. A listener filtering on "book." would not receive it.
     */
    const val BOOK_DAILY_BILLS_RELOAD = "daily.bills.reload"
    const val BOOK_STOCK_BILL_UPT = "book.stock.bill.upt"
    const val BOOK_STOCK_BILL_ADD = "book.stock.bill.add"
    const val BOOK_STOCK_BILL_DEL = "book.stock.bill.del"
    /**
     * The stock, sold and daily bill keys each have upt, add and del forms. They are nine distinct
     * keys that differ in two segments, so an exact match is needed to tell an update from an add
     * or a delete.
     */
    const val BOOK_DAILY_BILL_UPT = "book.daily.bill.upt"
    const val BOOK_DAILY_BILL_ADD = "book.daily.bill.add"
    const val BOOK_DAILY_BILL_DEL = "book.daily.bill.del"
    const val ASSESS_BILL_UPDATED = "assess.bill.updated"
    const val DETAILS_UPDATE_INFO = "details-updateInfo"
    const val DETAILS_RECORD_UPDATE = "details-record.update"
    const val BIND_BILLS_UPDATE = "bind-bills.update"
    const val DETAILS_REFRESH_CAR = "details-refreshCar"
    const val DETAILS_ACCOUNT_ALL = "details-account-all"
    const val BOOK_STOCK_BILL_REFRESH = "book.stock.bill.refresh"
    const val BOOK_SOLD_BILL_REFRESH = "book.sold.bill.refresh"
    const val BOOK_STOCK_SEARCH = "book.stock.search"
    const val BOOK_SOLD_SEARCH = "book.sold.search"
    const val DETAILS_ANIM = "details-anim"
    /**
     * Like the daily bills reload key, these two voucher keys drop the "book." segment
     * ("daily.sale.voucherFile", "daily.cost.voucherFile").
     */
    const val BOOK_DAILY_SALE_VOUCHER_FILE = "daily.sale.voucherFile"
    const val BOOK_DAILY_COST_VOUCHER_FILE = "daily.cost.voucherFile"

    // 商铺管理
    const val SHOP_POSTER_CUSTOM = "shop_poster_custom"
    const val SHOP_SETTING_REFRESH = "shop_setting_refresh"

    // 文件
    const val DOC_FILES = "doc.files"
    const val DOC_IMGS = "doc.imgs"
    const val DOC_OFF_FILE = "doc.offFile"
    const val DOC_DEPARTMENT = "doc.department"

    // 权限
    const val BOOK_PERMISSION_RELOAD = "book.permission.reload"

    /**
     * "investment-account" and "investment-reload" are hyphenated, unlike "account-reload" further
     * down, which is a separate key.
     */
    const val INVESTMENT_ACCOUNT = "investment-account"
    const val INVESTMENT_RELOAD = "investment-reload"

    // 考勤
    const val ATTENDANCE_BOOKS = "attendance-books"
    const val ATTENDANCE_BOOK_CHANGED = "attendance-book-changed"
    const val ATTENDANCE_COM_SHOW = "attendance-com-show"
    const val ATTENDANCE_MEMBER = "attendance.member"
    const val ATTENDANCE_TAB = "attendance-tab"

    const val ASSISTCHECK_MODIFY = "assistcheck.modify"
    const val ASSISTCHECK_TYPE = "assistcheck.type"
    /**
     * "worktime.week" and "worktime.specialDate" are separate keys, one per kind of work-time
     * setting.
     */
    const val WORKTIME_WEEK = "worktime.week"
    const val WORKTIME_SPECIAL_DATE = "worktime.specialDate"

    /**
     * The three book keys use different joiners: "battery-book", "maintain-book" and
     * "maintainRecord-book".
     */
    const val BATTERY_BOOK = "battery-book"
    const val MAINTAIN_BOOK = "maintain-book"
    const val MAINTAIN_RECORD_BOOK = "maintainRecord-book"

    /**
     * The clock-image keys are hyphenated, while AUTO_CLOCK between them is a bare camelCase word,
     * "autoClock".
     */
    const val PATCHCLOCK_IMG = "patchclock-img"
    const val AUTO_CLOCK = "autoClock"
    const val OUTCLOCK_IMG = "outclock-img"
    const val ROUTECLOCK_IMG = "routeclock-img"
    const val EXPORT_ATTENDANCE = "export.attendance"

    const val CLUE_RELOAD = "clue.reload"

    const val DETECTION_SHOW = "detection.show"
    const val DETECTION_INIT = "detection.init"
    const val DETECTION_STATUS = "detection.status"
    const val DETECTION_INDEX = "detection.index"

    const val SHARE_CAR_TIPS = "share-car-tips"
    const val GOODS_CODE = "goods-code"

    const val SHAREBILLS_LIST = "sharebills-list"
    const val SHARE_VIDEO_CUSTOM_BG_CROP = "share-video-custom-bg-crop"

    const val MAINTAIN_MAINTAIN_RELOAD = "maintain.maintain.reload"

    const val MY_CLUE_RELOAD = "myClue.reload"

    const val MINISHOP_REFRESH_CARS_INFO = "minishop-refreshCarsInfo"
    const val MINISHOP_RETURN_SHAKE = "minishop-returnShake"
    /**
     * These three keys share the long prefix "cashbookForceSoldReturnShake" and end in BookId,
     * BillId and Token. A prefix match would treat all three as one.
     */
    const val CASHBOOK_FORCE_SOLD_RETURN_SHAKE_BOOK_ID = "cashbookForceSoldReturnShakeBookId"
    const val CASHBOOK_FORCE_SOLD_RETURN_SHAKE_BILL_ID = "cashbookForceSoldReturnShakeBillId"
    const val CASHBOOK_FORCE_SOLD_RETURN_SHAKE_TOKEN = "cashbookForceSoldReturnShakeToken"

    /**
     * "bluetoothValue" is camelCase, while "bluetooth.state" is dotted. The two do not share a
     * common prefix string.
     */
    const val BLUETOOTH_VALUE = "bluetoothValue"
    const val BLUETOOTH_STATE = "bluetooth.state"

    // 账号
    const val ACCOUNT_RELOAD = "account-reload"

    const val APP_FOREGROUND = "app.foreground"
    const val MAIN_NAVIGATE = "main.navigate"
    const val MAIN_TABBAR_INDEX = "main.tabbar.index"
    const val MAIN_TABBAR_RELOAD = "main.tabbar.reload"
    const val BOTTOM_POPUP_OPEN_GLOBAL = "bottom.popup.open.global"
    const val KEYBOARD_CLOSE_GLOBAL = "keyboard.close.global"

    const val MESSAGE_DEL = "message.del"

    /**
     * The route auto-focus and route transition events are dotted main.* keys, while the two
     * request-id keys after them are different strings that begin with a double underscore.
     */
    const val MAIN_ROUTE_AUTO_FOCUS_READY = "main.routeAutoFocus.ready"
    const val MAIN_ROUTE_TRANSITION_FINISHED = "main.routeTransition.finished"
    /**
     * The value begins with two underscores ("__routeAutoFocusRequestId"), and the transition id
     * that follows does too. Those underscores are part of the key, and dropping them gives a
     * different string.
     */
    const val ROUTE_AUTO_FOCUS_REQUEST_ID = "__routeAutoFocusRequestId"
    const val ROUTE_TRANSITION_REQUEST_ID = "__routeTransitionRequestId"
    const val CLEAR_IMPORTANCE_MESSAGE_QUEUE = "clearImportanceMessageQueue"
    const val MESSAGE_REFRESH = "message.refresh"
    const val MESSAGE_PLAY_SOUND = "message.playSound"
    const val MESSAGE_CHAT_DISTRIBUTE = "message.chat.distribute"
    const val RESET_SHOP_PARAMS = "resetShopParams"
    const val ME_REFRESH = "me.refresh"

    // 一些设置事件
    const val BOOKSET_SWITCH = "bookset.switch"
    const val BOOKSET_UPT_PWD = "bookset.uptPwd"
    const val BOOKSET_UPT_SUB = "bookset.uptSub"
    const val BOOKSET_RELOAD = "bookset.reload"
}
