/*
 * Options for account recognition; onlyTake is false unless the caller sets it.
 */
package cn.valrorio.common.services

data class AccountRecognizeOptions(
  val onlyTake: Boolean = false
)
