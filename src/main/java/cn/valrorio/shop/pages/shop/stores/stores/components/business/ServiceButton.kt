/*
 * Pairs a button's display name with its icon, stored as a String.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

internal data class ServiceButton(val name: String,val icon: String)
