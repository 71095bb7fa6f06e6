/*
 * Renders the audio settings screen: a switch that turns sound effects on or off and, while on, a
 * checklist of sound sets. Each tap first updates local Compose state and the shared
 * userService.user object, so the screen reflects the choice at once. It then sends a post on the
 * IO dispatcher, and a failed post is only logged. Picking a set also plays a preview of it.
 */
package cn.valrorio.user.pages.user.setting.audio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.audioService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.UserCheckRow
import cn.valrorio.user.pages.user.UserScrollScaffold
import cn.valrorio.user.pages.user.UserSection
import cn.valrorio.user.pages.user.UserSwitchRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each entry pairs the value stored in user.audioType and sent to the server with the label shown
 * in its row; list order is display order.
 */
private val AUDIO_ITEMS = listOf(
    AudioUiItem("electricity", "科技音效"),
    AudioUiItem("car", "汽车音效"),
    AudioUiItem("ddz", "斗地主音效"),
    AudioUiItem("marry", "超级玛丽音效"),
    AudioUiItem("wzry", "王者荣耀音效"),
)

private val logger = Logger("AudioSetting")

@Composable
fun AudioSettingPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so these values are reread from userService only when a different params
    // map arrives, not on every recomposition.
    val userId = remember(params) { userService.user.userId }
    val openAudio = remember(params) { mutableStateOf(userService.user.openAudio) }
    val audioType = remember(params) {
        val currentType = userService.user.audioType
        // Fall back to the default sound set when none has been chosen yet
        mutableStateOf(if (currentType.isBlank()) "electricity" else currentType)
    }

    UserScrollScaffold("设置个性音效", onBack) {
        UserSection(top = 5.dp) {
            UserSwitchRow(
                title = if (openAudio.value) "关闭音效" else "开启音效",
                checked = openAudio.value,
                showDivider = false,
                onCheckedChange = { checked ->
                    openAudio.value = checked
                    userService.user.openAudio = checked
                    scope.launch(Dispatchers.IO) {
                        // runCatching keeps a network error from escaping the launched coroutine;
                        // the switch state already set locally is not reverted when the post
                        // fails.
                        runCatching {
                            httpManager.post<Map<String, Any?>>(
                                "user/open/audio?",
                                mapOf("userId" to userId),
                            )
                        }.onFailure { error -> logger.warn("[AudioSetting] open audio failed", error.message) }
                    }
                },
            )
        }
        // While effects are off the sound list leaves composition, but audioType keeps its value,
        // so the same row shows checked when switched back on.
        if (openAudio.value) {
            UserSection(top = 10.dp) {
                // showDivider is false only for the final row, e.g. the fifth of five where index
                // 4 equals lastIndex.
                AUDIO_ITEMS.forEachIndexed { index, item ->
                    UserCheckRow(
                        title = item.name,
                        checked = audioType.value == item.value,
                        showDivider = index < AUDIO_ITEMS.lastIndex,
                        onClick = {
                            audioType.value = item.value
                            userService.user.audioType = item.value
                            scope.launch(Dispatchers.IO) {
                                audioService.playAudioPreview(item.value)
                            }
                            scope.launch(Dispatchers.IO) {
                                // Preview and save run in separate coroutines, so a slow or
                                // failing request does not hold up the preview.
                                runCatching {
                                    httpManager.post<Map<String, Any?>>(
                                        "user/modify/audio?",
                                        mapOf(
                                            "userId" to userId,
                                            "audioType" to item.value,
                                        ),
                                    )
                                }.onFailure { error -> logger.warn("[AudioSetting] modify audio failed", error.message) }
                            }
                        },
                    )
                }
            }
        }
    }
}
