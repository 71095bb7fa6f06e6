/*
 * Shows a list of file entries in a RecyclerView, plus one trailing footer row whenever the list
 * is non-empty. Callers replace the whole list with submitList and the checked set with
 * setSelectedUris, and both calls redraw every row. Each file row shows an icon picked by
 * extension, the name, a time-and-size line and a check mark when its uri is in the selected set.
 * Tapping a row passes its item to the onClick given to the constructor, and that code decides
 * what selection means.
 */
package cn.valrorio.common.utils.FilePicker

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.valrorio.common.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileListAdapter(
    private val onClick: (UniChooseFile.FileItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list order is the row order, and index files.size is the footer row.
     */
    private val files = mutableListOf<UniChooseFile.FileItem>()
    /**
     * Rows match entries by item.uri, so a selected entry stays checked across submitList calls as
     * long as its uri string is unchanged.
     */
    private val selectedUris = linkedSetOf<String>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    fun submitList(items: List<UniChooseFile.FileItem>) {
        files.clear()
        files.addAll(items)
        // A full refresh with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun setSelectedUris(items: Set<String>) {
        selectedUris.clear()
        selectedUris.addAll(items)
        // Any row's check state may have changed, so all rows are rebound.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 files, positions 0 to 2 are files and position 3 is the footer.
        return if (position == files.size) VIEW_TYPE_NO_MORE else VIEW_TYPE_FILE
    }

    /**
     * An empty list gives 0 rows, so the footer never shows on its own; 3 files give 4 rows.
     */
    override fun getItemCount(): Int = files.size + if (files.isNotEmpty()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_NO_MORE) {
            NoMoreViewHolder(inflater.inflate(R.layout.adapter_file_picker_no_more, parent, false))
        } else {
            FileViewHolder(inflater.inflate(R.layout.adapter_file_picker_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer holder has no data, so it is left as inflated.
        if (holder is FileViewHolder) {
            holder.bind(files[position])
        }
    }

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(R.id.iv_file_icon)
        private val nameView: TextView = itemView.findViewById(R.id.tv_file_name)
        private val metaView: TextView = itemView.findViewById(R.id.tv_file_meta)
        private val checkView: View = itemView.findViewById(R.id.iv_file_check)

        fun bind(item: UniChooseFile.FileItem) {
            iconView.setImageResource(iconRes(item.extension))
            nameView.text = item.name
            // When modifiedTime is zero or negative, formatTime returns an empty string and the
            // text starts with " | " before the size.
            metaView.text = "${formatTime(item.modifiedTime)} | " +
                Formatter.formatFileSize(itemView.context, item.size)
            val selected = selectedUris.contains(item.uri)
            checkView.visibility = if (selected) View.VISIBLE else View.GONE
            itemView.isSelected = selected
            // Holders are recycled, so the listener is set again on each bind to capture the
            // current item.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    private class NoMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun iconRes(extension: String): Int {
        /**
         * The match ignores case, so "PDF" gets the PDF icon, and any extension not listed gets
         * the generic icon.
         */
        return when (extension.lowercase(Locale.ROOT)) {
            "pdf" -> R.drawable.ic_file_picker_pdf
            "doc", "docx", "rtf" -> R.drawable.ic_file_picker_doc
            "xls", "xlsx" -> R.drawable.ic_file_picker_xls
            "txt" -> R.drawable.ic_file_picker_txt
            else -> R.drawable.ic_file_picker_generic
        }
    }

    private fun formatTime(time: Long): String {
        // Zero or negative timestamps are treated as unknown and shown as nothing.
        if (time <= 0L) return ""
        return dateFormat.format(Date(time))
    }

    private companion object {
        const val VIEW_TYPE_FILE = 0
        const val VIEW_TYPE_NO_MORE = 1
    }
}
