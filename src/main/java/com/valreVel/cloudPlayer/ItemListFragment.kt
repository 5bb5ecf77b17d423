/*
 * Base fragment for screens that show a selectable list of collection items in a RecyclerView, fed
 * either by a plain list or by PagingData through the adapter's paging differ. The lifecycle
 * drives the setup in order: onCreate makes the coroutine Job, onCreateView inflates the layout
 * and an optional FAB, onViewCreated builds the adapter through the subclass hooks and wires up
 * clicks, selection and FAB scrolling, and onActivityCreated sets the title and registers a
 * ContentObserver on contentUri. The observer is unregistered in onDestroyView, and the Job is
 * cancelled in onDestroy. Long-pressing an item starts a support ActionMode for multi-select
 * commands, while selectionMode turns drag-to-reorder on and off and reports each net move through
 * moveCallback. Title and other settings are kept in the fragment's arguments Bundle.
 */
package com.valreVel.cloudPlayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.annotation.PluralsRes
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valreVel.cloudPlayerPro.R
import com.valreVel.db.CollectionStateViewModel
import com.valreVel.providers.NGMediaStore
import com.valreVel.widget.FastScroller
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import unnamed.QueryArgs
import unnamed.SelectableItem
import unnamed.ViewAnimUtils

/**
 * T is the item type, VH the view holder and VM the collection view model; the fragment is its own
 * CoroutineScope, so every bare launch here runs on the main thread and is cancelled in onDestroy.
 */
@Suppress("UnnecessaryVariable", "Unused")
abstract class ItemListFragment<T : SelectableItem, VH : MediaItemViewHolder, VM : CollectionStateViewModel> : BaseFragment(), CoroutineScope {

    /**
     * showSelectionCount formats this plural with the count as its only argument, so the resource
     * needs a placeholder for the number.
     */
    @PluralsRes
    abstract fun getQuantityStringRes(): Int

    /**
     * Returning null means no FAB is inflated; the layout is also skipped for pick intents, and
     * fab_plus additionally gets a drawn plus icon in onViewCreated.
     */
    @LayoutRes
    open fun getFabLayout(): Int? {
        return R.layout.fab_shuffle
    }

    @LayoutRes
    open fun getLayoutRes(context: Context): Int {
        return R.layout.recycler_view
    }

    /**
     * Passed to the view model's query args in onSortChanged, together with the fragment's filter.
     */
    abstract val sortKey: String
    /**
     * Watched (with its descendants) for content changes, and handed to the play, delete and media
     * commands.
     */
    abstract val contentUri: Uri

    /**
     * Called at most once per drag gesture, with the start position and the last target position;
     * e.g. dragging a row from 2 to 5 calls (2, 5) after the adapter has already moved the row
     * step by step.
     */
    open val moveCallback: ((from: Int, to: Int) -> Unit)? = null
    /**
     * FAB click action: loads the item ids on IO, then plays them on the main thread; a null
     * result does nothing, and the host activity must be a BasePlayerActivity.
     */
    open val reloadAction: (() -> Unit) = {
        launch {
            val ids = withContext(Dispatchers.IO) { viewModel.loadItems() }
            if (ids != null)
                (activity as BasePlayerActivity).playItemIds((ids as List<Long>).toLongArray(), contentUri)
        }
    }
    /**
     * Pushes a whole non-paged list into the adapter via submitList.
     */
    val itemsChangedListener: Observer<List<T>> = Observer { list -> adapter.submitList(list) }

    abstract fun isListView(): Boolean
    abstract fun createAdapter(): SelectableAdapter
    /**
     * Its handler runs on the adapter's item-info click after any action mode is finished, while
     * createItemsHandler's handler is set as the plain item click.
     */
    abstract fun createItemClickHandler(): ((T) -> Unit)?
    abstract fun createItemsHandler(): ((T) -> Unit)?
    abstract fun onListViewChanged(listView: Boolean)

