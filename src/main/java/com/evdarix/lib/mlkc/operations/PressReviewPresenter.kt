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
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.data.DateUtils
import io.realm.ba
import io.realm.be
import io.realm.br
import java.util.Calendar

/**
 * @see KioskCore
 */
open class PressReviewPresenter constructor(KCCtx: KioskCore) : Task<PressReviewPresenter, PressReviewPresenter.Completed>(KCCtx, Task.ExecutionThread.BACKGROUND) {
    
    // Logging tag string.
    private val TAG = PressReviewPresenter::class.java.simpleName

    // The source URL to fetch to obtain the sections.
    var sourceUrl = ""

    private val gson = Gson()
    private lateinit var realm: ba


    /**
     * A failure to notify listeners of the start is only logged; the fetch still runs.
     */
    override fun execute() {
        ///////////////////////////////
        //Before the presenter logic, warn listeners that a process has started.

        io.reactivex.n
        .a(Any())
        .a(io.reactivex.android.b.a_2.a())
        .a(io.reactivex.c.f<Any> { notifyStart() }, io.reactivex.c.f<Throwable> { AppLog.error(TAG, "Unable to notify listener for start") })

        ////////////////////////////
        //Then, launch the presenter's logic.


        if (TextUtils.isEmpty(sourceUrl)){
            // Returns before realm is assigned, so nothing is stored.
            fail(Task.TaskError(0,"Source Url is unset."))
            return
        }

        // A failed fetch or unparsable JSON yields an empty list, not an error.
        val sections = parseSections(sourceUrl)
        realm = Utils.getRealmInstance()
        // Every store and deletion below runs between this call and realm.c().
        realm.b()
        val retrievedSections = storeSections(sections)


        // One fetch per section href; articles are attached to the stored section found by that
        // section's mid.
        val retrievedArticles = be<RealmPressReviewArticle>().let { retrievedArticles ->

            sections.forEach { s ->
                retrievedArticles.addAll(storeArticles(s.mid, parseArticles(s.href)))
            }

            retrievedArticles
        }

        // An empty section list here leaves nothing to keep, so every stored section counts as
        // removed.
        saveSections(retrievedSections)

        saveArticles(retrievedArticles)

        realm.c()

        deliverResult(Completed())
    }

    private fun saveSections(list: List<RealmPressReviewSection>){

        // Queried after the stores above, so newly added sections are included.
        val allSections = realm.a(RealmPressReviewSection::class.java).e()
        android.support.v7.d.b_2.a(RealmPressReviewSectionDiffUtil(allSections, list))
                .a(SectionListUpdateCallback(allSections))

    }

    private fun saveArticles(list: List<RealmPressReviewArticle>){

        val allArticles = realm.a(RealmPressReviewArticle::class.java).e()
        android.support.v7.d.b_2.a(RealmPressReviewArticleDiffUtil(allArticles, list))
                .a(ArticleListUpdateCallback(allArticles))
    }

    //Get the sections from the JSON at the source URL, or an empty list.
    private fun parseSections(source: String): List<PressReviewRetrieveSectionsDto.SectionDto> {
        val content = UrlUtils.readUrlContent(source)

        return if (content != null) {
            try{
                gson.fromJson(content, PressReviewRetrieveSectionsDto::class.java).sections
            }catch (e: Exception){
                emptyList()
            }
        } else {
            emptyList()
        }
    }
    
    //Get the articles from the JSON at the source URL, or an empty list.
    private fun parseArticles(source: String): List<PressReviewRetrieveArticlesDto.ArticleDto> {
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

        val realmSectionsToKeep = be<RealmPressReviewSection>()

        // Positions start at 1: the first fetched section gets 1.
        var position = 0
        list.forEach { retrieved ->
            position++
            val section = realm.a(RealmPressReviewSection::class.java)
                              .a("mid", retrieved.mid)
                              .f() as RealmPressReviewSection? ?: realm.a(RealmPressReviewSection::class.java, retrieved.mid)
            // A null here skips the entry, but position has already advanced, leaving a gap.
            section?.apply{
                realmSectionsToKeep.add(this)

                name = retrieved.name
                active = retrieved.isActive
                href = retrieved.href
                this.position = position
            }
        }

        //Save the sections that still need to exist
        realm.a(realmSectionsToKeep)
        
        return realmSectionsToKeep
    }

