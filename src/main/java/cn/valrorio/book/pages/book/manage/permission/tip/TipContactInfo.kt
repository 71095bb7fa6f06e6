/*
 * Holds one contact's five reminder switches as immutable data, addressed through TipKind so
 * callers never name a field directly. checked reads the flag for a kind, and withChecked returns
 * a copy with only that flag changed, leaving the receiver unchanged.
 */
package cn.valrorio.book.pages.book.manage.permission.tip

/**
 * 到日期车辆提醒 — 联系人开关状态。
 *
 * 字段顺序：售卖周期 / 年检 / 交强险 / 商业险 / 手续材料。
 */
internal data class TipContactInfo(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val roleName: String = "",
    /** 售卖周期提醒开关 */
    val isSalePeriod: Boolean = false,
    /** 年检到期提醒开关 */
    val isAnnualInspection: Boolean = false,
    /** 交强险到期提醒开关 */
    val isCompulsoryInsurance: Boolean = false,
    /** 商业险到期提醒开关 */
    val isCommercialInsurance: Boolean = false,
    /** 手续材料提醒开关 */
    val isProcedureMat: Boolean = false
) {
    /**
     * The when has no else branch, so a new TipKind fails to compile until it is mapped here.
     */
    fun checked(kind: TipKind): Boolean = when (kind) {
        TipKind.Sale -> isSalePeriod
        TipKind.Annual -> isAnnualInspection
        TipKind.Compulsory -> isCompulsoryInsurance
        TipKind.Commercial -> isCommercialInsurance
        TipKind.Procedure -> isProcedureMat
    }

    /**
     * For example, withChecked(TipKind.Annual, true) sets only isAnnualInspection.
     */
    fun withChecked(kind: TipKind, value: Boolean): TipContactInfo = when (kind) {
        TipKind.Sale -> copy(isSalePeriod = value)
        TipKind.Annual -> copy(isAnnualInspection = value)
        TipKind.Compulsory -> copy(isCompulsoryInsurance = value)
        TipKind.Commercial -> copy(isCommercialInsurance = value)
        TipKind.Procedure -> copy(isProcedureMat = value)
    }
}
