package cn.valrorio.common.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.WeakHashMap

/**
 * Tells the user what a permission is for before the system asks for it: "继续" goes on to the
 * request, "取消" gives up without asking.
 */
object PermissionPurposeDialog {
    private val dialogs = WeakHashMap<Activity, AlertDialog>()

    fun explain(
        activity: Activity,
        permissions: List<String>,
        purpose: String,
        onContinue: () -> Unit,
        onCancel: () -> Unit
    ) {
        dismiss(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("权限使用说明")
            .setMessage("申请${if (permissions.size > 1) "这些" else "该"}权限用于$purpose")
            .setCancelable(false)
            .setPositiveButton("继续") { _, _ -> onContinue() }
            .setNegativeButton("取消") { _, _ -> onCancel() }
            .create()
        dialogs[activity] = dialog
        dialog.show()
    }

    /**
     * Permissions already held call onGranted at once; otherwise the result of the request reaches
     * the activity's onRequestPermissionsResult with requestCode.
     */
    fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int,
        purpose: String,
        onGranted: (() -> Unit)? = null,
        fallback: (() -> Unit)? = null
    ) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            onGranted?.invoke()
            return
        }
        explain(
            activity,
            permissions.toList(),
            purpose,
            { ActivityCompat.requestPermissions(activity, permissions, requestCode) },
            { fallback?.invoke() }
        )
    }

    fun dismiss(activity: Activity) {
        dialogs.remove(activity)?.takeIf { it.isShowing }?.dismiss()
    }
}
