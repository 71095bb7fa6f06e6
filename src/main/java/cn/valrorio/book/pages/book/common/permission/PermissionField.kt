/*
 * Names the five permission flags that PermissionContact reads and copies.
 */
package cn.valrorio.book.pages.book.common.permission

enum class PermissionField {
    BookBoard,
    ShopBoard,
    SharePrize,
    CarAlarm,
    MemberProfit
}