    /**
     * Created in onCreate and cancelled in onDestroy, so coroutines launched in this scope can
     * outlive the view but not the fragment.
     */
    lateinit var job: Job
    /**
     * Assigned in onViewCreated; recyclerViewBottom, fabTargetY and the FAB methods read it, so
     * they are valid only once the view exists.
     */
    lateinit var recycler_view: RecyclerView
    /**
     * Built by createAdapter in onViewCreated; enableDragAndDrop checks isInitialized because it
     * can be called earlier.
     */
    lateinit var adapter: SelectableAdapter
    /**
     * Never assigned here, so a subclass must set it before sort changes, FAB clicks, content
     * changes or observeFlow use it.
     */
    lateinit var viewModel: VM
    /**
     * Null when the layout has no R.id.fab or the FAB was skipped for a pick intent; hideFab and
     * showFab dereference it with !!, and only the scroll listener added when a FAB exists calls
     * them.
     */
    var fabView: View? = null
    /**
     * Non-null only while its animation runs, because both listener callbacks reset it, so it also
     * works as an in-progress flag; the same holds for hideAnimator.
     */
    var showAnimator: ObjectAnimator? = null
    var hideAnimator: ObjectAnimator? = null
    var itemTouchHelper: ItemTouchHelper? = null
    var contentObserver: ContentObserver? = null
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so a non-null value means the
     * selection bar is showing.
     */
    var actionMode: ActionMode? = null
    private var selectionMode: Boolean = false

    /**
     * Main is the default dispatcher so launch bodies can touch views, and blocking loads switch
     * to IO with withContext.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

    val title: String? get() = getStringArgument(TITLE_KEY)
    open val selectedIds: Array<Long> get() = adapter.getSelectedItems().map { it.id }.toTypedArray()
    /**
     * Bottom edge of the list in its parent's coordinates, which is where the FAB slides to when
     * it hides.
     */
    val recyclerViewBottom get() = recycler_view.getY() + recycler_view.getHeight()
    /**
     * Resting y of the FAB above the list bottom; e.g. bottom 1000, FAB height 140 and bottom
     * margin 32 give 1000 - (140 + 32) = 828, and a FAB not yet laid out (height 0) is measured
     * instead.
     */
    val fabTargetY: Float get() {
        val lp: ViewGroup.MarginLayoutParams = fabView!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        val h = fabView!!.getHeight()
        val fabViewHeight = if (h == 0) ViewAnimUtils.measureHeight(fabView) else h
        return recyclerViewBottom - (fabViewHeight + lp.bottomMargin)
    }

    companion object {
        const val TITLE_KEY = "Title"
        /**
         * Also returned by clickDelay; the FAB show and hide animations use their own 250 ms.
         */
        const val ANIMATION_DURATION: Long = 150
        val animationDuration get() = ANIMATION_DURATION

        /** Main-thread handler on which list screens run navigation after a tap. */
        @JvmField
        val handler = Handler(Looper.getMainLooper())

        /** How long navigation waits so the tap's ripple shows first. */
        fun clickDelay() = ANIMATION_DURATION
    }

    /** Edits the view model's query arguments; it reloads when they change. */
    fun CollectionStateViewModel.applyQueryArgs(edit: QueryArgs.() -> Unit) = updateState { it.edit() }

    /**
     * Needed so the framework calls onPrepareOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    init {
        setHasOptionsMenu(true)
    }

    /**
     * The containsKey check makes a missing key come back as null rather than the Bundle default
     * of false, 0 or null, and the same holds for the Long and String getters.
     */
    fun getBooleanArgument(name: String): Boolean? {
        return if (arguments?.containsKey(name) == true) arguments!!.getBoolean(name) else null
    }

    fun getLongArgument(name: String): Long? {
        return if (arguments?.containsKey(name) == true) arguments!!.getLong(name) else null
    }

    fun getStringArgument(name: String): String? {
        return if (arguments?.containsKey(name) == true) arguments!!.getString(name) else null
    }

    /**
     * Creates the arguments Bundle on first use; a null value removes the key so the matching
     * getter returns null again, and the same holds for the Long and String setters.
     */
    fun putBooleanArgument(name: String, value: Boolean?) {
        var b = arguments
        if (b == null) {
            b = Bundle()
            arguments = b
        }
        if (value != null)
            b.putBoolean(name, value)
        else
            b.remove(name)
    }

    fun putLongArgument(name: String, value: Long?) {
        var b = arguments
        if (b == null) {
            b = Bundle()
            arguments = b
        }
        if (value != null)
            b.putLong(name, value)
        else
            b.remove(name)
    }

    fun putStringArgument(name: String, value: String?) {
        var b = arguments
        if (b == null) {
            b = Bundle()
            arguments = b
        }
        if (value != null)
            b.putString(name, value)
        else
            b.remove(name)
    }

