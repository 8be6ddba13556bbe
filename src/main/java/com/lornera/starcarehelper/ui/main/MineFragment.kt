package com.lornera.starcarehelper.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.main.care.CareArticle
import com.lornera.starcarehelper.ui.main.care.CareArticleActivity
import com.lornera.starcarehelper.ui.widget.SegmentedControl
import com.lornera.starcarehelper.ui.widget.TabPageBackground
import com.lornera.starcarehelper.ui.widget.TabPromoCard
import com.lornera.starcarehelper.util.LessonStore

/**
 * 底部「我的」：今日小贴士、照护课程，以及「周视图 / 居家安全」两个子页（各自内嵌工具）。
 */
class MineFragment : Fragment() {

    private val childHost by lazy { ChildFragmentHost(this, R.id.mine_child_container) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = inflater.inflate(R.layout.fragment_mine, container, false)
        TabPromoCard.attach(
            content.findViewById(R.id.tab_shell_content),
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle,
        )
        return TabPageBackground.wrap(content, R.drawable.bg_tab_mine)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindArticle(view)
        bindLessons(view.findViewById(R.id.mine_lesson_list))

        // First creation shows the week view; after recreation the child fragment manager has
        // already restored both children with their hidden flags.
        childHost.restore(savedInstanceState, TAG_WEEK, ::childFor)
        val envShown = childFragmentManager.findFragmentByTag(TAG_ENV)?.isHidden == false
        val segment = view.findViewById<SegmentedControl>(R.id.mine_segment)
        // The callback is set after setSegments so the initial select does not show a child.
        segment.setSegments(listOf(getString(R.string.tab_week), getString(R.string.tab_env_check)), if (envShown) 1 else 0)
        segment.onSelectionChanged = { i ->
            val tag = if (i == 1) TAG_ENV else TAG_WEEK
            childHost.show(tag) { childFor(tag) }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Tabs switch by hide/show, which skips onResume, so the shown page and the tools on it
        // are told through their own onHiddenChanged.
        if (!hidden) showAgain(childFragmentManager)
    }

    private fun showAgain(fm: FragmentManager) {
        fm.fragments.filter { !it.isHidden && it.view != null }.forEach {
            it.onHiddenChanged(false)
            showAgain(it.childFragmentManager)
        }
    }

    private fun childFor(tag: String): Fragment = if (tag == TAG_ENV) EnvCheckFragment() else WeekFragment()

    private fun bindArticle(view: View) {
        val article = CareArticle.today()
        val card = view.findViewById<View>(R.id.mine_article_card)
        card.findViewById<TextView>(R.id.tv_title).text = article.title
        card.findViewById<TextView>(R.id.tv_subtitle).text = article.desc
        card.setOnClickListener { openArticle(article.title, article.content) }
    }

    private fun bindLessons(list: LinearLayout) {
        list.removeAllViews()
        val pad = (14 * resources.displayMetrics.density).toInt()
        LessonStore.get().forEach { lesson ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(pad, pad, pad, pad)
            }
            row.addView(TextView(requireContext()).apply {
                text = lesson.title
                textSize = 15f
                paint.isFakeBoldText = true
                setTextColor(requireContext().getColor(R.color.text_primary))
            })
            row.addView(TextView(requireContext()).apply {
                text = lesson.summary
                textSize = 13f
                setTextColor(requireContext().getColor(R.color.text_secondary))
            })
            row.addView(TextView(requireContext()).apply {
                text = getString(R.string.mine_lesson_read_fmt, lesson.readTime)
                textSize = 12f
                setTextColor(requireContext().getColor(R.color.primary))
            })
            // The lesson body is its non-empty text blocks, one paragraph each.
            val body = lesson.blocks.map { it.text }.filter { it.isNotBlank() }.joinToString("\n\n")
            row.setOnClickListener { openArticle(lesson.title, body) }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.bottomMargin = pad / 2
            list.addView(row, lp)
        }
    }

    private fun openArticle(title: String, content: String) {
        val intent = Intent(requireContext(), CareArticleActivity::class.java)
        intent.putExtra(CareArticleActivity.EXTRA_TITLE, title)
        intent.putExtra(CareArticleActivity.EXTRA_CONTENT, content)
        startActivity(intent)
    }

    companion object {
        private const val TAG_WEEK = "mine_week"
        private const val TAG_ENV = "mine_env_check"
    }
}
