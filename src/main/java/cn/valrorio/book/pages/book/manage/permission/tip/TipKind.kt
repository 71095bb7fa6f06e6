/*
 * Lists the five reminder kinds. Each dateType equals the matching TipDateInfo field name, and
 * each kind carries a route key, display text and its toggle endpoint.
 */
package cn.valrorio.book.pages.book.manage.permission.tip

/**
 * 到日期车辆提醒 — 5 种可独立开关的提醒类型：
 * 售卖周期 / 年检 / 交强险 / 商业险 / 手续材料。
 */
internal enum class TipKind(
    val dateType: String,
    val routeType: String,
    val redText: String,
    val suffix: String,
    /** 开关该类提醒的接口路径。 */
    val toggleUrl: String
) {
    Sale("sm", "sale", "售卖周期", "快到期的车辆提醒", "accountBook/set/tip/salePeriod/permission"),
    Annual("nj", "annual", "年检", "快到期的车辆提醒", "accountBook/set/tip/annualInspection/permission"),
    Compulsory("jq", "compulsory", "交强险", "快到期的车辆提醒", "accountBook/set/tip/compulsoryInsurance/permission"),
    Commercial("sy", "commercial", "商业险", "快到期的车辆提醒", "accountBook/set/tip/commercialInsurance/permission"),
    /**
     * Only Procedure has a different suffix, which reads as incomplete rather than expiring.
     */
    Procedure("sx", "procedure", "手续材料", "不齐全的车辆提醒", "accountBook/set/tip/procedureMat/permission")
}
