/*
 * Pairs a store id with a count, both defaulting to zero.
 */
package cn.valrorio.discover.services

data class AgencyCountItem(val storeId: Long = 0, val count: Int = 0)
