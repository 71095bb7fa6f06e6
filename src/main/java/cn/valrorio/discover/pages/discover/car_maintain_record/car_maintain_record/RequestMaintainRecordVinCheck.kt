package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

// 检查vin与当前查询包的关系，避免重复查询
suspend fun requestMaintainRecordVinCheck(currentVin: String, pkg: MutableState<MaintainRecordPkg>) =
  httpManager.post<Map<String, Any?>>(
    "maintainRecord/check/vin", mapOf(
      "userId" to userService.user.userId,
      "bookId" to pkg.pkgId(),
      "vin" to currentVin,
    )
  )
