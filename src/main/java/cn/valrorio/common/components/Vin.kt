/*
 * Drives a KeyboardCustom for VIN entry in two ways: calls to controller.open and
 * controller.close, and changes of visible. Both ways build the same options, so input is
 * uppercased and capped at 17 characters whichever way opens it.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * 车架号输入面板：以 VIN 打开的 [KeyboardCustom]（最多 17 位，大写）。
 * [controller] 或 [visible] 打开面板；确认给出 [onResult]（type 1），[onModified] 报告关闭时是否已确认。
 */
@Composable
fun Vin(
    controller: VinController = remember { VinController() },
    visible: Boolean = false,
    value: String = "",
    confirmText: String = "确定",
    showConfirm: Boolean = true,
    onVisibleChange: (Boolean) -> Unit = {},
    onChange: (String) -> Unit = {},
    onResult: (VinResult) -> Unit = {},
    onModified: (confirmed: Boolean) -> Unit = {},
) {
    val customController = remember { KeyboardCustomController() }
    fun options(vin: String) = KeyboardCustomOptions(
        title = "车架号",
        defaultValue = vin,
        placeholder = "请输入车架号",
        maxlength = 17,
        sureText = if (showConfirm) confirmText else null,
        onInput = { it.uppercase() },
        onChange = onChange,
        onClose = { onModified(false) },
        onConfirm = { vin ->
            onResult(VinResult(vin, 1))
            onModified(true)
        },
    )
    // The controller's functions are reassigned on every composition, so an open always uses the
    // latest callbacks and confirm settings.
    controller.open = { vin -> customController.open(options(vin)) }
    controller.close = { customController.close() }
    // The effect also runs on first composition, so visible false at start calls close once; each
    // later change either opens with value or closes.
    LaunchedEffect(visible) {
        if (visible) customController.open(options(value)) else customController.close()
    }
    KeyboardCustom(customController, onVisibleChange = onVisibleChange)
}
