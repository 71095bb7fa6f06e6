package cn.valrorio.common.services

import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo

/**
 * 本地补丁 —— 门店信息字段的本地覆盖，所有字段均可为空
 */
data class ShopLocalPatch(
        // ═══ 门店基本信息 ═══
        val storePortrait: String? = null,
        val storeBg: String? = null,
        val storeName: String? = null,
        val storeRole: String? = null,
        val businessTime: String? = null,
        val storeLocation: ShopLocation? = null,
        val businessService: List<BusinessServiceItem>? = null,
        val companyIntro: String? = null,
        val marketPhone: String? = null,

        // ═══ 工商信息 ═══
        val corpName: String? = null,
        val corpLicense: String? = null,
        val bindCorp: String? = null,
        val corpStatus: String? = null,
        val corps: List<Any>? = null,

        // ═══ 用户/联系人 ═══
        val uinfo: ShopUinfo? = null,
        val owner: ShopOwner? = null,
        val contactCount: Int? = null,
        val contacts: List<Any>? = null,

        // ═══ 商家工具 ═══
        val shopImg: List<String>? = null,
        val sharePrize: Boolean? = null,
        val stockCount: Int? = null,
        val showSoldCount: Boolean? = null,
        val showShop: String? = null,
        val showXdj: Boolean? = null,
        val showSyncStatus: Boolean? = null,

        // ═══ 直播 ═══
        val dyLive: Boolean? = null,
        val ksLive: Boolean? = null,
        val wxLive: Boolean? = null,

        // ═══ 服务 ═══
        val applyAgency: String? = null,
        val switchLang: Boolean? = null,
        val exchangeRate: String? = null,
        val rateAccuracy: Int? = null,
        val customsCharges: String? = null,
        val chargesType: String? = null)
