/*
 * Holds a business service button's display name and icon string.
 */
package cn.valrorio.shop.pages.shop.stores.business_service

data class BusinessServiceButton(
    val name: String,
    val icon: String
)
