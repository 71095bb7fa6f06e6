/*
 * Carries an authentication outcome and its message; the user defaults to null.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo

data class AuthResult(
  val success: Boolean,
  val message: String,
  val user: UserInfo? = null
)
