package com.valreVel.cloudPlayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;

import unnamed.BaseListAdapter;
import unnamed.FormatUtils;
import unnamed.ViewAnimUtils;

/**
 * RecyclerView adapter that shows radio browse items as section headers or clickable station rows.
 * getItemViewType returns a layout resource id, which onCreateViewHolder both inflates and uses to
 * decide whether to attach a click handler. bindItem fills headers with formatted text only, and
 * rows with a title, an optional format, a subtitle and an image. Stable ids come from the guide
 * id, or from the text when the guide id is empty.
 */
public class RadioBrowseAdapter extends BaseListAdapter {
    public OnItemClickListener listener;

    public RadioBrowseAdapter(OnItemClickListener listener) {
        this.listener = listener;
        // Stable ids depend on getItemId returning the same value for the same item across data
        // changes.
        setHasStableIds(true);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView bitrateView;
        public final ImageView imageView;
        /**
         * Updated on every bind, so a click reports the item shown now, not the one the holder was
         * first created for.
         */
        public RadioTimeHelper.BrowseItem item;
        public final TextView subtitleView;
        public final TextView titleView;

        public ItemViewHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.line1);
            this.subtitleView = (TextView) v.findViewById(R.id.line2);
            this.bitrateView = (TextView) v.findViewById(R.id.bitrate);
            this.imageView = (ImageView) v.findViewById(R.id.image);
        }
    }

    public void bindItem(ItemViewHolder holder, int position) {
        Context context = holder.itemView.getContext().getApplicationContext();
        RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem) getItem(position);
        holder.item = item;
        // Headers return after the title, so the bitrate, subtitle and image views are never
        // touched for them.
        if (item.isHeader) {
            holder.titleView.setText(FormatUtils.formatHeader(context, item.text));
            return;
        }
        holder.titleView.setText(item.text);
        String bitrate = item.getFormat();
        if (bitrate != null) {
            // Holders are recycled, so each branch must set visibility explicitly.
            holder.bitrateView.setVisibility(View.VISIBLE);
            holder.bitrateView.setText(bitrate);
        } else {
            holder.bitrateView.setVisibility(View.GONE);
        }
        String subtext = item.getSubtext();
        // Visibility is set on the subtitle's parent, so the whole container collapses when the
        // subtext is null or empty.
        View subtitleContainer = (View) holder.subtitleView.getParent();
        if (TextUtils.isEmpty(subtext)) {
            subtitleContainer.setVisibility(View.GONE);
        } else {
            subtitleContainer.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(subtext);
        }
        if (item.image == null) {
            holder.imageView.setVisibility(View.GONE);
            // Clearing the drawable stops a recycled holder from showing an earlier row's image.
            holder.imageView.setImageDrawable(null);
            return;
        }
        // The size from getLayoutSize is used for both width and height, so the image is resized
        // to a square and center-cropped.
        int cornerRadiusPixels = ViewAnimUtils.getLayoutSize(holder.imageView);
        holder.imageView.setVisibility(View.VISIBLE);
        App.getImageLoader(context).load(item.image).resize(cornerRadiusPixels, cornerRadiusPixels).centerCrop().into(holder.imageView);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a layout id, so the inflated layout always matches the type given by
        // getItemViewType.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(v);
        // Only station rows are clickable; header rows get no listener.
        if (viewType == R.layout.list_item_radio) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    // The listener is read at click time, so clicks are ignored while it is null.
                    if (RadioBrowseAdapter.this.listener != null) {
                        RadioBrowseAdapter.this.listener.onItemClick(holder.item);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem) getItem(position);
        return item.isHeader ? R.layout.list_section : R.layout.list_item_radio;
    }

    @Override
    public long getItemId(int position) {
        RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem) getItem(position);
        // A row with guide id "s12" gets the hash of "s12"; with an empty guide id the text is
        // hashed, so two such rows with the same text get the same id.
        return (TextUtils.isEmpty(item.guide_id) ? item.text : item.guide_id).hashCode();
    }

    public interface OnItemClickListener {
        void onItemClick(RadioTimeHelper.BrowseItem browseItem);
    }
}
