/*
 * Memberless class whose instances carry no data beyond their type.
 */
package cn.valrorio.common.models

class MsgSettingPageParams
