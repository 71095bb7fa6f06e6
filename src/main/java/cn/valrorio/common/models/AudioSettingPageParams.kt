/*
 * A class with no properties and not a data class, so instances compare by reference.
 */
package cn.valrorio.common.models

class AudioSettingPageParams
