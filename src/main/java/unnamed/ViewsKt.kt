package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** Returns the view and all of its descendants. */
fun View.allViews(): Sequence<View> = sequence<View> {
    // The view itself is yielded first, and a view that is not a ViewGroup yields only itself.
    yield(this@allViews)
    if (this@allViews is ViewGroup) {
        for (child in this@allViews.children) {
            yieldAll(child.allViews())
        }
    }
}
