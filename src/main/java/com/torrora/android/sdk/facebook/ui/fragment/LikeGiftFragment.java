/*
 * Shows a list of like gifts and passes row taps to the host. The layout is inflated in
 * onCreateView, and the ListView and LikeAdapter are built in onActivityCreated, so showGift and
 * clearItems need that callback to have run first. Each GiftInfo becomes one LikeItem appended to
 * the adapter. Clicks reach the host through LikeGiftListener, which is held between onAttach and
 * onDetach.
 */
package com.torrora.android.sdk.facebook.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.facebook.adapter.LikeAdapter;
import com.torrora.android.sdk.facebook.ui.item.LikeItem;
import com.torrora.android.sdk.facebook.ui.model.GiftInfo;
import com.torrora.android.sdk.resources.ResourceIds;

public class LikeGiftFragment extends BaseFragment{

    private View rootView;
    private LikeAdapter adapter;
    private ListView listView;
    private LikeGiftListener listener;

    public static LikeGiftFragment newInstance() {
        Bundle args = new Bundle();
        LikeGiftFragment fragment = new LikeGiftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentLikeGift, container ,false);
        return rootView;
    }

    @Override
    protected void initView(View rootView) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on rootView stored by onCreateView, which the framework runs before this
        // callback.
        setupList(rootView);
    }

    private void setupList(View rootView) {
        listView = (ListView)rootView.findViewById(ResourceIds.ViewIds.hwListViewLikeGift);
        listView.setVisibility(View.VISIBLE);
        adapter = new LikeAdapter(getContext());
        adapter.setOnItemClickListener(new LikeAdapter.OnLikeItemClickListener() {
            @Override
            public void onItemClick(int index, View view, LikeAdapter.ItemHolder item) {
                // A click that arrives after onDetach finds listener null and is ignored.
                if (listener != null) {
                    listener.onLikeItemClick(view, index);
                }
            }
        });
        listView.setAdapter(adapter);
    }

    public void showGift(GiftInfo giftInfo) {
        // Throws NullPointerException if called before onActivityCreated has created the adapter.
        adapter.addItem(buildItem(giftInfo));
    }

    private LikeItem buildItem(GiftInfo giftInfo) {
        Log.d("LikeGiftFragment", giftInfo.getLikeInfo());
        // The row carries title, content, a fixed like drawable and a status drawable; unlike
        // invite rows it has no progress counts.
        return new LikeItem(giftInfo.getTitle(),
                giftInfo.getContent(),
                ResourceIds.DrawableIds.hwLikeGift,
                getStatusIcon(giftInfo)
                );
    }

    private Integer getStatusIcon(GiftInfo item){
        // Both branches yield a drawable id, so a like row always gets a status icon: the claim
        // selector when canClaimLikeGift is true, hwUnfini otherwise.
        return item.canClaimLikeGift() ? ResourceIds.DrawableIds.hwBtnClaimSelector : ResourceIds.DrawableIds.hwUnfini;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement LikeGiftListener, or this cast throws
        // ClassCastException.
        listener = (LikeGiftListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void clearItems() {
        // Needs the adapter from onActivityCreated, like showGift.
        adapter.clearItems();
    }

    public interface LikeGiftListener {
        void onLikeItemClick(View view, int index);
    }
}
