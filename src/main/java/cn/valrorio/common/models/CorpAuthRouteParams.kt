package cn.valrorio.common.models

/**
 * 企业认证模型
 */
data class CorpAuthRouteParams(
    var corp: CorpCorp = CorpCorp(),
    var modify: Boolean = false,
    var renew: Boolean = false,
    var renewPaid: Boolean = false,
    var renewFree: Boolean = false,
)
