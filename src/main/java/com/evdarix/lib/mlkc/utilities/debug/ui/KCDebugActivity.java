/*
 * Debug screen that shows stored Realm rows as an HTML table in a WebView. The drawer lists each
 * model class; choosing one sets selectedClass, and renderTable then reflects over the class's
 * getters to build columns, queries every row and loads the page. Tapping a column header runs
 * page script that calls back into JsBridge, which updates sortColumn and sortDescending and
 * renders again. These three fields are the state shared between the drawer handler and the
 * bridge, and both change them on the UI thread only.
 */
package com.evdarix.lib.mlkc.utilities.debug.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.Tag;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.Sort;
import io.realm.OrderedRealmCollection;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KCDebugActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = KCDebugActivity.class.getSimpleName();

    /**
     * The drawer shows these classes in this order. A selection is found again by display name, so
     * no two of them may share one.
     */
    private static final List<Class<? extends RealmObject>> debugClasses = new ArrayList<Class<? extends RealmObject>>() {{
        add(KCCategory.class);
        add(KCTitle.class);
        add(KCVersion.class);
        add(KCIssue.class);
        add(KCIssueRelease.class);
        add(KCIssueArticle.class);
        add(KCMember.class);
        add(KCProduct.class);
        add(KCSale.class);
        add(KCTerm.class);
        add(KCTicket.class);
        add(KCRight.class);
        add(KCConsumable.class);
        add(KCCarousel.class);
        add(KCCarouselSlide.class);
        add(Tag.class);
        add(RealmPressReviewSection.class);
        add(RealmPressReviewArticle.class);
    }};

    /**
     * Null means rows come back in query order. It is set from a header tap and cleared when the
     * class changes or a sort attempt fails.
     */
    private String sortColumn = null;

    /**
     * Only matters while sortColumn is set.
     */
    private boolean sortDescending = false;

    /**
     * Stays null until a drawer item is chosen, and renderTable draws nothing while it is null.
     */
    private Class<? extends RealmObject> selectedClass = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_kcdebug);

        // Setup toolbar
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.LTGRAY);
        toolbar.setTitleTextColor(Color.BLACK);

        // Setup. sidebar
        final DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open_kcdebug, R.string.navigation_drawer_close_kcdebug);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) this.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu items carry only a title, which findClassByName later maps back to the class.
        for (final Class clazz : debugClasses) {
            navigationView.getMenu().add(this.getDisplayName(clazz));
        }

        // Setup web view
        final WebView webView = (WebView) this.findViewById(R.id.webview_kcdebug);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the header onclick handlers and the ml.trigger script in the
        // generated page.
        webSettings.setJavaScriptEnabled(true);
        // The page script calls ml_web_bridge.trigger only if an object with this exact name
        // exists, so the two names must match.
        webView.addJavascriptInterface(new JsBridge(), "ml_web_bridge");

        // The page stays empty until a class is picked, so the drawer starts open.
        drawer.openDrawer(Gravity.START);

    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.kcdebug, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Switch selected class
        this.selectedClass = findClassByName(item.getTitle() + "");
        // The sort is reset because the old column may not exist on the newly chosen class.
        this.sortColumn = null;
        this.sortDescending = false;
        this.renderTable();

        // Close sidebar
        final DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Drops a leading "KC" and a trailing "RealmProxy", where 10 is that suffix's length. For
     * example, KCIssueRealmProxy becomes IssueRealmProxy and then Issue, the same name KCIssue
     * gets.
     */
    private String getDisplayName(final Class clazz) {
        String name = clazz.getSimpleName();
        if (name.startsWith("KC")) {
            name = name.substring(2);
        }
        if (name.endsWith("RealmProxy")) {
            name = name.substring(0, name.length() - 10);
        }
        return name;
    }

    /**
     * Linear search over debugClasses in which the first match wins; returns null when nothing
     * matches.
     */
    private Class<? extends RealmObject> findClassByName(final String title) {
        for (final Class<? extends RealmObject> clazz : debugClasses) {
            if (this.getDisplayName(clazz).equals(title)) {
                return clazz;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void renderTable() {

        if (selectedClass != null) {

            // Lookup methods to call for getting field values
            final List<String> attrs = new ArrayList<>();
            final List<Method> methods = new ArrayList<>();
            final Map<Class<?>, Method> idMethods = new HashMap<>();
            final Method[] classMethods = this.selectedClass.getDeclaredMethods();
            for (final Method method : classMethods) {
                if (method.getName().startsWith("get") && !Modifier.isStatic(method.getModifiers())) {
                    final String methodSuffix = method.getName().substring(3);
                    // The attribute name is the suffix with its first letter lowercased, so
                    // getIssueDate gives issueDate.
                    final String attrName = methodSuffix.substring(0, 1).toLowerCase() + methodSuffix.substring(1);
                    if ("objectId".equals(attrName)) {
                        // The objectId getter is moved to the front so its values sit under the
                        // fixed "id" header cell.
                        methods.add(0, method);
                        attrs.add(0, attrName);
                    } else {
                        if (attrName.startsWith("raw")) {
                            // Prefer a static getter of the same name without the "raw" prefix
                            boolean found = false;
                            for (final Method staticMethod : classMethods) {
                                // For getRawPrice, substring(6) gives Price, so a static getPrice
                                // is looked for, and the column is named price instead of
                                // rawPrice.
                                if (staticMethod.getName().equals("get" + method.getName().substring(6)) && Modifier.isStatic(staticMethod.getModifiers())) {
                                    // This static getter is later called with the row object as
                                    // its only argument.
                                    methods.add(staticMethod);
                                    attrs.add(attrName.substring(3, 4).toLowerCase() + attrName.substring(4));
                                    found = true;
                                    break;
                                }
                            }
                            // Without a matching static getter, the raw getter stays as its own
                            // column.
                            if (!found) {
                                methods.add(method);
                                attrs.add(attrName);
                            }
                        } else {
                            methods.add(method);
                            attrs.add(attrName);
                        }
                    }
                }
            }

            // Lookup rows and sort by property if present
            RealmResults realmList = RealmManager.getRealm().where(this.selectedClass).findAll();
            if (sortColumn != null) {
                // sort returns a new ordered result rather than reordering realmList in place.
                realmList = ((OrderedRealmCollection)realmList).sort(sortColumn, this.sortDescending ? Sort.DESCENDING : Sort.ASCENDING);
            }

            // Build table
            final StringBuilder html = new StringBuilder();

            // ---------------------------------------------------------------------------------------------------------------------------------
            // Header
            // ---------------------------------------------------------------------------------------------------------------------------------

            {
                html.append("<!DOCTYPE html>\n");
                html.append("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"><title>Debug</title>\n<style type=\"text/css\">\n");
                html.append("html, body { margin: 0; padding: 0 }\n");
                html.append("table { border: 1px solid #ccc; border-collapse: collapse }\n");
                // The selected classes highlight the active sort header; cells wrap only when
                // marked large.
                html.append("table tr.selected { background-color: #ccc }\n");
                html.append("table tr th.selected { background-color: #aaa }\n");
                html.append("table tr { -webkit-tap-highlight-color: rgba(0, 0, 0, 0) }\n");
                html.append("table th { border: 1px solid #aaa; padding: 10px; white-space: nowrap; font-family: 'Helvetica'; background-color: #ddd }\n");
                html.append("table td { border: 1px solid #aaa; padding: 10px; font-family: 'Helvetica'; font-size: 14px }\n");
                html.append("table td:not(.large) { white-space: nowrap }\n");
                html.append("\n</style>\n<script>\n");
                // Defines ml.trigger(event, params). On iOS user agents it loads a js-frame: URL
                // through a short-lived iframe; on Android it passes params as a JSON string to
                // ml_web_bridge.trigger; elsewhere it does nothing.
                html.append("(function(){var isAndroid,isIOS,ml;ml={},isIOS=navigator.userAgent.match(/(iPad|iPhone|iPod)/i)?!0:!1,isAndroid=-1!==navigator.userAgent.toLowerCase().indexOf(\"android\"),ml.trigger=isIOS?function(event,params){var iframe;return null==params&&(params={}),iframe=document.createElement(\"IFRAME\"),iframe.setAttribute(\"src\",\"js-frame:\"+event+\":\"+encodeURIComponent(JSON.stringify(params))),document.documentElement.appendChild(iframe),iframe.parentNode.removeChild(iframe),iframe=null}:isAndroid?function(event,params){return null==params&&(params={}),\"undefined\"!=typeof ml_web_bridge&&null!==ml_web_bridge?\"function\"==typeof ml_web_bridge.trigger?ml_web_bridge.trigger(event,JSON.stringify(params)):void 0:void 0}:function(event,params){null==params&&(params={})},this.ml=ml}).call(this);");
                html.append("\n</script></head><body>");
            }

            // ---------------------------------------------------------------------------------------------------------------------------------
            // Column names
            // ---------------------------------------------------------------------------------------------------------------------------------

            {
                html.append("<table><thead><tr>");
                // The id header is written once here, and objectId is skipped in the loop so it is
                // not repeated.
                html.append("<th>id</th>");
                for (String attr : attrs) {
                    if (!attr.equals("objectId")) {
                        // The active sort column shows an arrow for its direction. Tapping it
                        // sends the same name, which the bridge treats as a request to flip the
                        // direction.
                        if (TextUtils.equals(this.sortColumn, attr)) {
                            final String sortIcon = this.sortDescending ? "↓" : "↑";
                            html.append("<th class=\"selected\" onclick=\"ml.trigger('sort',{name:'").append(attr).append("'});return false;\">").append(sortIcon).append(" ").append(attr).append("</th>");
                        } else {
                            // Other headers mark themselves selected at once, giving feedback
                            // before the page is rebuilt.
                            html.append("<th onclick=\"ml.trigger('sort',{name:'").append(attr).append("'});this.className='selected';return false;\">").append(attr).append("</th>");
                        }
                    }
                }
                html.append("</tr></thead>");
            }

            // ---------------------------------------------------------------------------------------------------------------------------------
            // Body
            // ---------------------------------------------------------------------------------------------------------------------------------

            {
                try {
                    for (final Object obj : realmList) {
                        // Add row
                        final Method attr = methods.get(0);
                        html.append("<tr>");
                        // Add columns based on field values
                        for (Method method : methods) {
                            Object field = Modifier.isStatic(method.getModifiers()) ? method.invoke(null, obj) : method.invoke(obj);
                            // Add cell
                            if (field instanceof RealmObject) {
                                Class<?> fieldClass = field.getClass();
                                Method idMethod = idMethods.get(fieldClass);
                                // The cache also stores null. containsKey tells a class already
                                // found to lack getObjectId apart from one not looked up yet, so
                                // each class is looked up once.
                                if (idMethod == null && !idMethods.containsKey(fieldClass)) {
                                    try {
                                        idMethod = field.getClass().getDeclaredMethod("getObjectId");
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    }
                                    idMethods.put(fieldClass, idMethod);
                                }
                                if (idMethod != null) {
                                    // For example, a linked KCIssue whose objectId is 42 shows as
                                    // Issue@42.
                                    html.append("<td>").append(this.getDisplayName(fieldClass)).append("@").append(idMethod.invoke(field)).append("</td>");
                                } else {
                                    html.append("<td>").append("null").append("</td>");
                                }
                            } else {
                                // Show JSON-like values in a preformatted block
                                final String fieldString = field + "";
                                // Values whose text starts with "{" are treated as JSON and placed
                                // in a pre block with class large, so they may wrap. A null field
                                // shows as "null". Every value is escaped.
                                if (fieldString.startsWith("{")) {
                                    html.append("<td class=\"large\"><pre><code>").append(Html.escapeHtml(fieldString)).append("</code></pre></td>");
                                } else {
                                    html.append("<td>").append(Html.escapeHtml(fieldString)).append("</td>");
                                }
                            }
                        }
                        html.append("</tr>");
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            // ---------------------------------------------------------------------------------------------------------------------------------
            // Footer
            // ---------------------------------------------------------------------------------------------------------------------------------

            {
                html.append("</table>").append("</body></html>");
            }

            // Load WebView with HTML
            final WebView webView = (WebView) this.findViewById(R.id.webview_kcdebug);
            // The page is loaded from a string with no base URL, so it has no origin to fetch
            // other resources from.
            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
        }
    }

    class JsBridge {
        @JavascriptInterface
        public void trigger(final String event, final String params) {
            // Bridge calls come on the WebView's own thread. The database and the WebView are used
            // on the UI thread only.
            KCDebugActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only "sort" events are handled, and any other event is ignored.
                    final boolean isSort = TextUtils.equals(event, "sort");
                    try {
                        if (isSort) {
                            // Set sort column / toggle direction
                            final JSONObject json = new JSONObject(params);
                            final String column = json.getString("name");
                            // A new column starts descending, and tapping the same column again
                            // flips the direction. For example, tapping price gives price
                            // descending, tapping it again gives ascending, and tapping title then
                            // gives title descending.
                            if (KCDebugActivity.this.sortColumn == null || !TextUtils.equals(column, KCDebugActivity.this.sortColumn)) {
                                KCDebugActivity.this.sortColumn = column;
                                KCDebugActivity.this.sortDescending = true;
                            } else {
                                KCDebugActivity.this.sortDescending = !KCDebugActivity.this.sortDescending;
                            }
                            // Re-render table
                            KCDebugActivity.this.renderTable();
                        }
                    } catch (final Throwable e) {
                        e.printStackTrace();
                        // Any failure, whether from parsing params or from rendering with the new
                        // sort, clears the sort and draws the table unsorted.
                        KCDebugActivity.this.sortDescending = false;
                        KCDebugActivity.this.sortColumn = null;
                        KCDebugActivity.this.renderTable();
                    }
                }
            });
        }
    }

}
