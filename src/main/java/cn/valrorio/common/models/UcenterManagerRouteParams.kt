/*
 * Mutable holder for a single integer index, which defaults to zero.
 */
package cn.valrorio.common.models

data class UcenterManagerRouteParams(var index: Int = 0)
