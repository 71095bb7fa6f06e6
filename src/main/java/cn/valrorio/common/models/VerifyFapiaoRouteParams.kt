/*
 * Carries an untyped invoice value and an integer target as parameters.
 */
package cn.valrorio.common.models

data class VerifyFapiaoRouteParams(
  var invoice: Any? = null,
  var target: Int = 0,
)
