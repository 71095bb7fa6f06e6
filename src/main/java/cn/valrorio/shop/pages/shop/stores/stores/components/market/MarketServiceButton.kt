/*
 * Holds a service button's display name and icon string as a value type.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

private data class MarketServiceButton(val name: String, val icon: String)
