/*
 * Runs as a background task that reads a sections JSON from sourceUrl, then reads each section's
 * articles JSON from its href, and writes both into Realm inside one transaction. After the
 * upserts, DiffUtil compares all stored rows with the retrieved ones, and only its removal
 * callbacks act, deleting stale rows before the commit. Listener notifications go to the Android
 * main thread through a one-item RxJava Single. The realm field is opened in execute and closed in
 * onFinished. parseSections must run before the transaction, and storeSections before
 * storeArticles.
 */
package com.evdarix.lib.mlkc.operations

import android.text.TextUtils
import com.google.gson.Gson
import com.evdarix.foundation.log.AppLog
import com.evdarix.lib.mlkc.core.KioskCore
import com.evdarix.lib.mlkc.core.KioskListener
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection
import com.evdarix.lib.mlkc.model.pressreview.diffutils.RealmPressReviewArticleDiffUtil
import com.evdarix.lib.mlkc.model.pressreview.diffutils.RealmPressReviewSectionDiffUtil
import com.evdarix.lib.mlkc.pressreview.PressReviewRetrieveArticlesDto
import com.evdarix.lib.mlkc.pressreview.PressReviewRetrieveSectionsDto
import com.evdarix.lib.mlkc.task.Task
import com.evdarix.lib.mlkc.utilities.UrlUtils
import com.evdarix.lib.mlkc.utilities.RealmManager
import com.evdarix.lib.mlkc.utilities.data.DateUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import java.util.Calendar

/**
 * @see KioskCore
 */
open class PressReviewPresenter constructor(KCCtx: KioskCore) : Task<PressReviewPresenter, PressReviewPresenter.Completed>(KCCtx, Task.ExecutionThread.BACKGROUND) {
    
    // Logging tag string.
    private val TAG = PressReviewPresenter::class.java.simpleName

    // The source URL to fetch to obtain the sections.
    var sourceUrl = ""

    /**
     * A single Gson instance parses both the sections DTO and every articles DTO.
     */
    private val gson = Gson()
    /**
     * Assigned only after the URL and section checks pass, so onFinished must test isInitialized
     * before closing it.
     */
    private lateinit var realm: Realm
    /**
     * Set by parseSections and read right after it, because a failed read and a parsed empty list
     * both come back as an empty list.
     */
    private var sectionsUnavailable = false


    override fun execute() {
        ///////////////////////////////
        //Before the presenter logic, warn listeners that a process has started.

        io.reactivex.Single
        .just(Any())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(io.reactivex.functions.Consumer<Any> { notifyStart() }, io.reactivex.functions.Consumer<Throwable> { AppLog.error(TAG, "Unable to notify listener for start") })

        ////////////////////////////
        //Then, launch the presenter's logic.


        if (TextUtils.isEmpty(sourceUrl)){
            // An empty sourceUrl ends the task before any network read or Realm access, leaving
            // realm uninitialized.
            fail(Task.TaskError(0,"Source Url is unset."))
            return
        }

        // A failed fetch or unparsable JSON ends the task with an error before anything is stored.
        val sections = parseSections(sourceUrl)
        // Only this flag decides failure: a payload that parses with zero sections still goes on
        // to the store and diff steps below.
        if (sectionsUnavailable) {
            fail(Task.TaskError(0,"Unable to retrieve sections."))
            return
        }
        realm = RealmManager.getRealm()
        // Every store and deletion below runs between this call and realm.commitTransaction().
        realm.beginTransaction()
        // Sections must be stored first, because storeArticles looks up each section by mid and
        // stores nothing for a section it cannot find.
        val retrievedSections = storeSections(sections)


        // Articles from every section are pooled into one list; a section whose article read or
        // parse fails adds nothing, so its stored articles are absent from this list when
        // saveArticles diffs.
        val retrievedArticles = RealmList<RealmPressReviewArticle>().let { retrievedArticles ->

            sections.forEach { s ->
                retrievedArticles.addAll(storeArticles(s.mid, parseArticles(s.href)))
            }

            retrievedArticles
        }

        // The diffs run after all upserts, so new and updated rows already exist and only the
        // removals they report change the db.
        saveSections(retrievedSections)

        saveArticles(retrievedArticles)

        realm.commitTransaction()

        deliverResult(Completed())
    }

