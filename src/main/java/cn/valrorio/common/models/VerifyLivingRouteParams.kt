/*
 * Holds a single integer index, which defaults to zero.
 */
package cn.valrorio.common.models

data class VerifyLivingRouteParams(
  var index: Int = 0,
)
