/*
 * Records an alias override for targetId together with an updatedAt value.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

internal data class ContactAliasPatch(val targetId: Long, val alias: String, val updatedAt: Long)
