/*
 * Hosts five bottom-navigation tabs, each a fragment kept under its own tag and switched by hiding
 * the others and then showing or adding the chosen one. Tab clicks and both navigate methods go
 * through switchTab, which records currentTabId and marks the matching nav view as selected.
 * currentTabId survives recreation through the saved instance state, while the fragment manager
 * restores the fragments themselves. On each resume the profile guide dialog may appear, at most
 * once per activity instance and not after the store marks it dismissed.
 */
package com.lornera.starcarehelper.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.profile.ProfileGuideDialog
import com.lornera.starcarehelper.ui.profile.ProfileSetupActivity
import com.lornera.starcarehelper.ui.widget.BottomNavTabView
import com.lornera.starcarehelper.ui.widget.TabBarUi
import com.lornera.starcarehelper.util.ProfileStore
import com.lornera.starcarehelper.util.SeedStore

class MainActivity : AppCompatActivity() {

    /**
     * Keeps the guide from showing twice in this instance, since onResume runs again after every
     * pause.
     */
    private var profileGuideShown = false
    private var currentTabId = R.id.tab_overview

    /**
     * id is both the view id of the BottomNavTabView and the key that tagFor and createFragment
     * look up.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        @DrawableRes val iconRes: Int,
        @StringRes val labelRes: Int,
        val factory: () -> Fragment,
    )

    private val tabs = listOf(
        Tab(R.id.tab_overview, "tag_overview", R.drawable.ic_tab_home, R.string.tab_overview) { OverviewFragment() },
        Tab(R.id.tab_medication, "tag_medication", R.drawable.ic_tab_medication, R.string.tab_medication_short) { MedicationFragment() },
        Tab(R.id.tab_tools, "tag_tools", R.drawable.ic_tab_guidelines, R.string.tab_handbook) { HandbookFragment() },
        Tab(R.id.tab_profile, "tag_profile", R.drawable.ic_tab_records, R.string.tab_archive) { RecordsFragment() },
        Tab(R.id.tab_mine, "tag_mine", R.drawable.ic_tab_mine, R.string.tab_mine) { MineFragment() },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TabBarUi.applyMainWindow(this)
        setContentView(R.layout.activity_main)

        SeedStore.seedAllIfNeeded(applicationContext)
        SeedStore.refreshLessonsIfAssetUpdated(applicationContext)

        tabs.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).apply {
                bind(tab.iconRes, getString(tab.labelRes))
                setOnClickListener { switchTab(tab.id) }
            }
        }

        // On recreation the fragment manager has already brought back the tab fragments with their
        // hidden state, so only the selection is reapplied here.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_overview)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_overview)
            updateNavSelection(currentTabId)
        }
    }

    override fun onResume() {
        super.onResume()
        maybeShowProfileGuide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun maybeShowProfileGuide() {
        if (profileGuideShown ||
            ProfileStore.isGuideDismissed() ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            return
        }

        profileGuideShown = true
        // Marked before the dialog opens, so it will not come back in later sessions whatever the
        // user does in it.
        ProfileStore.markGuideDismissed()
        ProfileGuideDialog.show(
            this,
            {},
            {
                startActivity(Intent(this, ProfileSetupActivity::class.java))
            },
        )
    }

    private fun switchTab(tabId: Int) {
        val tag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(tag)
        // Tapping the tab that is already shown only refreshes the selection and commits no
        // transaction.
        if (existing?.isVisible == true && currentTabId == tabId) {
            updateNavSelection(tabId)
            return
        }

        supportFragmentManager.beginTransaction().apply {
            // For example, the first move from overview to medication hides the overview fragment
            // and adds a new MedicationFragment under tag_medication. Later returns only show it
            // again, so its state is kept.
            ALL_TAGS.forEach { childTag ->
                supportFragmentManager.findFragmentByTag(childTag)?.let { child ->
                    if (child !== existing) hide(child)
                }
            }
            if (existing == null) {
                add(R.id.fragment_container, createFragment(tabId), tag)
            } else {
                show(existing)
            }
        }.commit()

        currentTabId = tabId
        updateNavSelection(tabId)
    }

    fun navigateToMedication() {
        switchTab(R.id.tab_medication)
    }

    fun navigateToHandbook() {
        switchTab(R.id.tab_tools)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        tabs.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).setSelected(tab.id == selectedTabId)
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        return tabs.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? {
        return tabs.firstOrNull { it.id == tabId }?.tag
    }

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        /**
         * Must hold the same tags as tabs; a tab fragment whose tag is missing here would never be
         * hidden and would stay visible beside the chosen tab.
         */
        private val ALL_TAGS = listOf(
            "tag_overview",
            "tag_medication",
            "tag_tools",
            "tag_profile",
            "tag_mine",
        )
    }
}
