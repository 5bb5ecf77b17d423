package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** Returns the view and its children. */
fun View.allViews() = sequence<View> {
    // The view itself is yielded first, and a view that is not a ViewGroup yields only itself.
    yield(this@allViews)
    if (this@allViews is ViewGroup) {
        yieldAll(this@allViews.children)
    }
}