    /**
     * Diffs every stored section, as the old list, against the retrieved ones, as the new list;
     * SectionListUpdateCallback turns removed ranges into deletions and ignores other updates.
     */
    private fun saveSections(list: List<RealmPressReviewSection>){

        val allSections = realm.where(RealmPressReviewSection::class.java).findAll()
        android.support.v7.util.DiffUtil.calculateDiff(RealmPressReviewSectionDiffUtil(allSections, list))
                .dispatchUpdatesTo(SectionListUpdateCallback(allSections))

    }

    private fun saveArticles(list: List<RealmPressReviewArticle>){

        val allArticles = realm.where(RealmPressReviewArticle::class.java).findAll()
        android.support.v7.util.DiffUtil.calculateDiff(RealmPressReviewArticleDiffUtil(allArticles, list))
                .dispatchUpdatesTo(ArticleListUpdateCallback(allArticles))
    }

    //Get the sections from the JSON at the source URL, or an empty list.
    private fun parseSections(source: String): List<PressReviewRetrieveSectionsDto.SectionDto> {
        // Cleared on every call so that an earlier failure does not carry over when this presenter
        // instance runs again.
        sectionsUnavailable = false
        val content = UrlUtils.readUrlContent(source)

        return if (content != null) {
            try{
                // Any exception thrown while parsing, such as for malformed JSON, is caught and
                // handled like an unreadable URL.
                gson.fromJson(content, PressReviewRetrieveSectionsDto::class.java).sections
            }catch (e: Exception){
                sectionsUnavailable = true
                emptyList()
            }
        } else {
            sectionsUnavailable = true
            emptyList()
        }
    }
    
