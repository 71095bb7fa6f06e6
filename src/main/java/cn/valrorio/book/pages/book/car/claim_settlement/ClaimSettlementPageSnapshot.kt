/*
 * Immutable bundle of one claim settlement page's state: selected tab, claim data, links, images,
 * edit flags, share selector progress and form status.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

data class ClaimSettlementPageSnapshot(
    val currentTab: Int,
    val claimSettlement: ClaimSettlementData,
    val link: String,
    val pdfUrl: String,
    val imgList: List<String>,
    val isSave: Boolean,
    val isModify: Boolean,
    val shareItems: List<String>,
    val shareSelectorCallbackId: String,
    val shareSelectorConfirmed: Boolean,
    val overviewAuth: Boolean,
    val formInitialized: Boolean
)
