/*
 * List adapter for invite rows. getView inflates the row layout only when no view is recycled,
 * caches its child views in an ItemHolder kept as the view's tag, and fills them from the
 * InviteItem at that position. Taps on the mail or award icon reach the registered listener with
 * the row index, tapped view and holder; the item list itself lives in ItemAdapter.
 */
package com.torrora.android.sdk.facebook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.sdk.facebook.ui.item.InviteItem;
import com.torrora.android.sdk.resources.ResourceIds;

public class InviteAdapter extends ItemAdapter<InviteItem> {

    private OnInviteItemClickListener listener;

    public InviteAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnInviteItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ItemHolder tag, so findViewById runs once per row
        // view, not once per bind.
        if (convertView == null) {
            convertView = View.inflate(context, ResourceIds.LayoutIds.hwRecycleViewItemInvite, null);
            convertView.setTag(new ItemHolder(convertView));
        }
        final ItemHolder holder = (ItemHolder) convertView.getTag();
        InviteItem item = items.get(position);
        holder.mainText.setText(item.getMainText());
        holder.subText.setText(item.getSubText());
        holder.mail.setImageResource(item.getMail());
        // The award is optional: null hides the icon, and the image is set only when present,
        // since unboxing a null award for setImageResource would throw.
        holder.award.setVisibility(item.getAward() == null ? View.GONE : View.VISIBLE);
        if (item.getAward() != null) {
            holder.award.setImageResource(item.getAward());
        }
        holder.curNum.setText(item.getCurNum());
        holder.totalNum.setText(item.getTotalNum());
        // A new listener is bound on every getView, so a recycled row reports its current position
        // rather than the one it was built for; with no listener set, taps do nothing.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position, view, holder);
                }
            }
        };
        holder.mail.setOnClickListener(click);
        holder.award.setOnClickListener(click);
        return convertView;
    }

    public interface OnInviteItemClickListener {
        void onItemClick(int index, View view, ItemHolder item);
    }

    public static class ItemHolder {
        final TextView mainText;
        final TextView subText;
        final ImageView mail;
        final ImageView award;
        final TextView curNum;
        final TextView totalNum;

        ItemHolder(View view) {
            mainText = (TextView) view.findViewById(ResourceIds.ViewIds.hwInviteTvMain);
            subText = (TextView) view.findViewById(ResourceIds.ViewIds.hwInviteTvSub);
            mail = (ImageView) view.findViewById(ResourceIds.ViewIds.hwInviteIvMail);
            award = (ImageView) view.findViewById(ResourceIds.ViewIds.hwInviteIvAward);
            curNum = (TextView) view.findViewById(ResourceIds.ViewIds.hwInviteNumCur);
            totalNum = (TextView) view.findViewById(ResourceIds.ViewIds.hwInviteNumTotal);
        }
    }
}
