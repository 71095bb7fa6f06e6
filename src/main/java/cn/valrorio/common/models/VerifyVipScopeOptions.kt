/*
 * Holds one boolean once flag, false unless set.
 */
package cn.valrorio.common.models

data class VerifyVipScopeOptions(
  var once: Boolean = false,
)
