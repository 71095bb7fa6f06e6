/*
 * Pairs a user id with an integer type; both default to zero.
 */
package cn.valrorio.common.models

data class VerifyLivingReadParams(
  var userId: Long = 0,
  var type: Int = 0,
)
