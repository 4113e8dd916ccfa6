/*
 * Shows one press-review article and the magazine issue it belongs to, and lets the user open that
 * issue. The article is copied out of Realm by the mid found in saved state or the arguments. On
 * each resume, refreshState looks the issue up in the same Realm; if it is missing, it starts an
 * issue operation whose onSucceeded or onFailed callback, matched by issueMid, moves the integer
 * state on. Once the state is ready, bindIssue subscribes to the issue's status stream to drive
 * the action button and cover, and the button opens the issue. The Realm opened in onCreate stays
 * open until onDestroy.
 */
package com.evdarix.mlks.module.review.article

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.evdarix.lib.mlkc.core.Status
import com.evdarix.lib.mlkc.model.KCConsumable
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation
import com.evdarix.lib.mlkc.operations.IssueLoader
import com.evdarix.lib.mlkc.utilities.IssueOperations
import com.evdarix.lib.mlkc.utilities.RealmManager
import com.evdarix.lib.mlkc.utilities.consumable.Consumables
import com.evdarix.mlks.R
import com.evdarix.mlks.actions.IssueUiUtils
import com.evdarix.mlks.actions.LibraryActions
import com.evdarix.mlks.actions.ViewUtils
import com.evdarix.mlks.core.BaseKioskActivity
import com.evdarix.mlks.module.kiosk.title.status.IssueStateObservable
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView
import com.evdarix.mlks.module.review.views.ReviewCover
import com.evdarix.mlks.module.web.CoreFragment
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

class ReviewArticleFragment : CoreFragment(), IssueLoader.IssueListener, InstallIssueReleaseOperation.InstallListener {
    /**
     * updateVisibility maps these states to the three panels: ready shows the success panel, error
     * shows the error panel, none shows the loading panel, and loading hides all three.
     */
    private val STATE_ERROR = 1
    private val STATE_READY = 2
    private val STATE_LOADING = 3
    private val STATE_NONE = 0
    lateinit var descriptionContainer: FrameLayout
    private var tablet: Boolean = false
    private var state = STATE_NONE

    private var article: RealmPressReviewArticle? = null
    private var issue: KCIssue? = null

    private var errorView: View? = null
    private var successView: View? = null
    private var loadingView: View? = null

    lateinit var reviewCover: ReviewCover
    lateinit var titleCover: CoverTitleView

    lateinit var realm: Realm
    private val disposables = CompositeDisposable()
    var actionButton: TextView? = null
    lateinit var textViewAuthor: TextView
    lateinit var textViewDescription: TextView
    private var refreshButton: TextView? = null

