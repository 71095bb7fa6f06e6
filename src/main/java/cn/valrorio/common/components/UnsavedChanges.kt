/*
 * Detects unsaved form edits by recording the first snapshot seen while ready and then comparing
 * each later snapshot with it by equals.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** 尚未建立初始快照时的占位标记。 */
private object UnsetFormSnapshot

/**
 * 记录表单初始快照，并返回当前是否存在未保存变更。
 *
 * - [snapshot]：业务表单真实内容；按 equals 与初始快照比较。
 * - [isReady]：为 true 时才建立快照并判断变更。
 * - [resetKey]：变化时丢弃已记录的快照，重新建档。
 */
@Composable
fun rememberHasUnsavedChanges(
  snapshot: Any?,
  isReady: Boolean = true,
  resetKey: Any? = Unit,
): Boolean {
  // Keyed on resetKey, so a new key starts over from the unset marker.
  var initialSnapshot by remember(resetKey) { mutableStateOf<Any?>(UnsetFormSnapshot) }

  // The snapshot is recorded only after composition, so the first ready pass still returns false.
  SideEffect {
    if (isReady && initialSnapshot === UnsetFormSnapshot) {
      initialSnapshot = snapshot
    }
  }

  // The identity check against the marker lets a recorded null snapshot count as recorded.
  return isReady && initialSnapshot !== UnsetFormSnapshot && initialSnapshot != snapshot
}
