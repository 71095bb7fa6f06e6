/*
 * Plain class with no state, so instances compare by identity rather than by content, unlike the
 * data classes.
 */
package cn.valrorio.common.models

class UcenterSettingTabbarPageParams
