/*
 * Shows vital-sign records in a RecyclerView, formatting each row by its type string: blood
 * pressure as a systolic/diastolic pair, glucose as one decimal value, and anything else as "--".
 * ListAdapter compares submitted lists through DIFF and binds only the rows that changed.
 * onCurrentListChanged then rebinds the last two rows so that only the final row hides its
 * divider. A delete click passes the bound item to the onDelete callback, and the caller is
 * responsible for removing it and submitting a new list.
 */
package com.lornera.starcarehelper.ui.main.home

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.VitalsStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VitalRecordAdapter(
    private val onDelete: (VitalsStore.VitalItem) -> Unit
) : ListAdapter<VitalsStore.VitalItem, VitalRecordAdapter.VH>(DIFF) {

    companion object {
        /**
         * Formats epoch milliseconds as month-day hour:minute with no year; the default locale is
         * read once and this one instance is shared by every adapter.
         */
        private val TIME_FORMAT = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        private val DIFF = object : DiffUtil.ItemCallback<VitalsStore.VitalItem>() {
            // Matching ids mean the same row, so an edited record is updated in place rather than
            // removed and inserted; VitalItem's equals then decides whether that row must be
            // rebound.
            override fun areItemsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem): Boolean = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vital_record, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx = holder.itemView.context

        // Only "bp" and "glucose" are recognised, and any other type shows "--" with a blue icon
        // tint.
        when (item.type) {
            "bp" -> {
                // Each missing reading becomes "--" on its own, so systolic 120 with a null
                // diastolic shows "120 / -- mmHg".
                val sys = item.systolic?.toString() ?: "--"
                val dia = item.diastolic?.toString() ?: "--"
                holder.value.text = "$sys / $dia mmHg"
                holder.iconContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.badge_red))
            }
            "glucose" -> {
                // Rounds to one decimal using the default locale, so 5.63 shows as "5.6 mmol/L".
                val v = item.glucose?.let { String.format("%.1f", it) } ?: "--"
                holder.value.text = "$v mmol/L"
                holder.iconContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.mine_icon_orange))
            }
            else -> {
                holder.value.text = "--"
                holder.iconContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.mine_icon_blue))
            }
        }

        holder.time.text = TIME_FORMAT.format(Date(item.createdAt))

        // Both branches set visibility because holders are recycled, and a row that had a note
        // must not keep it showing.
        if (item.note.isNotBlank()) {
            holder.note.visibility = View.VISIBLE
            holder.note.text = item.note
        } else {
            holder.note.visibility = View.GONE
        }

        // Hide divider on last item. onCurrentListChanged rebinds the rows that become or stop
        // being last.
        holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE

        // The listener is replaced on every bind so that a recycled holder deletes its current
        // item, not the one it showed before.
        holder.deleteBtn.setOnClickListener { onDelete(item) }
    }

    override fun onCurrentListChanged(previousList: List<VitalsStore.VitalItem>, currentList: List<VitalsStore.VitalItem>) {
        // Rebinds only the last two positions: the new last row hides its divider and the row
        // before it shows its divider again. With size 5 this rebinds positions 3 and 4, with size
        // 1 it rebinds position 0 only, and an empty list rebinds nothing.
        if (currentList.isNotEmpty()) notifyItemRangeChanged(maxOf(0, currentList.size - 2), minOf(currentList.size, 2))
    }

    /**
     * Looks up every row view once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconContainer: FrameLayout = itemView.findViewById(R.id.item_icon_container)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val value: TextView = itemView.findViewById(R.id.item_value)
        val time: TextView = itemView.findViewById(R.id.item_time)
        val note: TextView = itemView.findViewById(R.id.item_note)
        val deleteBtn: ImageView = itemView.findViewById(R.id.item_delete)
        val divider: View = itemView.findViewById(R.id.item_divider)
    }
}
