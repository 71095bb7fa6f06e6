package cn.valrorio.common.services

/**
 * Reports device info tagged with the "login_success" event.
 */
private suspend fun reportLoginSuccessDevice() {
  deviceService.reportDeviceInfo("login_success")
}
