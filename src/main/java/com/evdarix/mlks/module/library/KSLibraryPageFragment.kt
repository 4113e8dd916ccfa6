/*
 * Shows a grid of magazine issues read from Realm, either library editions or paid purchases,
 * depending on the page type passed in the arguments. On first creation, filterByTitle builds two
 * sorted queries: allIssues holds every issue of the page and issues also applies the chosen
 * title. While the fragment is started, a change listener on allIssues rebuilds the title spinner
 * and the empty state, and choosing a spinner entry runs filterByTitle again. The grid's column
 * count follows the measured width on each global layout. The editions page adds multi-select
 * through a SelectionTracker and an action mode that deletes issue content, and the purchases page
 * may schedule a periodic catalog refresh.
 */
package com.evdarix.mlks.module.library

import android.arch.lifecycle.Lifecycle
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.view.ActionMode
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.evdarix.lib.mlkc.core.Status
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.RealmManager
import com.evdarix.mlks.R
import com.evdarix.mlks.actions.LibraryActions
import com.evdarix.mlks.core.BaseKioskActivity
import com.evdarix.mlks.core.events.AnalyticsEvent
import com.evdarix.mlks.core.ui.issue.IssueStatusView2 as KSIssueView
import com.evdarix.mlks.core.ui.selection.SelectableItem as KSSelectableItemView
import com.evdarix.mlks.core.util.SelectionTracker
import com.evdarix.mlks.module.web.CoreFragment
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.Flowable
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_library_page.*
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.floor

class KSLibraryPageFragment : CoreFragment(), ViewTreeObserver.OnGlobalLayoutListener, RealmChangeListener<RealmResults<KCIssue>> {

    /**
     * The page kinds; a kind's ordinal is stored in the fragment arguments under TYPE_KEY.
     */
    enum class Type {

        /**
         * Issues flagged as in the library.
         */
        MY_EDITIONS,

        /**
         * Issues with a right that are not free.
         */
        MY_PURCHASES;

        companion object {

            /**
             * Facilitate the conversion from ordinal to type.
             */
            fun fromOrdinal(ordinal: Int) : Type {
                // Maps a stored ordinal back to its constant; any other value, such as 2, throws
                // IllegalArgumentException.
                return when (ordinal) {
                    MY_EDITIONS.ordinal -> MY_EDITIONS
                    MY_PURCHASES.ordinal -> MY_PURCHASES
                    else -> throw  IllegalArgumentException("Error in fromOrdinal() in Type")
                }
            }
        }
    }

    /**
     * Read once on first use; the arguments must be set, as newInstance does, or the !! throws,
     * and a missing key falls back to MY_EDITIONS.
     */
    private val pageType: Type by lazy {
        Type.fromOrdinal(arguments!!.getInt(TYPE_KEY, Type.MY_EDITIONS.ordinal))
    }

    /**
     * Lazy, so it needs the fragment attached to a context on first use; updateTitleFilter refills
     * it.
     */
    private val spinnerAdapter: ArrayAdapter<String> by lazy {
        ArrayAdapter<String>(context!!,
                R.layout.view_spinner,
                R.id.view_spinner_text)
    }

    private val recyclerViewAdapter by lazy {
        // Built on first access over the current issues; the true flag tells
        // RealmRecyclerViewAdapter to auto-update when that collection changes, and filterByTitle
        // later swaps the data with updateData.
        object : RealmRecyclerViewAdapter<KCIssue, KSIssueView.IssueStatusHolder>(issues, true) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KSIssueView.IssueStatusHolder {
                val issueView = KSIssueView(mRootActivity!!)
                // Each cell gets a fixed height from the kiosk cover height, while the width
                // matches the grid column, so onGlobalLayout's span count decides the width.
                val heightToSet = mRootActivity!!.kioskConfig.getCoverHeight(context!!)
                issueView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightToSet)
                val holder: KSIssueView.IssueStatusHolder

                // A multi selected view should be asociated differently, to accomodate the already existing 
                // Issue Status view.
                if (pageType == Type.MY_EDITIONS) {
                    val selectableItem = KSSelectableItemView(mRootActivity!!, issueView, selectionTracker)
                    // A long press starts the multi-select action mode, keeping it in actionMode
                    // so onStop can finish it, and then toggles the pressed item.
                    selectableItem.setOnLongClickListener { view: View? ->
                        if (mRootActivity != null) {
                            actionMode = mRootActivity!!.startSupportActionMode(MultiSelectCallback())
                        }
                        (view as KSSelectableItemView<*>).updateSelected()
                        true
                    }
                    selectableItem.setOnClickListener { view: View? ->
                        val selectableView = view as KSSelectableItemView<*>
                        // While selection is active a tap toggles the item; otherwise it opens the
                        // issue shown in the wrapped view, if one is bound.
                        if (selectableView.isSelectable) {
                            selectableView.updateSelected()
                        } else {
                            val holderContent = selectableView.contentView as KSIssueView
                            val issue = holderContent.issue
                            if (issue != null) {
                                LibraryActions.openIssue(mRootActivity!!, issue, Status.getEmpty())
                            }
                        }
                    }

                    holder = KSIssueView.IssueStatusHolder(selectableItem)
                } else {
                    // The purchases page has no selection, so a tap always tries to open the bound
                    // issue.
                    issueView.setOnClickListener {
                        val issue = issueView.issue
                        if (issue != null) {
                           LibraryActions.openIssue(mRootActivity!!, issue, Status.getEmpty())
                        }
                    }
                    holder = KSIssueView.IssueStatusHolder(issueView)
                }
                return holder
            }

