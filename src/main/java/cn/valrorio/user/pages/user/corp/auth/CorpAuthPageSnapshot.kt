/*
 * Bundles a corp-auth page's record, flags, lists and scroll position;
 * CorpAuthPageStateCache.consume returns it only for a matching stateKey.
 */
package cn.valrorio.user.pages.user.corp.auth

data class CorpAuthPageSnapshot(
    val stateKey: String,
    val corp: CorpAuthInfo,
    val isAgree: Boolean,
    val vipFree: Boolean,
    val isPay: Boolean,
    val corps: List<CorpListItemUi>,
    val companyItems: List<CompanyAuthItem>,
    val scrollPosition: Int
)
