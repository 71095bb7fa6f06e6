package cn.valrorio.common.services

/**
 * Binds the device using whatever push token is current.
 */
private suspend fun bindDeviceToken() {
  pushService.bindDeviceWithCurrentToken()
}
