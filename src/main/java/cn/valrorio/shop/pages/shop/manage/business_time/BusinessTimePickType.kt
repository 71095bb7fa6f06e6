/*
 * Tells a business-time pick whether it sets the start or the end.
 */
package cn.valrorio.shop.pages.shop.manage.business_time

enum class BusinessTimePickType {
    START, END
}
