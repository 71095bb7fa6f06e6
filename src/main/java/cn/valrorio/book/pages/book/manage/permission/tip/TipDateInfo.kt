/*
 * Stores the advance-notice days for each reminder kind, all defaulting to 3. value and withValue
 * map a TipKind to its field, the same way TipContactInfo maps switches.
 */
package cn.valrorio.book.pages.book.manage.permission.tip

/**
 * 提前提醒天数 — 默认全部 3 天。
 *
 * 字段语义：
 * - [sm] 售卖周期；[nj] 年检；[jq] 交强险；
 *   [sy] 商业险；[sx] 手续材料。
 */
internal data class TipDateInfo(
    val sm: Int = 3,
    val nj: Int = 3,
    val jq: Int = 3,
    val sy: Int = 3,
    val sx: Int = 3
) {
    fun value(kind: TipKind): Int = when (kind) {
        TipKind.Sale -> sm
        TipKind.Annual -> nj
        TipKind.Compulsory -> jq
        TipKind.Commercial -> sy
        TipKind.Procedure -> sx
    }

    /**
     * Days are copied as given, with no range check, so zero or negative values pass through.
     */
    fun withValue(kind: TipKind, days: Int): TipDateInfo = when (kind) {
        TipKind.Sale -> copy(sm = days)
        TipKind.Annual -> copy(nj = days)
        TipKind.Compulsory -> copy(jq = days)
        TipKind.Commercial -> copy(sy = days)
        TipKind.Procedure -> copy(sx = days)
    }
}
