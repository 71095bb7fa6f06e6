/*
 * Lists files from FileDataSource and lets the user tap to select up to maxCount of them, with the
 * confirm button showing the count. The files load on the IO dispatcher after the views are wired.
 * The selected map is the single record of choices: toggle edits it, pushes its keys to the
 * adapter, and refreshes the confirm button. finishWithSelection returns the map's values, and the
 * back button cancels with no data.
 */
package cn.valrorio.common.utils.FilePicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.valrorio.common.R
import cn.valrorio.common.utils.MediaPicker.ui.ImageBaseActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件选择页：按UniChooseFile传来的类型和扩展名列出文件，最多选maxCount个，确认后以
 * EXTRA_RESULT_ITEMS返回所选文件。
 */
class FilePickerActivity : ImageBaseActivity() {

    /**
     * Keyed by uri, so tapping the same file twice deselects it. Insertion order keeps the result
     * in the order the files were picked.
     */
    private val selected = linkedMapOf<String, UniChooseFile.FileItem>()
    private lateinit var adapter: FileListAdapter
    private lateinit var confirmView: TextView
    private var maxCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_picker)
        applyTopBarWindowInsets(findViewById(R.id.file_picker_top_bar))
        // A missing or non-positive extra becomes 1; for example, 0 gives single-pick mode.
        maxCount = intent.getIntExtra(UniChooseFile.EXTRA_MAX_COUNT, 1).coerceAtLeast(1)
        val type = intent.getStringExtra(UniChooseFile.EXTRA_TYPE).orEmpty()
        val extensions = intent.getStringArrayExtra(UniChooseFile.EXTRA_EXTENSIONS)?.toSet().orEmpty()

        findViewById<View>(R.id.btn_back).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        confirmView = findViewById(R.id.btn_confirm)
        confirmView.setOnClickListener { finishWithSelection() }
        adapter = FileListAdapter { toggle(it) }
        findViewById<RecyclerView>(R.id.recycler_files).apply {
            layoutManager = LinearLayoutManager(this@FilePickerActivity)
            adapter = this@FilePickerActivity.adapter
        }
        updateConfirm()

        lifecycleScope.launch {
            val files = withContext(Dispatchers.IO) {
                // File loading runs off the main thread. The list and the empty-state view are
                // updated back on lifecycleScope's main dispatcher.
                FileDataSource.loadFiles(applicationContext, type, extensions)
            }
            adapter.submitList(files)
            findViewById<View>(R.id.tv_empty).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun toggle(item: UniChooseFile.FileItem) {
        when {
            // A tap on an already selected file removes it. This case is checked before the limit,
            // so deselecting works even when full.
            selected.remove(item.uri) != null -> Unit
            // With a single pick a new tap replaces the earlier choice.
            maxCount == 1 -> {
                selected.clear()
                selected[item.uri] = item
            }
            // With maxCount 3 and 3 chosen, a fourth tap only shows the toast and leaves the
            // selection as it is.
            selected.size >= maxCount -> {
                showToast("最多选择${maxCount}个文件")
                return
            }
            else -> selected[item.uri] = item
        }
        adapter.setSelectedUris(selected.keys)
        updateConfirm()
    }

    private fun updateConfirm() {
        confirmView.isEnabled = selected.isNotEmpty()
        confirmView.text = if (selected.isEmpty()) "确认" else "确认(${selected.size}/$maxCount)"
    }

    private fun finishWithSelection() {
        if (selected.isEmpty()) return
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(UniChooseFile.EXTRA_RESULT_ITEMS, ArrayList(selected.values))
        )
        finish()
    }
}
