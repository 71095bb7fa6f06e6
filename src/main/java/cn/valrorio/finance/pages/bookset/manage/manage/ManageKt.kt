package cn.valrorio.finance.pages.bookset.manage.manage

import cn.valrorio.common.services.getSystemService

/**
 * Reports the click on the "transfer bookset creator" action as a behaviour log.
 * Any failure while reporting is swallowed.
 */
suspend fun reportTransferClick() {
    // runCatching also catches CancellationException, so a cancelled caller keeps running past
    // this call instead of stopping here.
    runCatching {
        val service = getSystemService()
        service.reportBehaviorLog("点击", "转让账套创建人身份" )
    }
}
