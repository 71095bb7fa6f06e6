/*
 * Keeps a process-wide set of block records that mark the UI as not interruptible, and republishes
 * a summary StateFlow after every change. acquireBlock and acquireEditing return a unique token
 * that callers later pass to release. setEditing instead uses one fixed token per owner, so
 * repeated calls replace that owner's record rather than stacking. A single lock guards the
 * records and the token counter, and publishLocked must run under it.
 */
package cn.valrorio.common.services

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PromptBlockService private constructor() {
    companion object {
        @Volatile
        private var instance: PromptBlockService? = null

        fun getInstance(): PromptBlockService {
            // Double-checked locking; @Volatile makes the published instance visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: PromptBlockService().also { instance = it }
            }
        }
    }

    private val lock = Any()
    /**
     * Keyed by token; insertion order breaks createdAt ties in publishLocked.
     */
    private val records = linkedMapOf<String, PromptBlockRecord>()
    private val _state = MutableStateFlow(PromptBlockState())
    private var tokenSeed = 0L
    val state: StateFlow<PromptBlockState> = _state.asStateFlow()

    val isBlocked: Boolean
        get() = _state.value.blocked

    val isEditing: Boolean
        get() = _state.value.editing

    val reason: String
        get() = _state.value.reason

    fun canInterrupt(): Boolean = !isBlocked

    fun acquireEditing(owner: String, reason: String = "页面编辑中"): String {
        return acquireBlock(owner = owner, reason = reason, editing = true)
    }

    fun acquireBlock(owner: String, reason: String = "页面不可打断", editing: Boolean = false): String {
        // Blank owners are grouped under "unknown".
        val safeOwner = owner.trim().ifBlank { "unknown" }
        val token = nextToken(safeOwner)
        synchronized(lock) {
            val safeReason = reason.trim().ifBlank {
                if (editing) "页面编辑中" else "页面不可打断"
            }
            records[token] = PromptBlockRecord(
                token = token,
                owner = safeOwner,
                reason = safeReason,
                editing = editing,
                createdAt = System.currentTimeMillis(),
            )
            publishLocked()
        }
        return token
    }

    fun setEditing(owner: String, editing: Boolean, reason: String = "页面编辑中") {
        // Yields "owner:<name>", so the editing=false branch removes only this owner's setEditing
        // record, not its acquireBlock records.
        val token = ownerToken(owner)
        if (editing) {
            val safeOwner = owner.trim().ifBlank { "unknown" }
            synchronized(lock) {
                val safeReason = reason.trim().ifBlank { "页面编辑中" }
                records[token] = PromptBlockRecord(
                    token = token,
                    owner = safeOwner,
                    reason = safeReason,
                    editing = true,
                    createdAt = System.currentTimeMillis(),
                )
                publishLocked()
            }
        } else {
            release(token)
        }
    }

    fun release(token: String) {
        val safeToken = token.trim()
        if (safeToken.isEmpty()) return
        synchronized(lock) {
            // Publishes only when something was actually removed, because updatedAt changes on
            // every publish and would otherwise emit a new state.
            if (records.remove(safeToken) != null) {
                publishLocked()
            }
        }
    }

    fun releaseOwner(owner: String) {
        val safeOwner = owner.trim()
        if (safeOwner.isEmpty()) return
        synchronized(lock) {
            var changed = false
            // Removes through the iterator to avoid a ConcurrentModificationException during the
            // scan.
            val iter = records.entries.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                if (entry.value.owner == safeOwner) {
                    iter.remove()
                    changed = true
                }
            }
            if (changed) {
                publishLocked()
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            if (records.isNotEmpty()) {
                records.clear()
                publishLocked()
            }
        }
    }

    private fun nextToken(owner: String): String {
        synchronized(lock) {
            tokenSeed += 1L
            // The counter keeps tokens unique even when two calls share an owner and a
            // millisecond.
            return "$owner#${System.currentTimeMillis()}#$tokenSeed"
        }
    }

    private fun ownerToken(owner: String): String {
        val safeOwner = owner.trim().ifBlank { "unknown" }
        return "owner:$safeOwner"
    }

    // Caller must hold lock; the newest record supplies owner and reason.
    private fun publishLocked() {
        // If createdAt ties, the record inserted first wins.
        val topRecord = records.values.maxByOrNull { it.createdAt }
        // For example, one plain block plus one editing record gives blocked=true, editing=true
        // and count=2.
        _state.value = PromptBlockState(
            blocked = records.isNotEmpty(),
            editing = records.values.any { it.editing },
            owner = topRecord?.owner ?: "",
            reason = topRecord?.reason ?: "",
            count = records.size,
            updatedAt = System.currentTimeMillis(),
        )
    }
}
