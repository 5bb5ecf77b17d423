/*
 * Shows an inflated menu resource in a bottom sheet, either as a list with an optional bold title
 * row or as a grid. Static factories and fluent setters store every option in the fragment's
 * arguments Bundle, and onCreateDialog reads them back: it builds a MenuBuilder, marks checked
 * items, drops removed ones and attaches a MenuAdapter to the RecyclerView. Tapping an item row
 * dismisses the sheet and passes the item to the host activity if it implements
 * OnMenuItemSelectedListener. The setters call getArguments() without a null check, so they must
 * follow a factory call, which attaches the Bundle.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/**
 * The dialog passes itself to the adapter as the click listener, so item taps arrive in
 * onMenuItemClick.
 */
public class MenuBottomSheetDialog extends BottomSheetDialogFragment implements
        MenuItem.OnMenuItemClickListener {

    /**
     * The host activity implements this to receive the chosen item; onMenuItemClick ignores the
     * boolean it returns.
     */
    public interface OnMenuItemSelectedListener {
        boolean onMenuItemSelected(
                MenuBottomSheetDialog menuBottomSheetDialog,
                MenuItem item);
    }

    /**
     * Maps adapter positions to menu items, with position 0 reserved for a header row whenever
     * title is non-null; header and item rows inflate the same layoutResId.
     */
    public static class MenuAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * titleView is used without a null check in every bind, so the row layout must contain
         * R.id.title; icon and checkBox are optional.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon ;
            public final TextView titleView;
            public final CompoundButton checkBox;

            public ItemViewHolder(View view) {
                super(view);

                this.icon = view.findViewById(R.id.icon);
                this.titleView = view.findViewById(R.id.title);
                this.checkBox = view.findViewById(R.id.checkbox);

                // Any tint list on the icon is swapped for a color filter of its default color, so
                // per-state tint colors are lost but drawables set later are still colored.
                if (this.icon != null) {
                    ColorStateList tint = ImageViewCompat.getImageTintList(this.icon);
                    if (tint != null) {
                        ImageViewCompat.setImageTintList(this.icon, null);
                        this.icon.setColorFilter(tint.getDefaultColor());
                    }
                }
            }
        }

        public Menu menu;
        public MenuItem.OnMenuItemClickListener listener;
        public int layoutResId;

        /**
         * A non-null title adds a header row at position 0 and shifts every menu index by one.
         */
        public String title;
        /**
         * Drawable resource for the header icon; 0 hides it.
         */
        public int iconId;


        /**
         * Header-less form with a null title and iconId 0, which grid mode uses.
         */
        public MenuAdapter(Menu menu, MenuItem.OnMenuItemClickListener listener,
                              int menuItemLayoutResId) {
            this(null, 0, menu, listener, menuItemLayoutResId);
        }

        public MenuAdapter(String title, int iconId, Menu menu,
                              MenuItem.OnMenuItemClickListener listener,
                              int menuItemLayoutResId) {
            this.title = title;
            this.iconId = iconId;
            this.menu = menu;
            this.listener = listener;
            this.layoutResId = menuItemLayoutResId;
        }

        @Override
        public int getItemCount() {
            // For example, 5 menu items plus a title give 6 rows.
            return menu.size() + (title != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the header, so onCreateViewHolder styles it and gives it no click
            // listener.
            if ((title != null) && (position == 0)) {
                return 1; // header
            }
            return 0;// item
        }

        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder viewHolder, int position) {
            // Every holder comes from onCreateViewHolder, which only creates ItemViewHolder, so
            // the cast holds.
            bindItem((ItemViewHolder) viewHolder, position);
        }

        public void bindItem(ItemViewHolder holder, int position) {
            if ((title != null) && (position == 0)) {
                final SpannableString s =
                        new SpannableString(title);

                s.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        0, s.length(),
                        0);

                holder.titleView.setText(s);
                if (holder.icon != null) {
                    // An iconId of 0 hides the header icon rather than showing an empty view.
                    if (iconId != 0) {
                        holder.icon.setImageResource(iconId);
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.GONE);
                    }
                }

                // Header rows stop here, so the menu-item binding below never runs for position 0.
                return;
            }

            // Removes the header offset; with a title, position 3 reads menu item 2.
            MenuItem menuItem = menu.getItem(position - (title != null ? 1 : 0));
            if (holder.icon != null) {
                Drawable icon = menuItem.getIcon();
                if (icon != null) {
                    holder.icon.setImageDrawable(icon);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            }
            if (holder.checkBox != null) {
                // The checkbox mirrors the item's checked state only for checkable items; other
                // items hide it.
                if (menuItem.isCheckable()) {
                    holder.checkBox.setChecked(menuItem.isChecked());
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
            holder.titleView.setText(menuItem.getTitle());
        }

        @Override
        public ItemViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {

            // Passes the parent for layout params but does not attach the view, because
            // RecyclerView adds it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    layoutResId, parent, false);

            final ItemViewHolder holder = new ItemViewHolder(view);
            // Styling is applied once per holder here rather than in bindItem, which relies on
            // RecyclerView reusing a holder only for rows of the same view type.
            switch (viewType) {
                case 0:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (listener != null) {
                                // The position is read at click time, not bind time, so it
                                // reflects any shifts since binding.
                                int position = holder.getAdapterPosition();
                                if ((title != null) && (position == 0)) {
                                    return;
                                }
                                MenuItem menuItem = menu.getItem(position - (title != null ? 1 : 0));
                                listener.onMenuItemClick(menuItem);
                            }
                        }
                    });
                    break;
                default:
                    int color = holder.titleView.getCurrentTextColor();
                    // Alpha becomes (int)(255 * 0.55) = 140 while the original RGB is kept,
                    // dimming the header text.
                    holder.titleView.setTextColor(Color.argb(
                            (int) (255.0D * 0.55D), Color.red(color),
                            Color.green(color), Color.blue(color)));
                    if (holder.checkBox != null) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                    break;
            }
            return holder;
        }
    }

    /**
     * menuType 1 means list and 2 means grid; any other value leaves the RecyclerView with no
     * layout manager or adapter.
     */
    public static MenuBottomSheetDialog newInstance(
            int menuResId, int menuType) {
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog();
        Bundle args = new Bundle();
        args.putInt("MenuResId", menuResId);
        args.putInt("MenuType", menuType);
        dialog.setArguments(args);
        return dialog;
    }

    public static MenuBottomSheetDialog newGridInstance(
            int menuResId, int spanCount) {
        MenuBottomSheetDialog dialog = newInstance(menuResId, 2);
        // Adds SpanCount to the Bundle that newInstance has already attached.
        dialog.getArguments().putInt("SpanCount", spanCount);
        return dialog;
    }

    public static MenuBottomSheetDialog newListInstance(
            int menuResId) {
        return newInstance(menuResId, 1);
    }

    /**
     * Stores a caller Bundle under the key Bundle, which getBundle returns, for example inside
     * onMenuItemSelected.
     */
    public MenuBottomSheetDialog setBundle(Bundle bundle) {
        getArguments().putBundle("Bundle", bundle);
        return this;
    }

    /**
     * Keeps a de-duplicated list of item ids that onCreateDialog marks checked; without arguments
     * the first line throws NullPointerException.
     */
    public MenuBottomSheetDialog addCheckedItem(int id) {
        Bundle args = getArguments();
        ArrayList<Integer> checkedItems = args.getIntegerArrayList("CheckedItems");
        if (checkedItems == null) {
            checkedItems = new ArrayList<>();
        }

        if (!checkedItems.contains(id)) {
            checkedItems.add(id);
        }
        // Putting the list back is what saves a list created just above.
        args.putIntegerArrayList("CheckedItems", checkedItems);

        return this;
    }

    public Bundle getBundle() {
        Bundle args = getArguments();
        // Returns null when there are no arguments instead of throwing like the setters.
        return args != null ? args.getBundle("Bundle") : null;
    }

    public int getMenuResId() {
        Bundle args = getArguments();
        // Returns 0 when there are no arguments or no MenuResId is stored.
        return args != null ? args.getInt("MenuResId") : 0;
    }

    public MenuBottomSheetDialog setIconId(int iconId) {
        getArguments().putInt("IconId", iconId);
        return this;
    }

    /**
     * Same pattern as addCheckedItem, but the key is RemoveItems and onCreateDialog removes these
     * ids from the menu.
     */
    public MenuBottomSheetDialog addRemovedItem(int id) {
        Bundle args = getArguments();
        ArrayList<Integer> removedItems = args.getIntegerArrayList("RemoveItems");
        if (removedItems == null) {
            removedItems = new ArrayList<>();
        }

        if (!removedItems.contains(id)) {
            removedItems.add(id);
        }
        args.putIntegerArrayList("RemoveItems", removedItems);

        return this;
    }

    public MenuBottomSheetDialog setTitle(String title) {
        getArguments().putString("Title", title);
        return this;
    }

    /**
     * Dismisses first, then notifies the host; a null or non-implementing activity fails the
     * instanceof check and is skipped. Always returns true, marking the click as handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        dismiss();

        FragmentActivity parent = getActivity();
        if (parent instanceof OnMenuItemSelectedListener) {
            ((OnMenuItemSelectedListener) parent).onMenuItemSelected(this, item);
        }
        return true;
    }


     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Context context = requireContext();

        View contentView = View.inflate(context, R.layout.dialog_bottom_sheet_menu, null);
        dialog.setContentView(contentView);

        // The sheet container exists only once the dialog is shown; it then opens fully expanded,
        // skips the collapsed state and has zero peek height, so it does not settle half-open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(((Dialog) dialog).findViewById(R.id.design_bottom_sheet));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setPeekHeight(0);
            }
        });

        Bundle args = getArguments();
        if (args == null) {
            // A fragment created with the plain constructor instead of a factory has no arguments
            // and fails here.
            throw new IllegalStateException("null args");
        }

        int menuResId = args.getInt("MenuResId");
        int menuType = args.getInt("MenuType");

        ArrayList<Integer> checkedItems = args.getIntegerArrayList("CheckedItems");
        ArrayList<Integer> removedItems = args.getIntegerArrayList("RemoveItems");

        // MenuBuilder gives a Menu that can be inflated outside an activity's options menu.
        Menu menu = new MenuBuilder(context);
        (new MenuInflater(context)).inflate(menuResId, menu);
        if (checkedItems != null) {
            for (Integer checkedItem : checkedItems) {
                MenuItem item = menu.findItem(checkedItem);
                // Checked ids that are not in the menu are ignored.
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Removal runs after checking, so an id in both lists ends up removed.
        if (removedItems != null) {
            for (Integer removedItem : removedItems) {
                menu.removeItem(removedItem);
            }
        }

        String title = args.getString("Title");
        int iconId = args.getInt("IconId", 0);

        // The dialog_bottom_sheet_menu layout must contain recycler_view, or the next line throws.
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        list.setHasFixedSize(true);

        switch (menuType) {
            case 1:
                list.setLayoutManager(new LinearLayoutManager(context));
                list.setAdapter(new MenuAdapter(title, iconId, menu, this, R.layout.bottom_sheet_menu_list_item));
                break;
            case 2:
                // SpanCount falls back to 2 when newInstance was called with type 2 directly
                // rather than through newGridInstance.
                int spanCount = args.getInt("SpanCount", 2);
                list.setLayoutManager(new GridLayoutManager(context, spanCount));
                // Grid mode ignores Title and IconId, so it never shows a header row.
                list.setAdapter(new MenuAdapter(menu, this, R.layout.bottom_sheet_menu_grid_item));
                break;
        }


        return dialog;
    }
}
