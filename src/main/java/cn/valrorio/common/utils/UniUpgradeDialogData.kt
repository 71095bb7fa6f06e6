/*
 * Describes an upgrade dialog, with callbacks for confirming and closing it.
 */
package cn.valrorio.common.utils

data class UniUpgradeDialogData(
    val id: Long,
    val version: String,
    val content: String,
    val buttonText: String,
    val force: Boolean,
    val onConfirm: () -> Unit,
    val onClose: () -> Unit,
)
