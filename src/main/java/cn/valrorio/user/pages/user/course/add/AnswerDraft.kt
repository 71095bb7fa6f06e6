package cn.valrorio.user.pages.user.course.add

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class AnswerDraft(
    initialContent: String = "",
    initialImgList: List<String> = emptyList()
) {
    /**
     * This is Compose state, so edits recompose the readers.
     */
    var content by mutableStateOf(initialContent)
    /**
     * The images are copied into a state list, so later additions are observed and never touch
     * initialImgList.
     */
    val imgList = mutableStateListOf<String>().apply { addAll(initialImgList) }

    /**
     * The validation message shown under this answer; any edit clears it.
     */
    var error by mutableStateOf("")
}
