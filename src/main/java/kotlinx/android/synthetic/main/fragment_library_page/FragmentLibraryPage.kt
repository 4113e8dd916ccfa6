// Stands in for the views that the Kotlin Android extensions plugin generates for layout fragment_library_page
// (that plugin is not available to this build): one property per id the fragment uses, looked up in its view.
package kotlinx.android.synthetic.main.fragment_library_page

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.Spinner
import android.widget.TextView
import com.evdarix.mlks.R

/**
 * The view is looked up again on every access. Either !! throws a NullPointerException when the
 * fragment has no view yet, or no longer has one, or when the layout lacks the id.
 */
val Fragment.fragment_library_page_filter_button: Spinner
    get() = view!!.findViewById(R.id.fragment_library_page_filter_button)!!

/**
 * Same lookup and failure cases as the filter button, for the issues list.
 */
val Fragment.fragment_library_page_issues: RecyclerView
    get() = view!!.findViewById(R.id.fragment_library_page_issues)!!

val Fragment.fragment_library_page_empty: TextView
    get() = view!!.findViewById(R.id.fragment_library_page_empty)!!
