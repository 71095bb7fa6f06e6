package cn.valrorio.common.models

/**
 * Plain class with no state, so two instances are equal only if they are the same object.
 */
class UcenterUinfoLogoutPageParams
