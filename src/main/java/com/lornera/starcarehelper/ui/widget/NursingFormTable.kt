/*
 * Builds a card-style vertical table of label/status rows from a single row layout. A caller
 * creates the container with createTable, then calls addRow for each entry. addRow decides whether
 * to place a divider from the container's current child count, so rows must be added in display
 * order into one container. The two addRow overloads differ only in whether the label is a string
 * resource or text.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/**
 * 护理服务记录单表格辅助类
 *
 * - 卡片背景表格容器 + 分隔线 + 左标签 / 右状态两列布局
 * - 状态文字可按需强调（primary 色）
 * - 可选 onClick：为 null 时不可交互；非空时整行可点击
 *
 * 两个 addRow 通过 labelRes / label 重载分发。
 *
 * 基于同一个 [R.layout.item_nursing_form_row] 视图，样式在此一处集中。
 */
object NursingFormTable {

    /** 创建表格容器（卡片背景，垂直 LinearLayout） */
    fun createTable(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_card)
        // Vertical padding of 4dp is converted to whole pixels; for example, density 3 gives 12
        // px.
        val pad = (4 * context.resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /** 添加 1px 分隔线（左侧缩进 16dp，右侧延伸到底） */
    fun addDivider(context: Context, table: LinearLayout) {
        val density = context.resources.displayMetrics.density
        val indent = (16 * density).toInt()
        // The height is one physical pixel, not 1dp, and only the start side is indented by 16dp.
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1
        ).apply {
            marginStart = indent
        }
        table.addView(View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
            layoutParams = lp
        })
    }

    /**
     * 添加一行「左标签 / 右状态」。
     *
     * @param labelRes 左侧标签 string res
     * @param status 右侧状态文字
     * @param emphasizeStatus true 时状态文字用 primary 色
     * @param onClick 整行点击回调，为 null 时该行不可点击
     */
    fun addRow(
        context: Context,
        table: LinearLayout,
        labelRes: Int,
        status: CharSequence,
        emphasizeStatus: Boolean = false,
        onClick: (() -> Unit)? = null
    ): View {
        // The row is inflated with the table as parent but not attached. Its layout params are
        // built for the table, while the divider can still be inserted before it.
        val row = LayoutInflater.from(context)
            .inflate(
                R.layout.item_nursing_form_row,
                table,
                false
            )
        row.findViewById<TextView>(R.id.nursing_row_label).setText(labelRes)
        row.findViewById<TextView>(R.id.nursing_row_status).apply {
            setText(status)
            setTextColor(
                if (emphasizeStatus) ContextCompat.getColor(context, R.color.primary)
                else ContextCompat.getColor(context, R.color.text_secondary)
            )
        }
        // 有 onClick 时整行可点击；无 onClick 时禁用点击并清除背景
        if (onClick != null) {
            // Setting a listener also makes the row clickable.
            row.setOnClickListener { onClick() }
        } else {
            row.isClickable = false
            // This clears whatever background drawable the inflated layout set on the row.
            row.background = null
        }
        // 行间分隔线（首行前不加）
        if (table.childCount > 0) {
            // Any existing child counts, including views the caller added to the table directly.
            // The first row after such a view also gets a divider.
            addDivider(context, table)
        }
        table.addView(row)
        // The row is returned so the caller can adjust it after it is in the table.
        return row
    }

    /** 同上，但标签为字符串 */
    fun addRow(
        context: Context,
        table: LinearLayout,
        label: CharSequence,
        status: CharSequence,
        emphasizeStatus: Boolean = false,
        onClick: (() -> Unit)? = null
    ): View {
        // Same steps as the resource-label overload; a change to one should be made to both.
        val row = LayoutInflater.from(context)
            .inflate(
                R.layout.item_nursing_form_row,
                table,
                false
            )
        // setText with a CharSequence keeps any spans in the label.
        row.findViewById<TextView>(R.id.nursing_row_label).setText(label)
        row.findViewById<TextView>(R.id.nursing_row_status).apply {
            setText(status)
            setTextColor(
                if (emphasizeStatus) ContextCompat.getColor(context, R.color.primary)
                else ContextCompat.getColor(context, R.color.text_secondary)
            )
        }
        // 有 onClick 时整行可点击；无 onClick 时禁用点击并清除背景
        if (onClick != null) {
            row.setOnClickListener { onClick() }
        } else {
            row.isClickable = false
            row.background = null
        }
        // 行间分隔线（首行前不加）
        if (table.childCount > 0) {
            addDivider(context, table)
        }
        table.addView(row)
        return row
    }
}
