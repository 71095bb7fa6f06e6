/*
 * Holds the Compose state for a store's permission page: the resolved store id and its list of
 * contacts. initContext has to run first, because loadContacts and both toggles do nothing while
 * storeId is 0 or less. Service calls run on Dispatchers.IO behind a loading indicator. Each
 * toggle goes through togglePermission, which vets the index and admin status, and on success
 * swaps in a copy of the row with that flag flipped.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.permission

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.shopPopularizePermissionService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PermissionPageState {
    /**
     * Stays 0 until initContext finds a positive id, and every loader and toggle treats 0 or less
     * as not ready.
     */
    var storeId by mutableStateOf(0L)
        private set

    var contactList by mutableStateOf<List<PermissionMember>>(emptyList())
        private set

    suspend fun initContext() {
        storeId = shopService.getStoreId()
        // When the cached id is unset, falls back to the current shop on IO, and a null shop
        // leaves storeId at 0.
        if (storeId <= 0L) {
            storeId = withContext(Dispatchers.IO) {
                shopService.getCurrentShop()?.storeId?.toLong() ?: 0L
            }
        }
    }

    suspend fun loadContacts() {
        val userId = userService.getRuntimeUserId()
        // Without a user or store, clears the list instead of keeping stale rows.
        if (userId <= 0L || storeId <= 0L) {
            contactList = emptyList()
            return
        }

        Uni.showLoading("加载中")
        try {
            val list = withContext(Dispatchers.IO) {
                shopPopularizePermissionService.getContacts(userId, storeId)
            }
            contactList = list.map { it.toPermissionMember() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        } finally {
            Uni.hideLoading()
        }
    }

    suspend fun toggleRanklist(index: Int) {
        togglePermission(index) { member ->
            val result = withContext(Dispatchers.IO) {
                shopPopularizePermissionService.setRanklistPermission(member.userId, storeId)
            }
            if (result.ok) {
                // Flips the snapshot taken before the call and re-reads the index, so a list that
                // shrank meanwhile is left alone. For example, if isRanklist was true, the row
                // becomes false and the "closed" toast is shown.
                contactList.getOrNull(index)?.let { replaceItem(index, it.copy(isRanklist = !member.isRanklist)) }
                Uni.showSuccessToast(if (member.isRanklist) "已关闭权限" else "已开启权限")
            } else {
                Uni.showFailToast(result.msg.ifBlank { "修改失败" })
            }
        }
    }

    suspend fun togglePopularize(index: Int) {
        togglePermission(index) { member ->
            val result = withContext(Dispatchers.IO) {
                shopPopularizePermissionService.setPopularizePermission(member.userId, storeId)
            }
            if (result.ok) {
                contactList.getOrNull(index)?.let { replaceItem(index, it.copy(isPopularize = !member.isPopularize)) }
                Uni.showSuccessToast(if (member.isPopularize) "已关闭权限" else "已开启权限")
            } else {
                Uni.showFailToast(result.msg.ifBlank { "修改失败" })
            }
        }
    }

    private suspend fun togglePermission(index: Int, action: suspend (PermissionMember) -> Unit) {
        // An out-of-range index or unset store returns without a loader or toast.
        if (index !in contactList.indices || storeId <= 0L) return
        val member = contactList[index]
        if (member.isAdmin()) {
            Uni.showToast("管理员不可关闭")
            return
        }

        Uni.showLoading("正在修改")
        try {
            action(member)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        } finally {
            Uni.hideLoading()
        }
    }

    private fun replaceItem(index: Int, item: PermissionMember) {
        // Builds a new list instead of mutating the old one, so the assignment registers as a
        // state change.
        contactList = contactList.mapIndexed { currentIndex, member ->
            if (currentIndex == index) item else member
        }
    }
}
