package cn.valrorio.common.models

/**
 * 企业详情模型
 */
data class CorpDetailsRouteParams(
    var corp: CorpsCorp = CorpsCorp(),      //企业信息
)
