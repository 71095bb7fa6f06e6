/*
 * Groups twenty NoticeChannelConfig values (seventeen whose names start with book and three with
 * shop) into one immutable data class, so the whole group can be passed around, compared and
 * replaced as a single unit.
 */
package cn.valrorio.user.pages.user.setting.notice

/**
 * Each parameter defaults to its own new NoticeChannelConfig(), so NoticeConfig() builds a full
 * instance with no arguments. copy(shopCarStatus = x) replaces one entry and keeps the other
 * nineteen, and the generated equals compares all twenty fields.
 */
data class NoticeConfig(
    val bookNewCar: NoticeChannelConfig = NoticeChannelConfig(),
    val bookModifyCar: NoticeChannelConfig = NoticeChannelConfig(),
    val bookModifyCost: NoticeChannelConfig = NoticeChannelConfig(),
    val bookCarAppr: NoticeChannelConfig = NoticeChannelConfig(),
    val bookDailyAppr: NoticeChannelConfig = NoticeChannelConfig(),
    val bookContract: NoticeChannelConfig = NoticeChannelConfig(),
    val bookCarExpire: NoticeChannelConfig = NoticeChannelConfig(),
    val bookCarStock: NoticeChannelConfig = NoticeChannelConfig(),
    val bookCarPrepare: NoticeChannelConfig = NoticeChannelConfig(),
    val bookSaleExpire: NoticeChannelConfig = NoticeChannelConfig(),
    val bookDeleteCar: NoticeChannelConfig = NoticeChannelConfig(),
    val bookNewDaily: NoticeChannelConfig = NoticeChannelConfig(),
    val bookModifyDaily: NoticeChannelConfig = NoticeChannelConfig(),
    val bookDeleteDaily: NoticeChannelConfig = NoticeChannelConfig(),
    val bookNewCustomer: NoticeChannelConfig = NoticeChannelConfig(),
    val bookAttendance: NoticeChannelConfig = NoticeChannelConfig(),
    val bookAdjustPrice: NoticeChannelConfig = NoticeChannelConfig(),
    val shopAdjustPrice: NoticeChannelConfig = NoticeChannelConfig(),
    val shopCarStatus: NoticeChannelConfig = NoticeChannelConfig(),
    val shopCustomerView: NoticeChannelConfig = NoticeChannelConfig()
)
