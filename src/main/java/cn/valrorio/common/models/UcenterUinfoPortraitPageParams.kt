package cn.valrorio.common.models

/**
 * Portrait page params
 */
class UcenterUinfoPortraitPageParams