    fun setTitleArgument(value: String?) {
        putStringArgument(TITLE_KEY, value)
    }

    /**
     * Only SongsFragment2 and FoldersFragment mark the playing item; other subclasses ignore the
     * id.
     */
    fun setCurrentItemId(playingItemId: Long?) {
        if (this is SongsFragment2 || this is FoldersFragment)
            adapter.setStateId(playingItemId)
    }

    /**
     * Any running show animation is cancelled first; the call returns early if a hide is already
     * running or the FAB is gone. An animated hide slides from the current y to the list bottom
     * and sets GONE only when it ends, so a cancelled hide leaves the FAB visible where it
     * stopped.
     */
    fun hideFab(animate: Boolean) {
        if (showAnimator != null)
            showAnimator!!.cancel()

        if (hideAnimator != null || fabView!!.visibility == View.GONE) return

        if (!animate) {
            fabView!!.visibility = View.GONE
        } else {
            hideAnimator = ObjectAnimator.ofFloat(fabView, "y", fabView!!.y, recyclerViewBottom).setDuration(250L)
            hideAnimator?.addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) { hideAnimator = null }
                override fun onAnimationEnd(animation: Animator) { fabView!!.visibility = View.GONE; hideAnimator = null }
                override fun onAnimationStart(animation: Animator) {}
            })
            hideAnimator?.start()
        }
    }

    /**
     * Disabling detaches the helper. Enabling does nothing if a helper is already attached or the
     * adapter does not exist yet, which is why onViewCreated calls this again after createAdapter.
     */
    fun enableDragAndDrop(enabled: Boolean) {
        if (!enabled) {
            if (itemTouchHelper != null) {
                itemTouchHelper!!.attachToRecyclerView(null)
                itemTouchHelper = null
            }
            return
        }

        if (itemTouchHelper != null || !this::adapter.isInitialized)
            return

        // Vertical drags only, with no swipe directions, started by a long press.
        itemTouchHelper = ItemTouchHelper(object: ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // These two positions track a single gesture and are reset to NO_POSITION when it goes
            // idle.
            var fromPosition = RecyclerView.NO_POSITION
            var toPosition   = RecyclerView.NO_POSITION

            override fun isLongPressDragEnabled() = true
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // The adapter reorders live on every step, and toPosition keeps only the latest
            // target, so moveCallback sees the net move.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                toPosition = target.adapterPosition
                adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)

                // DRAG records where the gesture started and highlights the row; IDLE reports the
                // net move if there was one, then resets.
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        viewHolder?.also {
                            fromPosition = it.adapterPosition
                            it.itemView.isSelected = true
                        }
                    }

                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition)
                            moveCallback?.invoke(fromPosition, toPosition)

                        fromPosition = RecyclerView.NO_POSITION
                        toPosition   = RecyclerView.NO_POSITION
                    }
                }
            }

            // Removes the drag highlight once the row has settled.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.isSelected = false
            }
        })

        itemTouchHelper!!.attachToRecyclerView(recycler_view)
    }

    /**
     * Attaches or detaches the drag helper only when the flag actually changes.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        val update = this.selectionMode != selectionMode
        this.selectionMode = selectionMode
        if (update) enableDragAndDrop(selectionMode)
    }

    override fun onSortChanged() {
        super.onSortChanged()

        // The labels are needed because inside the lambda the receiver is QueryArgs; both values
        // go through one updateState call.
        viewModel.applyQueryArgs {
            setFilter(this@ItemListFragment.filter)
            setSortKey(this@ItemListFragment.sortKey)
        }
    }

    /**
     * Does nothing outside selection mode; invalidate makes onPrepareActionMode run again, so
     * delete and add-to follow the new count.
     */
    fun showSelectionCount(count: Int) {
        if (actionMode == null)
            return
        val value = resources.getQuantityString(getQuantityStringRes(), count)
        val title = String.format(value, count)
        actionMode?.setTitle(title)
        actionMode?.invalidate()
    }

    // Sets the activity title and watches the content URI for changes
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With a title argument and a non-empty adapter this shows e.g. "Albums (12)"; with a
        // count of 0 it shows the plain title.
        var title: String? = title
        title?.also {
            activity?.apply {
                val itemCount = adapter.itemCount
                if (itemCount != 0) title = String.format("%s (%d)", title, itemCount)
                setTitle(title)
            }
        }

        // The no-argument Handler uses the calling thread's looper, here the main one, so onChange
        // runs on the main thread.
        val mHandler = Handler()
        contentObserver = object: ContentObserver(mHandler) {
            override fun onChange (selfChange: Boolean) {
                super.onChange(selfChange)
                // A paged list reloads itself: its RawPagingSource is invalidated through Room. A
                // new pager here as well hands the differ a second PagingData while it diffs the
                // first, and the cancelled diff never tells the RecyclerView.
                if (adapter.pagingDiffer == null) viewModel.refresh()
            }
        }

        activity?.apply {
            // Registered with notifyForDescendants true, so changes to child URIs under contentUri
            // also trigger onChange.
            applicationContext.contentResolver.registerContentObserver(contentUri, true, contentObserver!!)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in the initializer so the scope is new for each fragment
        // instance that is created.
        job = Job()
    }

    /**
     * The FAB layout is inflated into the root view, so any layout that has a FAB must use a
     * ViewGroup root.
     */
    @SuppressLint("MissingSuperCall")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val view: View = inflater.inflate(getLayoutRes(context), container,  false)
        getFabLayout()?.also { fabLayout ->
            if ((activity !is BaseActivity) || !(activity as BaseActivity).isPickIntent)
                inflater.inflate(fabLayout, view as ViewGroup, true)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        this.job.cancel()
    }

    override fun onDestroyView() {
        // Uses the application context's resolver, the same one used for registration in
        // onActivityCreated.
        if (contentObserver != null) {
            recycler_view.context.applicationContext.contentResolver.unregisterContentObserver(contentObserver!!)
            contentObserver = null
        }
        // Clearing the scroll listeners and the adapter lets the recycler drop its listeners and
        // adapter once the view is gone.
        recycler_view.clearOnScrollListeners()
        recycler_view.adapter = null
        super.onDestroyView()
    }

    /**
     * Requires adapter.pagingDiffer to be set. Collection runs only while STARTED and restarts on
     * each start, and collectLatest cancels a pending submitData as soon as newer PagingData
     * arrives.
     */
    fun observeFlow(lifecycleScope: LifecycleCoroutineScope, flow: Flow<PagingData<T>>) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow.collectLatest {
                    @Suppress("UNCHECKED_CAST")
                    (adapter.pagingDiffer as AsyncPagingDataDiffer<T>).submitData(it)
                }
            }
        }

        // Updates the title and the section index whenever a refresh has finished
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // distinctUntilChangedBy plus the NotLoading filter make the block run once per
                // finished refresh, not on every load state change.
                adapter.loadStateFlow
                    .distinctUntilChangedBy { it.refresh }
                    .filter { it.refresh is LoadState.NotLoading }
                    .collect {
                        val itemCount = adapter.itemCount

                        // Without a title argument it falls back to the activity's title resource,
                        // but only at the root of the back stack; that text always carries the
                        // count, e.g. "Songs (0)".
                        title?.also { title ->
                            activity?.apply {
                                var tstr = title
                                tstr?.also {
                                    if (itemCount != 0) tstr = String.format("%s (%d)", title, itemCount)
                                    setTitle(tstr)
                                }
                            }
                        } ?: also {
                            (activity as? BaseActivity)?.apply {
                                if (isBackStackEmpty && titleResId != 0) {
                                    val title = String.format("%s (%d)", this@ItemListFragment.getString(titleResId), itemCount)
                                    setTitle(title)
                                }
                            }
                        }

                        // The index map is built on IO and applied to the adapter back on the main
                        // thread.
                        val indexMap = withContext(Dispatchers.IO) { viewModel.getIndexMap() }
                        adapter.setSectionTitles(indexMap)
                    }
            }
        }
    }

    // Slides the FAB back into view
    fun showFab() {
        // Any running hide is cancelled first; the call returns early if a show is running or the
        // FAB is already visible.
        if (hideAnimator != null) hideAnimator?.cancel()
        if (showAnimator != null || fabView!!.visibility == View.VISIBLE) return

        val targetY = fabTargetY
        // A y of 0 is taken as never placed, so the slide starts from the list bottom.
        val startY = if (fabView!!.y != 0f) fabView!!.y else recyclerViewBottom

        showAnimator = ObjectAnimator.ofFloat(fabView, "y", startY, targetY).setDuration(250L)
        showAnimator?.addListener(object: AnimatorListenerAdapter() {
            override fun onAnimationCancel        (animation: Animator) { showAnimator = null }
            override fun onAnimationEnd           (animation: Animator) { showAnimator = null }
            override fun onAnimationStart         (animation: Animator) { fabView!!.visibility = View.VISIBLE }
        })
        showAnimator?.start()
    }

    /**
     * Returns false if an action mode is already active or the host is not a BasePlayerActivity,
     * and true once one has been requested; the long-click listener returns this value.
     */
    fun startSelectionMode(): Boolean {
        if (actionMode != null)
            return false

        val actionBar = activity
        if (actionBar !is BasePlayerActivity)
            return false

        actionBar.startSupportActionMode(object: ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                actionMode = mode
                adapter.setSelectionMode(true)
                showSelectionCount(0)
                return true
            }
            // Delete and add-to are enabled only with a non-empty selection, and true is returned
            // only when an item changed, so the menu is redrawn only when needed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                var changed = false
                val enable = adapter.getSelectedItems().isNotEmpty()

                for (id in intArrayOf(R.id.menu_delete, R.id.menu_add_to)) {
                    val item = menu.findItem(id)
                    if (item != null && item.isEnabled != enable) {
                        item.isEnabled = enable
                        changed = true
                    }
                }
                return changed
            }
            override fun onDestroyActionMode(mode: ActionMode) {
                adapter.setSelectionMode(false)
                actionMode = null
            }
            // Returns true for every item and runs the work in a main-thread coroutine, reading
            // the selected ids on IO.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                val activity = activity
                if (activity !is BasePlayerActivity)
                    return false

                launch {
                    val itemId = item.itemId
                    when (itemId) {
                        R.id.menu_add_to_queue,
                        R.id.menu_add_to_new_queue,
                        R.id.menu_add_to_playlist,
                        R.id.menu_add_to_queue_next,
                        R.id.menu_edit_metadata -> {
                            val selectedIds = withContext(Dispatchers.IO) { selectedIds }
                            activity.handleMediaCommand(contentUri, selectedIds, item.itemId)
                        }
                        R.id.menu_delete -> {
                            val collectionUri: Uri = contentUri
                            // Deleting from a collection's members URI is flagged as a playlist
                            // removal.
                            val isPlaylist: Boolean = NGMediaStore.Collection2.Members.isMembersUri(collectionUri)
                            val selectedIds = withContext(Dispatchers.IO) { selectedIds }
                            activity.deleteSelection(collectionUri, selectedIds, isPlaylist)
                        }
                        // Acts as a toggle: if every loaded item is already selected it clears the
                        // selection, otherwise it selects the full list from loadSections.
                        R.id.menu_select_all -> {
                            val selected = adapter.getSelectedItems()
                            if (selected.size == adapter.itemCount) {
                                adapter.setSelectedItems(emptyList())
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                val all = withContext(Dispatchers.IO) { viewModel.loadSections() } as List<T>
                                adapter.setSelectedItems(all)
                            }
                        }
                    }
                }
                return true
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The application context is what the new layout manager receives.
        var activity: Context? = activity ?: return super.onOptionsItemSelected(item)
        activity = activity!!.applicationContext

        when (item.itemId) {
            R.id.list_view_menu_item -> {
                // Checked means list view, so the toggle flips between list and grid.
                val listView = !item.isChecked
                item.setChecked(listView)
                onListViewChanged(listView)
                updateLayoutManager(activity!!, listView)
            }

            R.id.select_items_menu_item -> startSelectionMode()

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * List view uses a linear manager and removes every decoration. Grid view takes its column
     * count from settings and adds one spacing decoration unless the grid is flat, always at index
     * 0. Setting the adapter again makes the recycler rebind with the new manager.
     */
    fun updateLayoutManager(context: Context, listView: Boolean) {
        if (listView) {
            recycler_view.layoutManager = LinearLayoutManager(context)
            while(recycler_view.itemDecorationCount > 0)
                recycler_view.removeItemDecorationAt(0)
        } else {
            recycler_view.layoutManager = GridLayoutManager(context, SettingsUtils.getGridColumns(context))
            val flatGrid = SettingsUtils.isFlatGrid(context)
            val hasDecoration = recycler_view.itemDecorationCount != 0
            if (!flatGrid && !hasDecoration) {
                val grid_space = context.resources.getDimensionPixelSize(R.dimen.grid_spacing)
                recycler_view.addItemDecoration(GridSpacingItemDecoration(context, grid_space))
            } else if (flatGrid && hasDecoration) {
                recycler_view.removeItemDecorationAt(0)
            }
        }
        val adapter = recycler_view.adapter
        if (adapter != null)
            recycler_view.adapter = adapter
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val listViewItem: MenuItem? = menu.findItem(R.id.list_view_menu_item)
        // Keeps the checkbox in step with the subclass's current layout choice.
        listViewItem?.setChecked(isListView())
    }

    @SuppressLint("InflateParams", "NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val applicationContext = view.context.applicationContext
        recycler_view = view.findViewById(R.id.recycler_view)!!
        recycler_view.setHasFixedSize(true)
        // The layout manager is set before the adapter is attached.
        updateLayoutManager(applicationContext, isListView())

        val fastScroller = view.findViewById<FastScroller>(R.id.fast_scroller)
        fastScroller?.attachRecyclerView(recycler_view)

        adapter = createAdapter()
        adapter.setOnItemClickListener(createItemsHandler())
        adapter.setOnItemInfoClickListener { item: T ->
            actionMode?.finish()
            val clickHandler = createItemClickHandler()
            clickHandler?.invoke(item)
        }
        // While selectionMode is already on, the long press is not consumed and no second action
        // mode starts.
        adapter.setOnItemLongClickListener { item: T ->
            if (selectionMode) false
            else startSelectionMode()
        }

        adapter.setOnSelectionChangedListener { showSelectionCount(it) }
        // The adapter now exists, so this call can attach the drag helper when selectionMode is
        // on.
        enableDragAndDrop(selectionMode)
        recycler_view.adapter = adapter

        fabView = view.findViewById(R.id.fab)
        fabView?.also { fab ->
            fab.setOnClickListener { reloadAction.invoke() }

            // Dragging hides the FAB with animation, and settling at the very top brings it back;
            // any scroll that leaves the top hides it immediately, and state changes on an empty
            // list are ignored.
            recycler_view.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (adapter.itemCount == 0) return
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> hideFab(true)
                        RecyclerView.SCROLL_STATE_IDLE     -> if (recyclerView.computeVerticalScrollOffset() == 0) showFab()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (recyclerView.computeVerticalScrollOffset() > 0)
                        hideFab(false)
                }
            })

            // Only the fab_plus layout gets a drawn plus icon, set after the FAB's first layout.
            if (getFabLayout() == R.layout.fab_plus)
                fab.addOnLayoutChangeListener(FabIconLayoutListener(fab))
        }
    }

    /**
     * Draws a centred plus as two crossing bars; e.g. width 56, icon size 24 and a stroke
     * dimension of 4 give c = 28, mn = 16 and mx = 40, so the horizontal bar spans x 16..40 and y
     * 26..30. Only width is read, so the shape is drawn as if square.
     */
    class PlusIconShape(context: Context) : Shape() {
        var mIconSize: Float
        var mStrokeWidth: Float

        init {
            val res = context.resources
            mIconSize = res.getDimensionPixelSize(R.dimen.fab_plus_icon_size).toFloat()
            mStrokeWidth = res.getDimensionPixelSize(R.dimen.fab_plus_icon_stroke) / 2.0f
        }

        override fun draw(canvas: Canvas, paint: Paint) {
            val width = this.width

            val c  = width / 2.0f
            val mn = (width - mIconSize) / 2.0f
            val mx = width - mn

            canvas.drawRect(mn, c - mStrokeWidth, mx, c + mStrokeWidth, paint)
            canvas.drawRect(c - mStrokeWidth, mn, c + mStrokeWidth, mx, paint)
        }
    }

    /**
     * Runs once on the FAB's first layout: it builds a white anti-aliased drawable whose intrinsic
     * size of -1 lets it fill its bounds, sets it only when the FAB is an ImageView, and then
     * removes itself.
     */
    private class FabIconLayoutListener(private val mFabView:View) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
            val context: Context = v.context

            val shape = PlusIconShape(context)
            val d = ShapeDrawable(shape)
            d.intrinsicWidth = -1
            d.intrinsicHeight = -1
            val paint = d.paint
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true

            if (mFabView is ImageView) {
                mFabView.setImageDrawable(d)
            }

            mFabView.removeOnLayoutChangeListener(this)
        }
    }
}
