package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.audioService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 空操作：消息行文本回调占位 */
private val emptyRowText: (ChatRow, String) -> Unit = { _, _ -> }

/** 空操作占位 */
private val emptyAssist: () -> Unit = {}

/** 空操作：个人资料点击占位 */
private val emptyTarget: (ChatTarget) -> Unit = {}

/** 空操作：页面跳转回调占位 */
private val emptyTextMap: (String, Map<String, Any?>) -> Unit = { _, _ -> }

/** 读取 String 状态值 */
private fun getStringState(state: MutableState<String>): String = state.value

/** 读取历史加载开关 */
private fun getHistoryLoadEnabled(state: MutableState<Boolean>): Boolean = state.value

/** 更新历史加载开关 */
private fun setHistoryLoadEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 读取历史加载触发布尔状态 */
private fun getHistoryLoadTriggerArmed(state: MutableState<Boolean>): Boolean = state.value

/** 更新历史加载触发布尔状态 */
private fun setHistoryLoadTriggerArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 读取历史加载进行中状态 */
private fun getHistoryLoadInFlight(state: MutableState<Boolean>): Boolean = state.value

/** 更新历史加载进行中状态 */
private fun setHistoryLoadInFlight(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 读取语音消息 ID */
private fun getPlayingVoiceId(state: MutableLongState): Long = state.longValue

/** 读取播放 token */
private fun getVoicePlayToken(state: MutableIntState): Int = state.intValue

/** 读取播放进度任务 */
private fun getVoicePlayJob(state: MutableState<Job?>): Job? = state.value

private fun newestMessageKey(currentRows: List<ChatRow>): String {
    // Returns an empty string when there are no rows.
    return currentRows.lastOrNull()?.let { row -> row.rowKey() } ?: ""
}

private fun scrollToBottom(
    rows: List<ChatRow>,
    scope: CoroutineScope,
    listState: LazyListState,
    historyLoadEnabled: MutableState<Boolean>,
    historyLoadTriggerArmed: MutableState<Boolean>
) {
    if (rows.isEmpty()) return
    scope.launch {
        // After the first scroll it scrolls to the last row again after 120 ms and again after 220
        // ms more.
        listState.scrollToItem(rows.lastIndex)
        delay(120)
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
        delay(220)
        if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
        // History loading is enabled and armed only after the final scroll.
        historyLoadEnabled.value = true
        historyLoadTriggerArmed.value = true
    }
}

private fun handleVoiceClick(
    scope: CoroutineScope,
    playingVoiceId: MutableLongState,
    voicePlayToken: MutableIntState,
    voicePlayJob: MutableState<Job?>,
    row: ChatRow
) {
    val url = row.msg.content.url.trim()
    if (url.isEmpty()) {
        Uni.showToast("语音地址无效")
        return
    }
    // Tapping the voice that is already playing stops it. Bumping the token also makes its
    // progress loop exit on its next check.
    if (getPlayingVoiceId(playingVoiceId) == row.id) {
        setVoicePlayToken(voicePlayToken, getVoicePlayToken(voicePlayToken) + 1)
        getVoicePlayJob(voicePlayJob)?.cancel()
        setVoicePlayJob(voicePlayJob, null)
        setPlayingVoiceId(playingVoiceId, 0L)
        scope.launch { audioService.stopSound() }
        return
    }

    // Each new play gets a fresh token, so a coroutine from an earlier play sees the mismatch and
    // stops without touching the shared state.
    val token = getVoicePlayToken(voicePlayToken) + 1
    setVoicePlayToken(voicePlayToken, token)
    getVoicePlayJob(voicePlayJob)?.cancel()
    setPlayingVoiceId(playingVoiceId, row.id)

    scope.launch {
        val started = audioService.playSound(url)
        // 期间若已切换到其他语音，则忽略本次结果
        if (getVoicePlayToken(voicePlayToken) != token) return@launch

        if (!started) {
            setPlayingVoiceId(playingVoiceId, 0L)
            Uni.showFailToast("语音播放失败")
            return@launch
        }

        // Polls every 200 ms. It ends when another voice takes over, or when playback is within
        // 0.2 of the reported duration. A non-positive duration never ends it this way.
        setVoicePlayJob(voicePlayJob, launch {
            while (true) {
                val playing = getPlayingVoiceId(playingVoiceId)
                val currentToken = getVoicePlayToken(voicePlayToken)
                if (playing != row.id || currentToken != token) break
                val current = audioService.getCurrent()
                val duration = audioService.duration()
                if (duration > 0 && (duration - current) <= 0.2) break
                delay(200)
            }

            // Clear the state only if this play still owns it, so a newer play is never reset.
            if (getVoicePlayToken(voicePlayToken) == token && getPlayingVoiceId(playingVoiceId) == row.id) {
                setPlayingVoiceId(playingVoiceId, 0L)
                setVoicePlayJob(voicePlayJob, null)
            }
        })
    }
}

private fun handleImageClick(rows: List<ChatRow>, row: ChatRow) {
    val current = row.imageUrl()
    if (current.isEmpty()) {
        Uni.showToast("图片地址无效")
        return
    }
    // Only "user" rows of type "img" with a non-blank URL join the preview list.
    val urls = rows.filter { item -> item.type == "user" && item.msg.type == "img" }.map { it.imageUrl() }.filter { url -> url.isNotBlank() }
    if (urls.isEmpty()) {
        Uni.showToast("暂无可预览图片")
        return
    }
    // Duplicate URLs start at their first occurrence, so [a, b, a] with a starts at 0. A URL not
    // in the list falls back to 0.
    val startAt = urls.indexOf(current)
    Uni.previewImage(urls, if (startAt >= 0) startAt else 0)
}

private fun handleVideoClick(openPage: (String, Map<String, Any?>) -> Unit, row: ChatRow) {
    val url = row.msg.content.url.trim()
    if (url.isEmpty()) {
        Uni.showToast("视频地址无效")
        return
    }
    openPage("pages/common/video/video", mapOf("url" to url))
}

private fun handleCarClick(openPage: (String, Map<String, Any?>) -> Unit, row: ChatRow) {
    val wid = row.msg.content.car.wholesaleId()
    // Ids of zero or below are rejected before navigating.
    if (wid <= 0) {
        Uni.showToast("车辆信息无效")
        return
    }
    openPage("pages/discover/wholesale/details/details", mapOf(
        "id" to wid,
        "from" to "聊天"
    ))
}

private fun handleLongPress(userId: Long, onLongPressClick: (ChatRow, String) -> Unit, row: ChatRow) {
    val actions = mutableListOf<String>()
    when (row.msg.type) {
        "img", "video" -> actions += "下载"
        "text" -> actions += "复制"
    }
    if (row.canRepeal(userId)) actions += "撤销"
    // "删除" is always last. For example, a text row that can be revoked gets [复制, 撤销, 删除].
    actions += "删除"
    Uni.showActionSheet(
        actions,
        "取消",
        success = { result ->
            val index = result.tapIndex
            if (index in actions.indices) {
                onLongPressClick(row, actions[index])
            }
        }
    )
}

private fun openTargetUinfo(openUinfo: (ChatTarget) -> Unit, target: ChatTarget) {
    openUinfo(target)
}

private fun openMyUinfo(openUinfo: (ChatTarget) -> Unit, userId: Long, userImg: String) {
    openUinfo(
        ChatTarget(
            userId = userId,
            userName = "我",
            userImg = userImg
        )
    )
}
