package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

// 检查用户与maintainRecord的关系
suspend fun requestMaintainRecordCheck(pkg: MutableState<MaintainRecordPkg>) =
  httpManager.post<Map<String, Any?>>(
    "maintainRecord/check", mapOf(
      "userId" to userService.user.userId,
      "bookId" to pkg.pkgId(),
    )
  )
