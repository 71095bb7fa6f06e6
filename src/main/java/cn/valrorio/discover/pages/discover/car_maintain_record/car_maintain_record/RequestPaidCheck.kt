/*
 * Posts the user id and package book id to maintainRecord/check, the same request
 * requestMaintainRecordCheck sends, and returns the raw map response.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun requestPaidCheck(pkg: MutableState<MaintainRecordPkg>) =
  httpManager.post<Map<String, Any?>>(
    "maintainRecord/check", mapOf(
      "userId" to userService.user.userId,
      "bookId" to pkg.pkgId(),
    )
  )
