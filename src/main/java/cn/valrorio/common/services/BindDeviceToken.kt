/*
 * Binds this device through pushService, using the current token.
 */
package cn.valrorio.common.services

internal suspend fun bindDeviceToken() {
  pushService.bindDeviceWithCurrentToken()
}
