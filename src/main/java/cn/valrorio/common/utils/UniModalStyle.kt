/*
 * Lists the visual variants a modal can take; UniModalData defaults to Default.
 */
package cn.valrorio.common.utils

enum class UniModalStyle {
    Default,
    VipUpgradeSuccess,
}
