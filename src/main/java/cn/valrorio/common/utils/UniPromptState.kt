/*
 * Holds at most one prompt of each kind; null means none of that kind.
 */
package cn.valrorio.common.utils

data class UniPromptState(
    val toast: UniToastData? = null,
    val loading: UniLoadingData? = null,
    val modal: UniModalData? = null,
    val actionSheet: UniActionSheetData? = null,
    val centerActionDialog: UniCenterActionDialogData? = null,
    val upgradeDialog: UniUpgradeDialogData? = null,
)
