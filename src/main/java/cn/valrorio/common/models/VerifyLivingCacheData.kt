/*
 * Wraps a list of untyped items, empty by default.
 */
package cn.valrorio.common.models

data class VerifyLivingCacheData(
  var list: List<Any> = emptyList(),
)
