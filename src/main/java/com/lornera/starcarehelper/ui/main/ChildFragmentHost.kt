package com.lornera.starcarehelper.ui.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * 通用「主从切换 child fragments」工具。
 *
 * 用法：
 *   childHost.show(tag = TAG_MASTER) { MasterFragment() }
 *   childHost.show(tag = TAG_SUB)    { SubFragment()   }
 *
 * 处理要点：
 * - 重建时：依赖 FragmentManager 内部的 tag → instance 映射恢复状态；
 *   当前可见页由 isHidden 标识。
 */
class ChildFragmentHost(
    private val parent: Fragment,
    private val containerId: Int
) {
    private val fm: FragmentManager get() = parent.childFragmentManager

    /**
     * 显示 [tag] 对应 Fragment，并把其它已添加的 child 隐藏。
     * 父 Fragment 的视图或容器不存在时不做任何操作。
     * @param factory 当 [tag] 对应实例不存在时调用，返回新建实例。
     */
    fun show(tag: String, factory: () -> Fragment) {
        // Returns before starting a transaction if the parent view or container is absent, so
        // nothing is committed. The container's own id is then used for add.
        val container = parent.view?.findViewById<View>(containerId) ?: return
        val tx = fm.beginTransaction()
        // Looked up before the hide loop so the target is excluded from it and is not hidden and
        // shown in one transaction.
        val existing = fm.findFragmentByTag(tag)
        // 隐藏其它 child
        fm.fragments.forEach { frag ->
            if (frag.isAdded && frag !== existing) tx.hide(frag)
        }
        if (existing == null) {
            tx.add(container.id, factory(), tag)
        } else {
            tx.show(existing)
        }
        // The transaction runs later, so a newly added fragment is found by tag only after it
        // executes.
        tx.commit()
    }

    /**
     * 仅在 [savedInstanceState] == null 时显示默认 [defaultTag]，
     * 重建时由 FragmentManager 自动恢复。
     */
    fun restore(savedInstanceState: Bundle?, defaultTag: String, factory: (String) -> Fragment) {
        // With saved state nothing is shown here; the FragmentManager restores children and their
        // hidden flags.
        if (savedInstanceState == null) {
            show(defaultTag) { factory(defaultTag) }
        }
    }
}
