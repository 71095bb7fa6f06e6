package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.PosterPresetTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val shareCarLogger = Logger.get("ShareCar")

/**
 * 根据配置项名称和取值（含“●”表示具备）填充对应的推销备注槽位。
 */
private fun setIntroduceRemarkSlot(
    remarkSlots: MutableList<String>,
    slotKey: String,
    label: String
) {
    // remarkSlots must hold at least 24 entries, because slots 0 to 23 are written by index. A
    // label without "●" clears its slot to "" rather than leaving an earlier value.
    val hasValue = label.contains("●")
    // Only the first key whose substring matches is applied. A key matching none of these leaves
    // the list unchanged.
    when {
        slotKey.contains("多功能方向盘") -> {
            remarkSlots[0] = if (hasValue) "多功能方向盘" else ""
        }

        slotKey.contains("方向盘换挡") -> {
            remarkSlots[1] = if (hasValue) "换挡拨片" else ""
        }

        slotKey.contains("方向盘加热") -> {
            remarkSlots[2] = if (hasValue) "方向盘加热" else ""
        }

        slotKey.contains("主/副驾驶座电动调节") -> {
            remarkSlots[3] = if (hasValue) "电动调节座椅" else ""
        }

        slotKey.contains("前排座椅功能") -> {
            remarkSlots[4] = if (hasValue) "电加热座椅" else ""
        }

        slotKey.contains("GPS导航系统") -> {
            remarkSlots[5] = if (hasValue) "导航" else ""
        }

        slotKey.contains("巡航系统") -> {
            remarkSlots[6] = if (hasValue) "定速巡航" else ""
        }

        slotKey.contains("驾驶辅助影像") -> {
            remarkSlots[7] = if (hasValue) "倒车影像" else ""
        }

        slotKey.contains("天窗类型") -> {
            // Any "●" label counts as a sunroof. It is reported as panoramic only when the label
            // also names 全景天窗, and as electric otherwise.
            remarkSlots[8] = when {
                !hasValue -> ""
                label.contains("全景天窗") -> "全景天窗"
                else -> "电动天窗"
            }
        }

        slotKey.contains("车窗一键升降功能") -> {
            remarkSlots[9] = if (hasValue) "车窗一键升降" else ""
        }

        slotKey.contains("车窗防夹手功能") -> {
            remarkSlots[10] = if (hasValue) "车窗防夹手" else ""
        }

        slotKey.contains("感应雨刷功能") -> {
            remarkSlots[11] = if (hasValue) "自动感应雨刷" else ""
        }

        slotKey.contains("无钥匙进入功能") -> {
            remarkSlots[12] = if (hasValue) "无钥匙进入" else ""
        }

        slotKey.contains("无钥匙启动系统") -> {
            remarkSlots[13] = if (hasValue) "无钥匙启动" else ""
        }

        slotKey.contains("发动机启停技术") -> {
            remarkSlots[14] = if (hasValue) "发动机启停" else ""
        }

        slotKey.contains("自动泊车入位") -> {
            remarkSlots[15] = if (hasValue) "自动停车入位功能" else ""
        }

        slotKey.contains("温度分区控制") -> {
            remarkSlots[16] = if (hasValue) "空调温度分区控制" else ""
        }

        slotKey.contains("ISOFIX儿童座椅接口") -> {
            remarkSlots[17] = if (hasValue) "有儿童座椅接口" else ""
        }

        slotKey.contains("胎压监测功能") -> {
            remarkSlots[18] = if (hasValue) "胎压监测功能" else ""
        }

        slotKey.contains("车身稳定控制") -> {
            remarkSlots[19] = if (hasValue) "车身稳定控制系统" else ""
        }

        slotKey.contains("并线辅助") -> {
            remarkSlots[20] = if (hasValue) "并线辅助系统" else ""
        }

        slotKey.contains("车道偏离预警系统") -> {
            remarkSlots[21] = if (hasValue) "车道偏离预警系统" else ""
        }

        slotKey.contains("可变悬架功能") -> {
            remarkSlots[22] = if (hasValue) "可变悬架功能" else ""
        }

        slotKey.contains("中央差速器锁止功能") -> {
            remarkSlots[23] = if (hasValue) "中央差速器锁止功能" else ""
        }
    }
}

private suspend fun requestShowLangWhenMissing(storeId: Long): Boolean {
    // A non-positive logged-in id falls back to the runtime id. The same rule applies to the store
    // id on the next line.
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val shopId = storeId.takeIf { it > 0L } ?: shopService.storeId
    // Without a positive user and shop id no request is sent, and the answer is "not shown".
    if (userId <= 0L || shopId <= 0L) return false
    return try {
        val response: Map<String, Any> = withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/ifShowLang",
                mapOf("userId" to userId, "storeId" to shopId)
            )
        }
        // A non-200 code, like any thrown error below, yields false, so callers never see an
        // exception.
        if (response.responseCode() != 200) return false
        response["data"].asShowLangBoolean()
    } catch (e: Exception) {
        shareCarLogger.error("[ShareCar] request show lang error", e.message)
        false
    }
}

private suspend fun requestPricetagCustomTemplates(storeId: Long): List<PosterPresetTemplate> {
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
    val shopId = storeId.takeIf { it > 0L } ?: shopService.storeId
    if (userId <= 0L || shopId <= 0L) return emptyList()

    // Transport failures are caught here and parse failures in the second try. Both end in an
    // empty list, so an empty result can mean none or failed.
    val response: Map<String, Any> = try {
        withContext(Dispatchers.IO) {
            httpManager.post(
                "v2/shop/poster/design/list",
                mapOf(
                    "userId" to userId,
                    "shopId" to shopId
                )
            )
        }
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] load custom pricetag templates failed", error.message)
        return emptyList()
    }

    return try {
        if (response.responseCode() != 200) return emptyList()
        val data = response["data"].asMap()
        val list = data["list"].asList()
            .asPricetagCustomTemplates()
        shareCarLogger.info("[ShareCar] loaded custom pricetag templates: ${list.size}")
        list
    } catch (error: Exception) {
        shareCarLogger.error("[ShareCar] load custom pricetag templates failed", error.message)
        emptyList()
    }
}