    override fun onDestroy() {
        // Closing here ends access to the managed issue read by loadIssue; the article is an
        // unmanaged copy and is not affected.
        realm.close()
        activity?.purchaseManager?.removeListener(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        realm = RealmManager.getRealm()
        article = loadArticle(savedInstanceState)

        // Registered for the fragment's whole life and removed again in onDestroy, so callbacks
        // can arrive while no view exists; updateVisibility and bindIssue tolerate that.
        activity?.purchaseManager?.addListener(this)
    }

    /**
     * Refresh the issue state by re-querying the database, and trying to download the issue if required.
     */
    private fun refreshState() {
        loadIssue()

        // An article with an empty issueMid has nothing to look up, so it goes to the loading
        // state, which hides every panel.
        if (article != null && TextUtils.isEmpty(article!!.issueMid)) {
            state = STATE_LOADING
            updateVisibility()
        } else if (article != null && issue == null && activity != null) {
            // The issue is not in Realm yet, so the loading panel is shown while the purchase
            // manager fetches it; the outcome returns through onSucceeded or onFailed.
            state = STATE_NONE
            updateVisibility()
            if (activity?.purchaseManager != null) {
                IssueOperations.startIssueOperation((activity as BaseKioskActivity).purchaseManager, article!!.issueMid)
            }
        } else if (article != null && issue != null) {
            state = STATE_READY
            bindIssue()
            updateVisibility()
        } else {
            state = STATE_LOADING
            updateVisibility()
        }
    }

    override fun onStarted(issueMid: String) {}

    override fun onFailed(issueMid: String) {
        // Callbacks for every issue arrive here, so only the one matching this article's issueMid
        // changes the state.
        if (issueMid == article?.issueMid) {
            state = STATE_ERROR
            updateVisibility()
        }
    }

    override fun onSucceeded(issueMid: String) {
        if (issueMid == article?.issueMid) {
            // The issue is re-read from Realm; if it is still absent, the state stays as it was
            // and only the panels are refreshed.
            loadIssue()
            if (issue != null) {
                state = STATE_READY
                bindIssue()
            }
            updateVisibility()
        }
    }

    private fun loadIssue() {
        if (article != null) {
            // findFirst yields null when no issue has that mid, which refreshState treats as "not
            // downloaded yet".
            issue = realm.where(KCIssue::class.java).equalTo("mid", article?.issueMid).findFirst()
        }
    }

    private fun updateVisibility() {
        // The panels exist only after inflateDescription has run; before that, only the state
        // field changes and is applied later.
        if (errorView != null && successView != null) {
            if (state == STATE_READY) {
                ViewUtils.setViewVisibility(errorView, View.GONE)
                ViewUtils.setViewVisibility(successView, View.VISIBLE)
                ViewUtils.setViewVisibility(loadingView, View.GONE)
            } else if (state == STATE_ERROR) {
                ViewUtils.setViewVisibility(errorView, View.VISIBLE)
                ViewUtils.setViewVisibility(successView, View.GONE)
                ViewUtils.setViewVisibility(loadingView, View.GONE)
            } else if (state == STATE_LOADING) {
                ViewUtils.setViewVisibility(errorView, View.GONE)
                ViewUtils.setViewVisibility(successView, View.GONE)
                ViewUtils.setViewVisibility(loadingView, View.GONE)
            } else {
                ViewUtils.setViewVisibility(loadingView, View.VISIBLE)
                ViewUtils.setViewVisibility(errorView, View.GONE)
                ViewUtils.setViewVisibility(successView, View.GONE)
            }
        }
    }

    private fun loadArticle(savedInstanceState: Bundle?): RealmPressReviewArticle? {
        var article: RealmPressReviewArticle? = null
        val articleMid = getStringArgument(savedInstanceState, "articleMid", null)
        if (articleMid != null) {
            // Articles are matched on their "mid" field; an unknown mid leaves the result null,
            // and onCreateView then shows no view.
            article = realm
                    .where(RealmPressReviewArticle::class.java)
                    .equalTo("mid", articleMid).findFirst()
            article = if (article == null) {
                null
            } else {
                // copyFromRealm returns a detached copy, so the article's fields stay readable
                // regardless of the Realm instance.
                realm.copyFromRealm(article)
            }
        }
        return article
    }

    private fun getStringArgument(savedInstanceState: Bundle?, key: String,
                                  defaultValue: String?): String? {
        var value = defaultValue
        // A saved bundle holding the key wins outright, and arguments are then not read at all.
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            value = savedInstanceState.getString(key, value)
        } else if (arguments != null) {
            value = (arguments as Bundle).getString(key, value)
        }
        return value
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without an activity or a loaded article, the fragment returns no view at all, and none
        // of the view fields are set.
        if (activity == null || article == null) {
            return null
        }

        tablet = IssueUiUtils.isTablet(activity as BaseKioskActivity)

        val view = inflater.inflate(R.layout.review_article_fragment, container, false)

        this.reviewCover = view.findViewById<View>(R.id.reviewCover) as ReviewCover
        this.reviewCover.bind(this, article!!)
        this.reviewCover.setTitleAndDateTextSize(view.context.resources.getDimension(R.dimen.review_date_text_size_big),
                view.context.resources.getDimension(R.dimen.review_title_text_size_big))

        // font
        val typeFace: Typeface? = activity!!.kioskConfig.getTitleTypeface(activity!!)
        this.reviewCover.setFont(typeFace)

        this.descriptionContainer = view.findViewById<FrameLayout>(R.id.descriptionContainer)!!
        val orientation = resources.configuration.orientation
        // inflateDescription also points the panel and button fields at the views it creates, so
        // it has to run before bindIssue or updateVisibility can touch them.
        descriptionContainer.addView(inflateDescription(orientation, this.descriptionContainer))
        val progressBar = view.findViewById<ProgressBar>(R.id.issueProgressLoading)!!
        ViewUtils.tintIndeterminateDrawable(progressBar, ContextCompat.getColor(activity!!, R.color.theme_primary))

        return view
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs only on first creation, so a recreated fragment does not open the issue a second
        // time.
        if (savedInstanceState == null) {
            val args = arguments
            val requestArticle = args?.getBoolean("requestArticle", false)
            // The flag comes from newInstance(article, true); the Boolean is nullable because the
            // arguments bundle may be absent.
            if (requestArticle != null && requestArticle) {
                // The issue is otherwise read only from onResume on, after this.
                loadIssue()
                openIssue()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only tablets use a separate landscape layout, so only they rebuild the description panel
        // here. The new panel needs its listeners, status subscription and visibility applied
        // again.
        if (tablet) {
            this.descriptionContainer.removeAllViews()
            val orientation = newConfig?.orientation
            this.descriptionContainer.addView(inflateDescription(orientation, this.descriptionContainer))
            this.descriptionContainer.requestLayout()
            this.descriptionContainer.invalidate()
            bindIssue()
            updateVisibility()
        }
    }

    private fun bindIssue() {
        // Old subscriptions and listeners are dropped first, so the refresh button works even when
        // the early return below is taken.
        clearClickListeners()
        refreshButton?.setOnClickListener { refreshState() }
        if (activity == null || issue == null || state != STATE_READY) {
            return
        }

        this.titleCover.bind(activity!!, issue!!)
        if (activity != null) {
            // Status codes map as follows: 0 offers a purchase with status.label, 1 and 3 offer a
            // download, 2 shows download progress on the cover, 4 shows installing and 5 shows
            // read. Any other code leaves the button as it is, and errors are ignored by the empty
            // handler.
            disposables.add(IssueStateObservable.observeState(activity!!, activity!!.kioskConfig, issue!!.objectId)
                    .subscribe({ status ->
                        when (status.status) {
                            0 -> {
                                this.actionButton!!.setText(getString(R.string.ks_core_issue_status_purchasable, status.label))
                                this.titleCover.setState(0)
                            }
                            1 -> {
                                this.actionButton!!.setText(R.string.ks_core_issue_status_downloadable)
                                this.titleCover.setState(0)
                            }
                            2 -> {
                                this.actionButton!!.setText(R.string.ks_core_issue_status_downloading)
                                this.titleCover.updateState(1, status.progress)
                            }
                            3 -> {
                                this.actionButton!!.setText(R.string.ks_core_issue_status_downloadable)
                                this.titleCover.setState(2)
                            }
                            4 -> {
                                this.actionButton!!.setText(R.string.ks_core_issue_status_installing)
                                this.titleCover.setState(3)
                            }
                            5 -> {
                                this.actionButton!!.setText(R.string.ks_core_issue_status_read)
                                this.titleCover.setState(5)
                            }
                        }
                    }, { }))
        }
        this.actionButton!!.setOnClickListener { openIssue() }
    }

    private fun inflateDescription(orientation: Int?,
                                   container: ViewGroup?): View {
        val view: View

        // A null orientation, or any device that is not a tablet, falls back to the ordinary
        // layout.
        view = if (orientation == Configuration.ORIENTATION_LANDSCAPE && tablet) {
            LayoutInflater.from(activity)
                    .inflate(R.layout.review_article_view_description_tablet_landscape, container, false)
        } else {
            LayoutInflater.from(activity)
                    .inflate(R.layout.review_article_view_description, container, false)
        }
        errorView = view.findViewById(R.id.issueError)
        successView = view.findViewById(R.id.issueSuccess)
        loadingView = view.findViewById(R.id.issueLoading)

        titleCover = view.findViewById<View>(R.id.coverTitleView) as CoverTitleView
        actionButton = view.findViewById<View>(R.id.buttonMainAction) as TextView?
        textViewDescription = view.findViewById<View>(R.id.textViewDescription) as TextView
        textViewAuthor = view.findViewById<View>(R.id.textViewAuthor) as TextView
        refreshButton = view.findViewById<View>(R.id.buttonRefresh) as TextView?
        refreshButton!!.setOnClickListener { refreshState() }

        // article is non-null here, because onCreateView returns early without it. An empty author
        // leaves the text from the layout in place.
        textViewDescription.text = article!!.content
        if (!TextUtils.isEmpty(article!!.author)) {
            textViewAuthor.text = article!!.author
        }

        // Applied after the fields point at the new views, so a freshly inflated panel shows the
        // current state.
        updateVisibility()

        return view
    }

    private fun openIssue() {
        if (activity != null && issue != null) {
            // A reader with no signed-in member, looking at an issue whose raw status is NONE,
            // gets the account page instead of the issue.
            if (KCMember.getMainAuthenticatedMember() == null && issue!!.rawStatus == KCIssue.Status.NONE.toInt()) {
                IssueUiUtils.showAccountPage(activity as BaseKioskActivity, false)
                return
            }

            if (IssueUiUtils.isConsumableUsable(activity!!.kioskConfig, issue!!)) {
                // The first entry of the unexpired, unused consumables is offered in a popup
                // instead of opening the issue directly.
                val consumable = Consumables.getUnexpiredUnusedConsumables()[0] as KCConsumable
                IssueUiUtils.showConsumableUsePopup(activity!!, issue!!, consumable)
            } else {
                // If there is no article or no page, -1 is passed as the page, for example
                // Status(5, mid, -1, title).
                val page = article?.page ?: -1

                // Code 5 marks requests made from this fragment; onInstallCompleted looks for that
                // code to open the issue once installed.
                LibraryActions.openIssue(activity!!, issue!!, Status(5, article?.articleMid, page, article?.title))
            }

        }
    }

    private fun clearClickListeners() {
        // clear disposes current subscriptions but keeps the composite usable, so bindIssue can
        // add new ones later.
        this.disposables.clear()
        actionButton?.setOnClickListener(null)
        refreshButton?.setOnClickListener(null)
    }

    override fun onDestroyView() {
        clearClickListeners()
        super.onDestroyView()
    }

    override fun onInstallStarted(operation: InstallIssueReleaseOperation, issue: KCIssue?, release: KCIssueRelease?, requestContext: Status) {}

    override fun onInstallFailed(operation: InstallIssueReleaseOperation, issue: KCIssue?, release: KCIssueRelease?, requestContext: Status) {}
    override fun onInstallCompleted(operation: InstallIssueReleaseOperation, issue: KCIssue?, release: KCIssueRelease?, requestContext: Status) {
        // Only installs that carry this fragment's request code 5 are opened, and only while the
        // fragment is still attached to an activity.
        if (issue != null && requestContext.code == 5) {
            if (isAdded) {
                LibraryActions.openIssue(activity as BaseKioskActivity, issue, requestContext)
            }
        }
    }

    /**
     * Only the article's mid and the open flag go into the arguments; onCreate loads the article
     * again from Realm. The one-argument form passes false.
     */
    companion object factory {
        fun newInstance(article: RealmPressReviewArticle): ReviewArticleFragment {
            return newInstance(article, false)
        }

        fun newInstance(article: RealmPressReviewArticle,
                        openIssue: Boolean): ReviewArticleFragment {
            val fragment = ReviewArticleFragment()
            val args = Bundle()
            args.putString("articleMid", article.mid)
            args.putBoolean("requestArticle", openIssue)
            fragment.arguments = args
            return fragment
        }
    }

}
