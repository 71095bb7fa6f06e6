/*
 * Sends a login log with the user id, login type, token and the milliseconds elapsed since login
 * start.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo

internal suspend fun sendLoginLog(user: UserInfo, reportContext: LoginReportContext) {
  loginService.reportLoginLog(
    ReportLoginLogOptions(
      user.userId,
      reportContext.loginType,
      reportContext.loginToken,
      System.currentTimeMillis() - reportContext.loginStartTime
    )
  )
}
