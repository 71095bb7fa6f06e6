/*
 * Reports device info to deviceService with the login_success tag.
 */
package cn.valrorio.common.services

internal suspend fun reportLoginSuccessDevice() {
  deviceService.reportDeviceInfo("login_success")
}