    //Get the articles from the JSON at the source URL, or an empty list.
    private fun parseArticles(source: String): List<PressReviewRetrieveArticlesDto.ArticleDto> {
        // There is no failure flag here, so an unreadable or malformed articles payload is treated
        // as an empty article list.
        val content = UrlUtils.readUrlContent(source)

        return if (content != null) {
            try{
                gson.fromJson(content, PressReviewRetrieveArticlesDto::class.java).articles
            }catch (e: Exception){
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    //Create or update the sections in the db, numbered in the order they were retrieved.
    private fun storeSections(list: List<PressReviewRetrieveSectionsDto.SectionDto>): List<RealmPressReviewSection> {

        // Holds the managed sections in retrieval order; it is both written back with
        // insertOrUpdate and returned as the new list for the diff.
        val realmSectionsToKeep = RealmList<RealmPressReviewSection>()

        // Incremented before it is assigned, so positions start at 1: three retrieved sections get
        // 1, 2 and 3.
        var position = 0
        list.forEach { retrieved ->
            position++
            val section = realm.where(RealmPressReviewSection::class.java)
                              .equalTo("mid", retrieved.mid)
                              .findFirst() as RealmPressReviewSection? ?: realm.createObject(RealmPressReviewSection::class.java, retrieved.mid)
            section?.apply{
                realmSectionsToKeep.add(this)

                name = retrieved.name
                active = retrieved.isActive
                href = retrieved.href
                this.position = position
            }
        }

        //Save the sections that still need to exist
        realm.insertOrUpdate(realmSectionsToKeep)
        
        return realmSectionsToKeep
    }

    private fun storeArticles(sectionMid: String, parsedArray: List<PressReviewRetrieveArticlesDto.ArticleDto>): RealmList<RealmPressReviewArticle> {
        // If the section with this mid is not in the db, no article is touched and an empty list
        // is returned after logging.
        val realmSection = realm.where(RealmPressReviewSection::class.java)
                               .equalTo("mid", sectionMid)
                               .findFirst() as RealmPressReviewSection?

        val realmArticlesToKeep = RealmList<RealmPressReviewArticle>()

        return realmSection?.let {
            parsedArray.forEach { retrieved ->
                val realmArticle = realm.where(RealmPressReviewArticle::class.java)
                                           .equalTo("mid", retrieved.mid)
                                           .findFirst() as RealmPressReviewArticle? ?: realm.createObject(RealmPressReviewArticle::class.java, retrieved.mid)

                realmArticle?.apply article@{
                    realmArticlesToKeep.add(this)

                    title = retrieved.title ?: ""
                    content = retrieved.content ?: ""
                    author = retrieved.author ?: ""
                    backgroundImage = retrieved.backgroundImage ?: ""
                    logoImage = retrieved.logoImage ?: ""
                    hideBefore = DateUtils.parse(retrieved.hideBefore)
                    hideAfter = DateUtils.parse(retrieved.hideAfter)
                    active = retrieved.active ?: false
                    section = realmSection

                    // Maps the target type "article" to 1 and "page" to 2, and any other value to
                    // 0; when there is no target at all, every target field is reset so values
                    // from an earlier fetch do not remain.
                    retrieved.target?.apply{
                        when(type){
                            "article" -> this@article.type = 1
                            "page" -> this@article.type = 2
                            else -> this@article.type = 0
                        }

                        this@article.issueMid = this.issueMid ?: ""
                        this@article.articleMid = this.articleMid ?: ""
                        this@article.page = this.page ?: 0
                    } ?: run {
                        type = 0
                        issueMid = ""
                        articleMid = ""
                        page = 0
                    }

                    // A null date leaves the stored date unchanged. Month is one-based in the DTO,
                    // so month 3 becomes Calendar month 2 (March), and the time of day comes from
                    // the current clock because only year, month and day are set.
                    retrieved.date?.apply {
                        //Calendar months are zero-based
                        this@article.date = Calendar.getInstance().let {
                            it.set(year, month - 1, day)
                            it.time
                        }
                    }
                }
            }

            realm.insertOrUpdate(realmArticlesToKeep)

            realmArticlesToKeep

        } ?: realmArticlesToKeep.apply { AppLog.error(TAG,"Attempt to save articles in db with a null section. Aborting...") }
    }

    /**
     * Posts the listener callbacks to the main thread, then closes realm only if execute got far
     * enough to open it.
     */
    override fun onFinished() {

        io.reactivex.Single
        .just(Any())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(io.reactivex.functions.Consumer<Any> { finish() }, io.reactivex.functions.Consumer<Throwable> { AppLog.error(TAG, "Unable to notify listeners from main thread") })

        if (::realm.isInitialized) realm.close()

    }

    ///////////////////////////
    //Notification sequence for the Task creator.

    private fun notifyStart(){
        // Only listeners that implement PressReviewListener receive onStart; other KioskListener
        // types are skipped.
        app.getListeners().forEach { l ->
            when(l){
                is PressReviewListener -> l.onStart() }
        }
    }
    
    /**
     * When the inherited error is set, listeners get onUpdate; otherwise they get onFinish.
     */
    private fun finish() {
        app.getListeners().forEach { l ->
            when(l){
                is PressReviewListener -> error?.let {
                    l.onUpdate()
                } ?: l.onFinish() }
        }
    }

    /**
     * Callbacks for this task, all called on the main thread: onStart when execute begins, and
     * then either onFinish or onUpdate.
     */
    interface PressReviewListener : KioskListener {
        fun onStart()
        fun onFinish()
        fun onUpdate()
    }

    /**
     * An empty marker delivered as the task result once the commit succeeds.
     */
    class Completed

    //Diff between local fetched sections and db sections: removed sections are deleted from the db
    class SectionListUpdateCallback(private val allSections: RealmResults<RealmPressReviewSection>): android.support.v7.util.ListUpdateCallback{
        override fun onChanged(position: Int, count: Int, payload: Any?) {}

        override fun onMoved(first: Int, second: Int) {}

        override fun onInserted(first: Int, second: Int) {}

        /**
         * Removed positions index into allSections; their mids are collected first and the rows
         * are then deleted by querying those mids.
         */
        override fun onRemoved(position: Int, count: Int) {
            allSections.subList(position, position+count).map { it.mid }.run {

                allSections.where().`in`("mid", this.toTypedArray()).findAll().deleteAllFromRealm()
            }
        }

    }

    //Diff between local fetched articles and db articles: removed articles are deleted from the db
    class ArticleListUpdateCallback(private val allArticles: RealmResults<RealmPressReviewArticle>): android.support.v7.util.ListUpdateCallback{
        override fun onChanged(position: Int, count: Int, payload: Any?) {}

        override fun onMoved(first: Int, second: Int) {}

        override fun onInserted(first: Int, second: Int) {}

        /**
         * The positions are turned into article mids and deleted by query, in the same way as
         * SectionListUpdateCallback.onRemoved.
         */
        override fun onRemoved(position: Int, count: Int) {
            allArticles.subList(position, position+count).map { it.mid }.run {

                allArticles.where().`in`("mid", this.toTypedArray()).findAll().deleteAllFromRealm()
            }

        }

    }
}
