/*
 * Holds the views of one media row or grid card in a RecyclerView and binds track artwork into it.
 * The constructor inflates a list-row or card layout and finds its child views. For list rows it
 * also builds a themed ripple background with a highlighted selected state. bindArtwork shows
 * artwork from the shared ArtworkCache at once when it is cached; otherwise it requests it and
 * uses the result only if the holder still sits at the same layout position. setArtworkDrawable
 * marks any replaced CachedArtwork inactive, so displayed artwork is released when it is swapped
 * out.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.CheckableImageView;

import com.google.android.material.color.MaterialColors;

import kotlin.jvm.internal.Ref;
import unnamed.ColorUtils;
import unnamed.PermissionUtils;

public abstract class MediaItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * findViewById returns null for ids the inflated layout lacks; clickTarget and playIndicator
     * are null-checked before use.
     */
    public final View clickTarget;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView playIndicator;
    public final CheckableImageView artwork;
    public final ImageView overflowButton;
    public final View dragHandle;

    public Object tag;

    /**
     * Handle of the latest artwork request started by bindArtwork, readable through
     * getPendingLoad.
     */
    public ArtworkCache.Cancelable pendingLoad;

    /**
     * Shows artwork by default.
     */
    public MediaItemViewHolder(ViewGroup parent, boolean isList) {
        this(parent, isList, true);
    }

    public MediaItemViewHolder(ViewGroup parent, boolean isList, boolean showArtwork) {
        // isList picks the layout. The row is not attached to parent here, because RecyclerView
        // adds it itself.
        super(LayoutInflater.from(parent.getContext()).inflate(isList ? R.layout.list_item : R.layout.card_grid_item, parent, false));

        clickTarget = this.itemView.findViewById(R.id.click);
        titleView = this.itemView.findViewById(R.id.line1);
        subtitleView = this.itemView.findViewById(R.id.line2);
        playIndicator = this.itemView.findViewById(R.id.play_indicator);
        artwork = this.itemView.findViewById(R.id.image);
        overflowButton = this.itemView.findViewById(R.id.overflow);
        dragHandle = this.itemView.findViewById(R.id.drag_handle);

        Context context = this.itemView.getContext();
        // Only list rows get the custom background; grid cards just show the overflow button.
        if (isList) {
            artwork.setVisibility(showArtwork ? View.VISIBLE : View.GONE);
            final boolean isDarkTheme = SettingsUtils.isDarkTheme(context);
            // Falls back to opaque black when the theme lacks containerBackground. The selected
            // color is that background moved 10% toward white on dark themes and toward black on
            // light ones.
            int background = MaterialColors.getColor(context, R.attr.containerBackground, 0xff000000);
            int selectedColor = isDarkTheme ? ColorUtils.lighten(background, 0.1f) : ColorUtils.darken(background, 0.1f);
            int normalColor = isDarkTheme ? 0xffffffff : 0xff000000;
            // The ripple is the contrast color at alpha 0x40, about 25%.
            int rippleColor = androidx.core.graphics.ColorUtils.setAlphaComponent(normalColor, 0x40);

            StateListDrawable handleDrawable = new StateListDrawable();
            handleDrawable.addState(
                    new int[]{android.R.attr.state_selected},
                    new ColorDrawable(selectedColor));

            // The unselected state is fully transparent. It is added last because
            // StateListDrawable picks the first matching state, and the empty spec matches every
            // state.
            ColorDrawable transparentDrawable = new ColorDrawable(0);
            transparentDrawable.setAlpha(0);
            handleDrawable.addState(
                    new int[0],
                    transparentDrawable);

            // Fades back out over 800 ms when the row leaves the selected state.
            handleDrawable.setExitFadeDuration(800);
            // The opaque mask keeps the ripple within the row's bounds.
            this.itemView.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), handleDrawable, new ColorDrawable(normalColor)));

            if (playIndicator != null) {
                PermissionUtils.setTint(playIndicator, context.getResources().getColor(R.color.play_indicator));
            }
        }
        else {
            overflowButton.setVisibility(View.VISIBLE);
        }
        // Both layouts get the shared checkmark for the checkable artwork.
        artwork.setCheckmarkDrawable(ArtworkCache.getInstance().getCheckDrawable());

        PermissionUtils.setTint(overflowButton, context.getResources().getColor(R.color.overflow));
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public final ArtworkCache.Cancelable getPendingLoad() {
        return pendingLoad;
    }

    public final View getDragHandle() {
        return dragHandle;
    }

    public final CheckableImageView getArtwork() {
        return artwork;
    }

    public final Object getTag() {
        return tag;
    }

    public final TextView getTitleView() {
        return titleView;
    }

    public final TextView getSubtitleView() {
        return subtitleView;
    }

    public final ImageView getOverflowButton() {
        return overflowButton;
    }

    public final ImageView getPlayIndicator() {
        return playIndicator;
    }

    public final void bindArtwork(String path) {
        if (path != null) {
            setRippleColor(0xffffffff);
            String tracksUri = "file://" + path;
            ArtworkCache.CachedArtwork cached = ArtworkCache.getInstance().getCachedForUri(tracksUri, 0);
            if (cached != null) {
                setArtworkDrawable(cached);
            }
            else {
                // Snapshot of getLayoutPosition() taken before the request; the callback compares it with getLayoutPosition()
                // again to spot a rebind while loading.
                final Ref.IntRef tag = new Ref.IntRef();
                tag.element = getLayoutPosition();
                // A null result clears the image; a result for the same position fades in from
                // transparent over 100 ms.
                pendingLoad = ArtworkCache.getInstance().requestArtwork(tracksUri, 0, artwork -> {
                    if (artwork == null) {
                        clearArtwork();
                    } else if (MediaItemViewHolder.this.getLayoutPosition() != tag.element) {
                        // the holder was rebound meanwhile, so discard this result
                        artwork.setActive(false);
                    } else {
                        MediaItemViewHolder.this.artwork.setAlpha(0.0f);
                        setArtworkDrawable(artwork);
                        MediaItemViewHolder.this.artwork.animate().alpha(1.0f).setDuration(100);
                    }
                });
            }
        }
        else {
            setRippleColor(0xff000000);
            clearArtwork();
        }
    }

    public final void setPendingLoad(ArtworkCache.Cancelable operation) {
        pendingLoad = operation;
    }

    public void clearArtwork() {
        setArtworkDrawable(null);
    }

    /**
     * The same-drawable check matters: without it, the drawable just set would be marked inactive.
     * The new drawable goes in before the old CachedArtwork is marked inactive; other drawable
     * types are simply dropped.
     */
    public final void setArtworkDrawable(Drawable drawable) {
        Drawable oldDrawable = artwork.getDrawable();
        if (oldDrawable == drawable) return;
        artwork.setImageDrawable(drawable);

        if (oldDrawable instanceof ArtworkCache.CachedArtwork) {
            ((ArtworkCache.CachedArtwork)oldDrawable).setActive(false);
        }
    }

    /**
     * mutate gives this background its own state, so changing the color leaves other views that
     * share the drawable untouched. Only RippleDrawable backgrounds change; other backgrounds and
     * a null clickTarget are ignored.
     */
    public final void setRippleColor(int color) {
        Drawable background = clickTarget != null ? clickTarget.getBackground() : null;
        if (background instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) background;
            rippleDrawable.mutate();
            rippleDrawable.setColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{color}));
        }
    }
}
