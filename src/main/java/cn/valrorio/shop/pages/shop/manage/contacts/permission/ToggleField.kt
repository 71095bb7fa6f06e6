/*
 * Names eight permission switches matching ShopPermissionContact's booleans; isHideXdj has no
 * entry.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.permission

/** 可切换的权限字段 */
enum class ToggleField {
    RefreshCar, AddCar, AddCarOwner, DeleteCar, Manager,
    CustomPricetag, PrintPricetag, SharePrize
}
