/*
 * Shared base for track list adapters that animate rows into and out of multi-select mode. When
 * selection mode changes within 250 ms of the base adapter's lastUpdateTime, rows play an
 * animation. Without drag support, the checkbox, track number, play indicator, container and
 * optional drag handle slide sideways together. With drag support, the checkbox width is resized
 * instead. TrackViewHolder stores the drag-state flags and the measured checkbox width.
 * onCreateViewHolder sets that width before collapsing the checkbox in drag mode. ResizeAnimation
 * changes a view's width frame by frame.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.cloudPlayerPro.R;

import java.util.ArrayList;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;

import unnamed.PermissionUtils;
import unnamed.ViewAnimUtils;

public abstract class TrackListAdapter extends BaseItemAdapter {
    public TrackListAdapter(Context context, ItemListener listener, boolean dragEnabled) {
        super(context, listener);
        this.dragEnabled = dragEnabled;
    }

    public boolean dragEnabled;

    /**
     * Subclasses decide whether rows show a drag handle. When they do, the handle's width is added
     * to the slide distance.
     */
    public abstract boolean hasDragHandle();

    public void bindItemWithAnimation(final TrackViewHolder holder, Cursor cursor) {
        super.bindFlags(holder, cursor);

        boolean hasHandle = hasDragHandle();
        // Animation runs only if the base adapter updated within the last 250 ms. Rebinds at other
        // times just set the final state.
        boolean animate = System.currentTimeMillis() - lastUpdateTime < 250;
        final ArrayList<View> animatedViews;

        final int cbWidth = holder.handleOffset;
        final int paddingLeft = holder.itemView.getPaddingLeft();
        // The slide distance is the checkbox width plus the row's left padding, plus the drag
        // handle's full width when there is one. Example: 48 + 16 + 40 moves each view 104 pixels.
        int offset = cbWidth + paddingLeft;

        // The list of views to slide is built only for animated binds without drag support, the
        // only branches that read it.
        if (animate && !dragEnabled) {
            animatedViews = new ArrayList<View>();
            animatedViews.add(holder.container);
            if (holder.playIndicator.getVisibility() == View.VISIBLE)
                animatedViews.add(holder.playIndicator);
            if (holder.trackNumber.getVisibility() == View.VISIBLE)
                animatedViews.add(holder.trackNumber);
            animatedViews.add(holder.checkBox);
            if (hasHandle) {
                offset += ViewAnimUtils.getFullWidth(holder.dragHandle);
                animatedViews.add(holder.dragHandle);
            }
        } else {
            animatedViews = null;
        }

        if (multiSelect) {
            holder.overflowButton.setVisibility(View.GONE);
            // The checked state is read again from selectedIds on every bind, because holders are
            // reused across items.
            holder.checkBox.setChecked(selectedIds.contains(holder.getItemId()));
            // Entry effects run only when the checkbox is still hidden, so rebinding a row already
            // in selection mode does not replay them.
            if (holder.checkBox.getVisibility() == View.GONE) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (hasHandle)
                    holder.dragHandle.setVisibility(View.VISIBLE);
                if (animate) {
                    if (hasHandle) {
                        holder.dragHandle.setAlpha(0);
                        holder.dragHandle.animate().alpha(1).setDuration(150);
                    }

                    if (!dragEnabled) {
                        ArrayList<Animator> animators = new ArrayList<Animator>();
                        for (View view : animatedViews) {
                            // Views start shifted left by the full offset and slide back to their
                            // normal place.
                            animators.add(ObjectAnimator.ofFloat(view, "translationX", -offset, 0));
                        }

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animators);
                        set.setDuration(150);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.start();
                    } else {
                        // In drag mode the checkbox grows from zero to its measured width instead
                        // of sliding.
                        ResizeAnimation resizeAnim = new ResizeAnimation(holder.checkBox, 0, cbWidth);
                        resizeAnim.setDuration(150);
                        resizeAnim.setInterpolator(new DecelerateInterpolator());
                        holder.checkBox.startAnimation(resizeAnim);
                    }
                } else {
                    if (hasHandle)
                        holder.dragHandle.setAlpha(1);
                    // Without animation in drag mode, the checkbox goes straight to full width.
                    if (dragEnabled)
                        ViewAnimUtils.setWidth(holder.checkBox, cbWidth);
                }
            }
        } else {
            // Outside selection mode, the overflow button is still hidden while the selection is
            // locked.
            holder.overflowButton.setVisibility(selectionLocked ? View.GONE : View.VISIBLE);

            if (holder.checkBox.getVisibility() == View.VISIBLE) {
                if (animate) {
                    if (hasHandle) {
                        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                        alphaAnim.setDuration(150);
                        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The handle is hidden only after its fade ends, so the fade stays
                                // visible.
                                holder.dragHandle.setVisibility(View.GONE);
                            }
                        });
                        holder.dragHandle.startAnimation(alphaAnim);
                    }

                    if (!dragEnabled) {
                        ArrayList<Animator> animators = new ArrayList<Animator>();
                        for (View view : animatedViews) {
                            animators.add(ObjectAnimator.ofFloat(view, "translationX", 0, -offset));
                        }

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animators);
                        set.setDuration(150);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.dragHandle.setVisibility(View.GONE);
                                holder.checkBox.setVisibility(View.GONE);
                                holder.playIndicator.setTranslationX(0);
                                holder.trackNumber.setTranslationX(0);
                                holder.dragHandle.setTranslationX(0);
                                holder.container.setTranslationX(0);
                                holder.checkBox.setTranslationX(0);
                                holder.checkBox.setChecked(false);
                            }
                        });
                        set.start();
                    } else {
                        // In drag mode the checkbox shrinks to zero width and is hidden and
                        // unchecked once the shrink ends.
                        ResizeAnimation resizeAnim = new ResizeAnimation(holder.checkBox, cbWidth, 0);
                        resizeAnim.setDuration(150);
                        resizeAnim.setInterpolator(new DecelerateInterpolator());
                        resizeAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.checkBox.setVisibility(View.GONE);
                                holder.checkBox.setChecked(false);
                            }
                        });
                        holder.checkBox.startAnimation(resizeAnim);
                    }
                } else {
                    // Without animation, the selection controls are hidden and cleared at once.
                    holder.dragHandle.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    /**
     * position holds the drag state flags of DraggableItemViewHolder. handleOffset is set in onCreateViewHolder and
     * serves as both the drag-mode checkbox width and the base slide distance.
     */
    public static class TrackViewHolder extends ItemViewHolder implements DraggableItemViewHolder {
        public final ImageView dragHandle;
        public final TextView trackNumber;
        public final ImageView playIndicator;

        @Override
        public int getDragStateFlags() {
            // The drag library reads and writes these flags through this pair of methods.
            return position;
        }

        @Override
        public void setDragStateFlags(int position) {
            this.position = position;
        }

        @Override
        public DraggableItemState getDragState() {
            // A new state object is built from the stored flags on every call.
            final DraggableItemState state = new DraggableItemState();
            state.setFlags(position);
            return state;
        }

        public int position;
        public int handleOffset;

        public TrackViewHolder(View view) {
            super(view);

            dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            trackNumber = (TextView) view.findViewById(R.id.track_number);
            playIndicator = (ImageView) view.findViewById(R.id.play_indicator);

            Resources res = view.getContext().getResources();
            // Colors are read through Resources.getColor, and the handle and play indicator are
            // tinted once per holder.
            int color = res.getColor(R.color.overflow);
            PermissionUtils.setTint(dragHandle, color);
            color = res.getColor(R.color.play_indicator);
            PermissionUtils.setTint(playIndicator, color);
        }
    }

    public static class ResizeAnimation extends Animation {
        public View view;
        public int toValue;
        public int fromValue;

        public ResizeAnimation(View view, int fromVal, int toVal) {
            this.view = view;
            toValue = toVal;
            fromValue = fromVal;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // The width moves linearly with the interpolated time. Example: from 0 to 120 at time
            // 0.5 gives 60. The interpolator set on the animation shapes the timing.
            int val = fromValue + (int) ((toValue - fromValue) * interpolatedTime);
            ViewAnimUtils.setWidth(view, val);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework that this animation changes the view's bounds.
            return true;
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        TrackViewHolder viewHolder = new TrackViewHolder(view);

        // The checkbox width is measured before any drag-mode collapse, so handleOffset holds the
        // full expanded width that later animations return to.
        viewHolder.handleOffset = ViewAnimUtils.getFullWidth(viewHolder.checkBox);

        if (dragEnabled) {
            // the checkbox starts collapsed; its width is animated when selection mode toggles
            viewHolder.checkBox.setPadding(0, 0, ViewAnimUtils.getEndMargin(viewHolder.checkBox), 0);
            ViewAnimUtils.setEndMargin(viewHolder.checkBox, 0);
            ViewAnimUtils.setWidth(viewHolder.checkBox, 0);

            // The image view is made visible on every row in drag mode.
            viewHolder.image.setVisibility(View.VISIBLE);
        }

        bindClickListeners(viewHolder, view);
        return viewHolder;
    }
}
