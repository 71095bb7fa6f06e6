/*
 * Records a share in order: first the poster service's share call, then a behavior log entry with
 * fixed labels.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.common.services.systemService
import cn.valrorio.shop.services.shopPosterService

suspend fun recordPosterShare() {
    shopPosterService.userShare(0)
    systemService.reportBehaviorLog(
        event_type = "分享",
        event_name = "店铺海报推广",
    )
}