    /**
     * When no section with sectionMid exists, the error is logged, nothing is stored and an empty
     * list is returned.
     */
    private fun storeArticles(sectionMid: String, parsedArray: List<PressReviewRetrieveArticlesDto.ArticleDto>): be<RealmPressReviewArticle> {
        val realmSection = realm.a(RealmPressReviewSection::class.java)
                               .a("mid", sectionMid)
                               .f() as RealmPressReviewSection?

        val realmArticlesToKeep = be<RealmPressReviewArticle>()

        return realmSection?.let {
            parsedArray.forEach { retrieved ->
                val realmArticle = realm.a(RealmPressReviewArticle::class.java)
                                           .a("mid", retrieved.mid)
                                           .f() as RealmPressReviewArticle? ?: realm.a(RealmPressReviewArticle::class.java, retrieved.mid)

                realmArticle?.apply article@{
                    realmArticlesToKeep.add(this)

                    // Missing strings are stored as "" and a missing active flag as false, never
                    // null.
                    title = retrieved.title ?: ""
                    content = retrieved.content ?: ""
                    author = retrieved.author ?: ""
                    backgroundImage = retrieved.backgroundImage ?: ""
                    logoImage = retrieved.logoImage ?: ""
                    hideBefore = DateUtils.parse(retrieved.hideBefore)
                    hideAfter = DateUtils.parse(retrieved.hideAfter)
                    active = retrieved.active ?: false
                    section = realmSection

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

                    // A missing date leaves the previously stored date unchanged.
                    retrieved.date?.apply {
                        //Calendar months are zero-based
                        this@article.date = Calendar.getInstance().let {
                            // JSON months run 1 to 12; e.g. month 3 becomes Calendar index 2
                            // (March). The time of day is taken from the current time.
                            it.set(year, month - 1, day)
                            it.time
                        }
                    }
                }
            }

            realm.a(realmArticlesToKeep)

            realmArticlesToKeep

        } ?: realmArticlesToKeep.apply { AppLog.error(TAG,"Attempt to save articles in db with a null section. Aborting...") }
    }

    override fun onFinished() {

        io.reactivex.n
        .a(Any())
        .a(io.reactivex.android.b.a_2.a())
        .a(io.reactivex.c.f<Any> { finish() }, io.reactivex.c.f<Throwable> { AppLog.error(TAG, "Unable to notify listeners from main thread") })

        // Closed here whatever the outcome of the listener notification above.
        realm.close()

    }

    ///////////////////////////
    //Notification sequence for the Task creator.

    private fun notifyStart(){
        // Only PressReviewListener instances are notified; other listeners are ignored.
        mKCCtx.getListeners().forEach { l ->
            when(l){
                is PressReviewListener -> l.onStart() }
        }
    }
    
    private fun finish() {
        mKCCtx.getListeners().forEach { l ->
            when(l){
                is PressReviewListener -> error?.let {
                    l.onUpdate()
                } ?: l.onFinish() }
        }
    }

    interface PressReviewListener : KioskListener {
        fun onStart()
        fun onFinish()
        fun onUpdate()
    }

    class Completed

    //Diff between local fetched sections and db sections: removed sections are deleted from the db
    class SectionListUpdateCallback(private val allSections: br<RealmPressReviewSection>): android.support.v7.d.c{
        override fun a(position: Int, count: Int, payload: Any?) {}

        override fun c(first: Int, second: Int) {}

        override fun a(first: Int, second: Int) {}

        override fun b(position: Int, count: Int) {
            // Takes count entries from position; e.g. position 2 and count 3 take indices 2, 3 and
            // 4. Their mids are collected into a list before the query below runs.
            allSections.subList(position, position+count).map { it.mid }.run {

                allSections.h().a("mid", this.toTypedArray()).e().f()
            }
        }

    }

    //Diff between local fetched articles and db articles: removed articles are deleted from the db
    class ArticleListUpdateCallback(private val allArticles: br<RealmPressReviewArticle>): android.support.v7.d.c{
        override fun a(position: Int, count: Int, payload: Any?) {}

        override fun c(first: Int, second: Int) {}

        override fun a(first: Int, second: Int) {}

        override fun b(position: Int, count: Int) {
            allArticles.subList(position, position+count).map { it.mid }.run {

                allArticles.h().a("mid", this.toTypedArray()).e().f()
            }

        }

    }
}
