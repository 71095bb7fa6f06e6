package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Maps a route path to the page composable that draws it. Each renderChunkN covers a disjoint
 * slice of paths and returns true once it has drawn a page, so the chunks act as one large lookup
 * split across several functions.
 */
internal object ConvertedRouteRegistry {
    @Composable
    fun Render(
        path: String?,
        entry: RouteEntry?,
        actions: RouteActions,
    ) {
        // A null path or entry draws nothing at all: Render returns before any chunk runs, so the
        // caller sees an empty slot rather than an error.
        val stablePath = path ?: return
        val stableEntry = entry ?: return
        // Chunks are tried in order and the first one that returns true ends the search. A path
        // listed in two chunks would always resolve to the earlier one, so a duplicate in a later
        // chunk is never reached.
        when {
            // The `-> Unit` branches exist only to stop the when at the first match. If no chunk
            // returns true, nothing is drawn and no fallback page is shown.
            renderChunk0(stablePath, stableEntry, actions) -> Unit
            renderChunk1(stablePath, stableEntry, actions) -> Unit
            renderChunk2(stablePath, stableEntry, actions) -> Unit
            renderChunk3(stablePath, stableEntry, actions) -> Unit
            renderChunk4(stablePath, stableEntry, actions) -> Unit
            renderChunk5(stablePath, stableEntry, actions) -> Unit
            renderChunk6(stablePath, stableEntry, actions) -> Unit
            renderChunk7(stablePath, stableEntry, actions) -> Unit
            renderChunk8(stablePath, stableEntry, actions) -> Unit
            renderChunk9(stablePath, stableEntry, actions) -> Unit
            renderChunk10(stablePath, stableEntry, actions) -> Unit
            renderChunk11(stablePath, stableEntry, actions) -> Unit
            renderChunk12(stablePath, stableEntry, actions) -> Unit
            renderChunk13(stablePath, stableEntry, actions) -> Unit
            renderChunk14(stablePath, stableEntry, actions) -> Unit
            renderChunk15(stablePath, stableEntry, actions) -> Unit
            renderChunk16(stablePath, stableEntry, actions) -> Unit
            renderChunk17(stablePath, stableEntry, actions) -> Unit
            renderChunk18(stablePath, stableEntry, actions) -> Unit
            renderChunk19(stablePath, stableEntry, actions) -> Unit
            renderChunk20(stablePath, stableEntry, actions) -> Unit
            // renderChunk21 is the last chance to match. A path that none of chunks 0 to 21 knows
            // produces no UI.
            renderChunk21(stablePath, stableEntry, actions) -> Unit
        }
    }