            override fun onBindViewHolder(holder: KSIssueView.IssueStatusHolder, position: Int) {
                if (pageType == Type.MY_EDITIONS) {
                    // The wrapper gets its adapter position, matching the positions that
                    // onActionItemClicked reads back from selectedPositions.
                    holder.holder.setItemPosition(position)
                }
                // Binding is skipped when the results are missing or not yet loaded, leaving the
                // view as it was.
                if (issues != null && issues!!.isLoaded) {
                    holder.issueView.issue = issues!![position]
                }
            }

            override fun onViewRecycled(holder: KSIssueView.IssueStatusHolder) {
                super.onViewRecycled(holder)
                // After the base recycle handling, the issue view's clear2 is called before the
                // holder is reused.
                holder.issueView.clear2()
            }
        }
    }

    /**
     * Created only for MY_EDITIONS in onViewCreated, so on the purchases page it stays null and
     * every use goes through ?.
     */
    private var selectionTracker: SelectionTracker? = null
    /**
     * Set in onCreateActionMode; the delete title carries the selected count and is refreshed by
     * the selection listener.
     */
    private var deleteItem: MenuItem? = null
    private var selectAllItem: MenuItem? = null

    /**
     * Kept so onStop can finish an open action mode; onDestroyActionMode resets it to null.
     */
    private var actionMode: ActionMode? = null

    /**
     * List of Issues to display in the RecyclerView.
     */
    private var issues: RealmResults<KCIssue>? = null

    /**
     * Issues of the page, not filtered by title. Used for updateTitleFilter().
     */
    private var allIssues: RealmResults<KCIssue>? = null

    /**
     * Starts at -1, which no real width matches, so the first layout pass always computes a span
     * count.
     */
    private var lastMeasuredWidth = -1

    /**
     * Saved in onDestroyView and reapplied in onGlobalLayout, so a recreated view scrolls back to
     * the same first item.
     */
    private var savedScrollPosition = 0

    /**
     * Null whenever the fragment is not attached, hence the null checks before each use.
     */
    private val mRootActivity: BaseKioskActivity?
        get() = activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: a saved state skips the options menu, the refresh and the
        // initial query.
        if (savedInstanceState == null) {
            if (pageType == Type.MY_EDITIONS) {
                setHasOptionsMenu(true)
            } else {
                // The periodic catalog refresh is only scheduled when two-page mode is on, and it
                // is unsubscribed when the fragment reaches DESTROY.
                if (mRootActivity?.getKioskConfig()?.isTwoPageModeEnabled == true) {
                    scheduleRawRightRefresh(FragmentEvent.DESTROY)
                }
            }
            filterByTitle(null)
        }
    }

    private fun scheduleRawRightRefresh(destroyEvent: FragmentEvent) {
        // Time of the last refresh from the default shared preferences, or 0 when none was ever
        // stored.
        val lastRefresh = PreferenceManager.getDefaultSharedPreferences(context).getLong("SP_LAST_RAW_RIGHT_REFRESH_TIME", 0)
        val interval = mRootActivity?.kioskConfig?.syncIntervalMillis
        interval?.let {
            // The first tick waits for the rest of the interval: with lastRefresh 1000, now 5000
            // and an interval of 10000, initialDelay is 6000 ms. An overdue refresh gives a
            // negative value, which becomes 0 so the first tick fires at once. A null interval
            // schedules nothing.
            val initialDelay = lastRefresh - Date().time + it
            // Ticks that arrive while a previous tick is still being handled are dropped instead
            // of queued.
            Flowable.interval(if (initialDelay <= 0) 0 else initialDelay, it, TimeUnit.MILLISECONDS).onBackpressureDrop()
                    .compose(bindUntilEvent(destroyEvent))
                    .subscribe {
                        // Each tick refreshes the catalog and stores the current time, so a later
                        // fragment continues the same schedule.
                        mRootActivity?.mlkc?.kioskCore?.refreshCatalog()
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putLong("SP_LAST_RAW_RIGHT_REFRESH_TIME", Date().time)
                                .apply()
                    }
        }
    }

    private fun filterByTitle(title: KCTitle?) {
        // Both the unfiltered and the title-filtered results come from this one query builder on
        // the Realm from RealmManager.
        val realm = RealmManager.getRealm()
        var realmQueryKCIssue = realm.where(KCIssue::class.java)
        if (pageType == Type.MY_EDITIONS) {
            // Releases whose status is neither NONE nor DOWNLOADABLE and that have a parent issue;
            // their parent issues are the ones the group below can match.
            val releases = realm
                    .where(KCIssueRelease::class.java)
                    .notEqualTo("rawStatus", KCIssueRelease.Status.NONE.toInt())
                    .notEqualTo("rawStatus", KCIssueRelease.Status.DOWNLOADABLE.toInt())
                    .isNotNull("parentIssue")
                    .findAll()
            // Only library issues that are not previews, restricted to the issues of these releases.
            realmQueryKCIssue = realmQueryKCIssue.equalTo("inLibrary", true)
                    .equalTo("isPreview", false)
                    .beginGroup()
            // The first release's parent issue gives the group a leading condition, so each loop
            // step below can begin with or(); the loop adds it again, which does not change the OR
            // result.
            if (!releases.isEmpty()) {
                realmQueryKCIssue = realmQueryKCIssue.equalTo("objectId", releases.first()!!.getParentIssue()!!.objectId)
            }
            for (issueRelease in releases!!) {
                // DOWNLOADING, PAUSED and QUEUED count as still downloading.
                val isDownloading = issueRelease.rawStatus != null && (issueRelease.rawStatus == KCIssueRelease.Status.DOWNLOADING.toInt() ||
                        issueRelease.rawStatus == KCIssueRelease.Status.PAUSED.toInt() ||
                        issueRelease.rawStatus == KCIssueRelease.Status.QUEUED.toInt())
                if (!isDownloading) {
                    realmQueryKCIssue = realmQueryKCIssue
                            .or()
                            .equalTo("objectId", issueRelease.getParentIssue()!!.objectId)
                } else {
                    // An issue that is still downloading only shows up when a right is held for it.
                    realmQueryKCIssue = realmQueryKCIssue
                            .or()
                            .beginGroup()
                            .equalTo("objectId", issueRelease.getParentIssue()!!.objectId)
                            .equalTo("hasRight", true)
                            .endGroup()
                }
            }
            // Closes the group opened above, so the library and preview conditions apply to every
            // alternative inside it.
            realmQueryKCIssue = realmQueryKCIssue.endGroup()
        } else {
            // The purchases page needs a held right on a non-free issue; its title list and empty
            // state come from these results.
            realmQueryKCIssue = realmQueryKCIssue.equalTo("hasRight", true)
                    .equalTo("isFree", false)
        }

        // While the page is started, its change listener moves to the new results.
        allIssues?.removeChangeListener(this)
        // Newest first by date; these results feed the title spinner and the empty state and are
        // never narrowed by title.
        allIssues = realmQueryKCIssue.findAll().sort("date", Sort.DESCENDING)
        // Outside the started state, onStart attaches the listener instead, keeping it attached
        // only between onStart and onStop.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            allIssues?.addChangeListener(this)
        }
        // The title condition is added after allIssues was read, so only issues is narrowed,
        // matched on the title's mid through the version and title links.
        if (title != null) {
            realmQueryKCIssue = realmQueryKCIssue.equalTo("parentVersion.parentTitle.mid", title.mid)
        }
        issues = realmQueryKCIssue.findAll().sort("date", Sort.DESCENDING)

        // Gives the adapter the new results; this may be the adapter's first creation.
        recyclerViewAdapter.updateData(issues)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragment_library_page_filter_button.adapter = spinnerAdapter

        // A single span to start; onGlobalLayout replaces it once the grid width is known.
        val layoutManager = GridLayoutManager(context, 1)

        // Registered here and removed in onDestroyView, so the listener never outlives this view.
        fragment_library_page_issues.viewTreeObserver.addOnGlobalLayoutListener(this)
        fragment_library_page_issues.layoutManager = layoutManager
        fragment_library_page_issues.adapter = recyclerViewAdapter

        if (pageType == Type.MY_EDITIONS) {
            // Only the editions page tracks selection; the listener updates the delete title with
            // the selected count while the fragment is added and the action-mode menu exists.
            selectionTracker = SelectionTracker(fragment_library_page_issues)
            selectionTracker!!.addListener(object : SelectionTracker.SelectionListener {
                override fun onSelectionChanged(multiSelector: SelectionTracker) {
                    if (isAdded && deleteItem != null) {
                        deleteItem!!.title = String.format(getString(R.string.ks_library_delete_button_delete_with_count),
                                multiSelector.selectedCount)
                    }
                }
            })
        }

        // Fills the spinner and the empty state from whatever allIssues holds when the view is
        // created.
        updateTitleFilter()
        updateEmptyState()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so spinner and empty-state updates only run while the fragment is
        // visible.
        allIssues?.addChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        allIssues?.removeChangeListener(this)
        // Finishing the action mode runs onDestroyActionMode, which deactivates and clears the
        // selection.
        actionMode?.finish()
    }

    /**
     * Responsible for keeping the amount of columns updated, according to the size of the view.
     */
    override fun onGlobalLayout() {
        // Recomputes only when the width changed. A width of 1000 with a cover width of 300 gives
        // floor(3.33) = 3 columns, and a width of 200 gives 0, which is raised to 1.
        if (null == fragment_library_page_issues || fragment_library_page_issues.measuredWidth != lastMeasuredWidth) {
            lastMeasuredWidth = fragment_library_page_issues.measuredWidth
            val columnCount = floor((lastMeasuredWidth * 1.0f / mRootActivity!!.kioskConfig.getCoverWidth(context!!)).toDouble()).toInt()
            val layoutManager = fragment_library_page_issues.layoutManager as? GridLayoutManager
            layoutManager?.spanCount = if (columnCount < 1) 1 else columnCount
            // Restores the position saved when the previous view was destroyed, or 0 on the first
            // view.
            layoutManager?.scrollToPosition(savedScrollPosition)
        }
    }

    override fun onDestroyView() {
        fragment_library_page_issues.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        if (fragment_library_page_issues.layoutManager != null) {
            // Remembers the first visible item before the view goes away, so onGlobalLayout can
            // return to it.
            savedScrollPosition = (fragment_library_page_issues.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
        }
        super.onDestroyView()
    }

    /**
     * Any change to allIssues rebuilds the title list and the empty state; the grid itself follows
     * issues through the adapter's auto-update.
     */
    override fun onChange(element: RealmResults<KCIssue>) {
        updateTitleFilter()
        updateEmptyState()
    }

    private fun updateTitleFilter() {
        // Entry 0 is the all-titles label, so displayedTitles runs one ahead of titles.
        val displayedTitles = arrayListOf(getString(R.string.fragment_library_page_filter_all_titles))
        val titles = RealmList<KCTitle?>()

        if (allIssues != null) {
            for (issue in allIssues!!) {
                val issueTitle = issue?.parentVersion?.parentTitle
                val title = issueTitle?.getName()
                // Each title is added once, and only when it exists and has a name, keeping both
                // lists in step.
                if (!titles.contains(issueTitle) && issueTitle != null && title != null) {
                    titles.add(issueTitle)
                    displayedTitles.add(title)
                }
            }
        }

        spinnerAdapter.clear()
        spinnerAdapter.addAll(displayedTitles)

        // Shown only when page curl is enabled and there are more than two entries, meaning at
        // least two distinct titles besides the all-titles entry.
        fragment_library_page_filter_button.visibility =
                if (mRootActivity?.kioskConfig?.isPageCurlEnabled == true && displayedTitles.size > 2) View.VISIBLE else View.GONE

        // Replaced on every rebuild so it reads the newest titles: position 0 gives null for all
        // titles, and position n selects titles[n - 1].
        fragment_library_page_filter_button.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // ignore
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val clickedTitle = if (position == 0) null else titles[position - 1]
                filterByTitle(clickedTitle)
            }
        }
    }

    private fun updateEmptyState() {
        // Uses allIssues, not the title-filtered issues, so the empty view shows only when the
        // whole page has nothing or is not yet loaded.
        if (allIssues == null || !allIssues!!.isLoaded || allIssues!!.isEmpty()) {
            fragment_library_page_issues.visibility = View.GONE
            fragment_library_page_empty.visibility = View.VISIBLE
        } else {
            fragment_library_page_issues.visibility = View.VISIBLE
            fragment_library_page_empty.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // A blank-titled item showing the delete icon, tinted with the kiosk surface color when
        // the activity is present.
        val item = menu.add("")
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        context?.let { context ->
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_delete_black)
            if (mRootActivity != null && drawable != null) {
                drawable.setColorFilter(mRootActivity!!.kioskConfig.surfaceColor, PorterDuff.Mode.SRC_IN)
            }
            item.icon = drawable
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (mRootActivity != null) {
            // Any options item starts the multi-select action mode and is reported as handled.
            mRootActivity!!.startSupportActionMode(MultiSelectCallback())
        }
        return true
    }

    /**
     * Action mode callback for selecting and deleting issues.
     */
    private inner class MultiSelectCallback : ActionMode.Callback {

        /**
         * Adds delete (id 0, count starting at 0), select all (id 1) and deselect all (id 2).
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            deleteItem = menu.add(Menu.NONE, 0, 0,
                    String.format(getString(R.string.ks_library_delete_button_delete_with_count), 0))

            selectAllItem = menu.add(Menu.NONE, 1, 0,
                    R.string.ks_library_delete_button_select_all)

            menu.add(Menu.NONE, 2, 0,
                    R.string.ks_library_delete_button_deselect_all)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Selection turns on as soon as the mode is prepared; returning false reports that the
            // menu was not changed.
            selectionTracker?.isActive = true
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            selectionTracker?.let {
                // Delete applies only when the results are loaded and the clicked item is the
                // delete entry.
                if (issues != null && issues!!.isLoaded && deleteItem != null && item.itemId == deleteItem!!.itemId) {
                    // A set of object ids, so a position selected twice yields one deletion;
                    // positions past the end of issues are skipped.
                    val selectedIssueIds = HashSet<String?>()
                    for (selectedPosition in it.selectedPositions) {
                        if (issues!!.size > selectedPosition) {
                            val selectedIssue = issues!![selectedPosition]
                            if (selectedIssue != null) {
                                selectedIssueIds.add(selectedIssue.objectId)
                            }
                        }
                    }
                    for (selectedIssueId in selectedIssueIds) {
                        // Each id is looked up again in Realm before its analytics event is posted
                        // and its content is removed.
                        mRootActivity?.let { activity ->
                            val issue = RealmManager.getRealm()
                                    .where(KCIssue::class.java)
                                    .equalTo("objectId", selectedIssueId)
                                    .findFirst()
                            // When the issue is no longer found the event is still posted, with an
                            // empty map, but no content is removed.
                            val data = HashMap<String, Any>(1)
                            if (issue != null) {
                                data["issue"] = issue
                            }
                            activity.eventBus.onNext(AnalyticsEvent(AnalyticsEvent.EventType.LIBRARY_DELETE_ISSUE, data))
                            if (issue != null) {
                                LibraryActions.removeIssueContent(activity.purchaseManager, issue)
                            }
                        }
                    }
                    it.clearSelection()
                    return false
                } else {
                    if (selectAllItem != null && item.getItemId() == selectAllItem!!.getItemId()) {
                        // Select all marks every item and returns without clearing.
                        it.selectAll()
                        return false
                    }
                }
                // Reached by deselect all (id 2) and any other unmatched item, which all clear the
                // selection.
                it.clearSelection()
            }

            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            selectionTracker?.let {
                // Leaving the mode turns selection off and empties it, and dropping actionMode
                // lets onStop skip finishing it.
                it.isActive = false
                it.clearSelection()
            }
            actionMode = null
        }
    }

    companion object {

        /**
         * Arguments key holding the page type's ordinal, read by pageType.
         */
        private val TYPE_KEY = "TYPE"

        /**
         * Stores the type's ordinal in the arguments, where pageType reads it on first use.
         */
        fun newInstance(type: Type): KSLibraryPageFragment {
            val instance = KSLibraryPageFragment()
            val args = Bundle()
            args.putInt(TYPE_KEY, type.ordinal)
            instance.arguments = args
            return instance
        }
    }
}
