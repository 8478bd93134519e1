/*
 * List adapter for like rows, built like the invite adapter: the row layout is inflated once per
 * recycled view, its four child views cached in an ItemHolder tag, and filled from the LikeItem at
 * that position. Only the unfinished icon is clickable, and it passes the row index, tapped view
 * and holder to the listener.
 */
package com.torrora.android.sdk.facebook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.sdk.facebook.ui.item.LikeItem;
import com.torrora.android.sdk.resources.ResourceIds;

public class LikeAdapter extends ItemAdapter<LikeItem> {

    private OnLikeItemClickListener listener;

    public LikeAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnLikeItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, ResourceIds.LayoutIds.hwRecycleViewItemLike, null);
            convertView.setTag(new ItemHolder(convertView));
        }
        final ItemHolder holder = (ItemHolder) convertView.getTag();
        LikeItem item = items.get(position);
        holder.mainText.setText(item.getMainText());
        holder.subText.setText(item.getSubText());
        // Both images are set on every bind, so a recycled row never keeps the previous item's
        // icons; unlike the invite row, no icon here is optional.
        holder.praise.setImageResource(item.getPraise());
        holder.unfinished.setImageResource(item.getUnfinished());
        // Replaced on each bind so a recycled row reports its current position; taps are dropped
        // while no listener is set.
        holder.unfinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position, view, holder);
                }
            }
        });
        return convertView;
    }

    public interface OnLikeItemClickListener {
        void onItemClick(int index, View view, ItemHolder item);
    }

    public static class ItemHolder {
        final TextView mainText;
        final TextView subText;
        final ImageView praise;
        final ImageView unfinished;

        ItemHolder(View view) {
            mainText = (TextView) view.findViewById(ResourceIds.ViewIds.hwLikeTvMain);
            subText = (TextView) view.findViewById(ResourceIds.ViewIds.hwLikeTvSub);
            praise = (ImageView) view.findViewById(ResourceIds.ViewIds.hwLikeIvPraise);
            unfinished = (ImageView) view.findViewById(ResourceIds.ViewIds.hwLikeIvUnfini);
        }
    }
}