    /**
     * Returns true only after calling the page for an exact, case-sensitive path match, and false
     * when the path is not in this chunk. No trimming or normalising happens, so
     * "pages/shop/car/details/details/" with a trailing slash would not match.
     */
    @Composable
    private fun renderChunk4(
        path: String,
        entry: RouteEntry,
        actions: RouteActions,
    ): Boolean {
        // Paths are split across two when blocks. Each matching branch returns at once, so falling
        // out of the first block just means "try the second".
        when (path) {
            "pages/msg/service/components/chat_list/chat_list" -> {
                // params is passed through as is. Whether the map is empty, and which keys it
                // holds, is for each page to handle.
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.service.components.chat_list.MsgServiceComponentsChatListPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda748Lambda747(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda750Lambda749(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                // The true result tells Render to stop trying later chunks. A branch that draws a
                // page but returns false would let a later chunk draw a second page for the same
                // path.
                return true
            }
            "pages/msg/service/service" -> {
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.service.MsgServicePage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda752Lambda751(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda754Lambda753(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/msg/service/wx" -> {
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.service.MsgServiceWxPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda756Lambda755(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda758Lambda757(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/msg/uinfo/uinfo" -> {
                val routeParams = entry.params
                cn.valrorio.msg.pages.msg.uinfo.MsgUinfoPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda760Lambda759(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda762Lambda761(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/coin_shop/my_coin/components/expired/expired" -> {
                val routeParams = entry.params
                // Some pages, such as this one, take only onNavigate and no onRebuild, so they
                // have no callback to rebuild with a new path and params.
                cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired.ExpiredPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda764Lambda763(actions) } },
                )
                return true
            }
            "pages/payment/coin_shop/my_coin/components/get/get" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get.GetPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda766Lambda765(actions) } },
                )
                return true
            }
            "pages/payment/coin_shop/my_coin/components/use/use" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use.UsePage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda768Lambda767(actions) } },
                )
                return true
            }
            "pages/payment/live_streaming/dy_detail" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingDyDetailPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda774Lambda773(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda776Lambda775(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/dy_auth", "pages/payment/live-streaming/dy-auth" -> {
                val routeParams = entry.params
                // Helper numbering is not in path order (770/772 here come after 774/776 above).
                // Each branch still calls its own pair of helpers, so moving a branch does not
                // require renumbering.
                cn.valrorio.payment.pages.payment.live_streaming.DyAuth(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda770Lambda769(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda772Lambda771(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/dy_info" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingDyInfoPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda778Lambda777(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda780Lambda779(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/flow" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingFlowPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda782Lambda781(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda784Lambda783(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/ks_auth" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.KsAuthPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda786Lambda785(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda788Lambda787(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/ks_detail" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingKsDetailPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda790Lambda789(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda792Lambda791(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/payment/live_streaming/ks_info" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.PaymentLiveStreamingKsInfoPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda794Lambda793(actions) } },
                )
                // KsInfo gets no onRebuild, unlike the other live_streaming pages in this chunk.
                return true
            }
            "pages/payment/live_streaming/live_streaming" -> {
                val routeParams = entry.params
                cn.valrorio.payment.pages.payment.live_streaming.LiveStreamingPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda796Lambda795(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda798Lambda797(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/battery_report/battery_report" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.battery_report.ShopCarBatteryReportPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda802Lambda801(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda804Lambda803(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/claim_settlement/claim_settlement" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.claim_settlement.ShopCarClaimSettlementPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda806Lambda805(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda808Lambda807(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/details/components/agency/agency" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.components.agency.ShopCarDetailsComponentsAgencyPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda810Lambda809(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda812Lambda811(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
        }
        // Second half of this chunk's paths. It is reached only when the first when block matched
        // nothing.
        when (path) {
            "pages/shop/car/details/components/info/info" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.components.info.ShopCarDetailsComponentsInfoPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda814Lambda813(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda816Lambda815(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/details/components/setting/setting" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.components.setting.ShopCarDetailsComponentsSettingPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda818Lambda817(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda820Lambda819(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/details/details" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.details.ShopCarDetailsPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda822Lambda821(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda824Lambda823(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/download/download" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.download.ShopCarDownloadPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda826Lambda825(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda828Lambda827(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/introduce/introduce" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.introduce.ShopCarIntroducePage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda830Lambda829(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda832Lambda831(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/location/location" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.location.ShopCarLocationPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda834Lambda833(actions) } },
                )
                // Location gets only onNavigate, so it has no rebuild callback.
                return true
            }
            "pages/shop/car/maintenance/maintenance" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.maintenance.ShopCarMaintenancePage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda836Lambda835(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda838Lambda837(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/mileagerecord/mileagerecord" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.mileagerecord.ShopCarMileagerecordPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda840Lambda839(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda842Lambda841(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/records/records" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.records.ShopCarRecordsPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda844Lambda843(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda846Lambda845(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/remarks/remarks" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.remarks.ShopCarRemarksPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda848Lambda847(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda850Lambda849(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/share/err/err" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.share.err.ShopCarShareErrPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda852Lambda851(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda854Lambda853(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/car/share/stores/stores" -> {
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.car.share.stores.ShopCarShareStoresPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda856Lambda855(actions) } },
                    onRebuild = remember(actions) {
                        { routePath: String, routeParams: Map<String, Any?> ->
                            renderChunk4Lambda858Lambda857(
                                actions,
                                routePath,
                                routeParams
                            )
                        }
                    },
                )
                return true
            }
            "pages/shop/common/shop-sort/shop-sort" -> {
                // The path uses hyphens ("shop-sort") while the package uses underscores
                // (shop_sort). The string must match the incoming route exactly, not the package
                // name.
                val routeParams = entry.params
                cn.valrorio.shop.pages.shop.common.shop_sort.ShopCommonShopSortPage(
                    params = routeParams,
                    onNavigate = remember(actions) { { renderChunk4Lambda800Lambda799(actions) } },
                )
                // Same return-true contract as the branches above. Removing the return would fall
                // through to the final `return false`, and Render would then keep trying chunks 5
                // to 21 after this page was already drawn.
                return true
            }
        }
        // Reached only when neither when block matched, which hands the path to the next chunk in
        // Render.
        return false
    }
}
