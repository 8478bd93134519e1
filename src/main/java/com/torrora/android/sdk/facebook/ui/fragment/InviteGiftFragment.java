/*
 * Shows a list of invite gifts and passes taps on them to the host. onCreateView only inflates the
 * layout, and the ListView and InviteAdapter are created later in onActivityCreated, so showGift
 * and clearItems work only after that callback. Each GiftInfo given to showGift becomes one
 * InviteItem appended to the adapter. Row clicks come back from the adapter and reach the host
 * through InviteGiftListener, which is taken from the context in onAttach and cleared in onDetach.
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
import com.torrora.android.sdk.facebook.adapter.InviteAdapter;
import com.torrora.android.sdk.facebook.ui.item.InviteItem;
import com.torrora.android.sdk.facebook.ui.model.GiftInfo;
import com.torrora.android.sdk.resources.ResourceIds;

public class InviteGiftFragment extends BaseFragment {
    private View rootView;
    private InviteAdapter adapter;
    private ListView listView;
    private InviteGiftListener listener;

    public static InviteGiftFragment newInstance() {
        Bundle args = new Bundle();
        InviteGiftFragment fragment = new InviteGiftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentInviteGift, container ,false);
        return rootView;
    }

    @Override
    protected void initView(View rootView) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is set by onCreateView, which runs before this callback, so setupList can look
        // up the list inside it.
        setupList(rootView);
    }

    private void setupList(View rootView) {
        listView = (ListView)rootView.findViewById(ResourceIds.ViewIds.hwListViewInvertGift);
        listView.setVisibility(View.VISIBLE);
        adapter = new InviteAdapter(getContext());
        adapter.setOnItemClickListener(new InviteAdapter.OnInviteItemClickListener() {
            @Override
            public void onItemClick(int index, View view, InviteAdapter.ItemHolder item) {
                // listener is null between onDetach and the next onAttach, so clicks in that
                // window are dropped. Only the view and the row index are passed on; the adapter's
                // holder is not.
                if (listener != null) {
                    listener.onInviteItemClick(view, index);
                }
            }
        });
        listView.setAdapter(adapter);
    }

    public void showGift(GiftInfo giftInfo) {
        // adapter is still null before onActivityCreated, so calling this earlier throws
        // NullPointerException. Each call appends one row.
        adapter.addItem(buildItem(giftInfo));
    }

    private InviteItem buildItem(GiftInfo giftInfo) {
        Log.d("InviteGiftFragment", giftInfo.getInviteInfo());
        // The mail drawable is the same for every row; the invite progress pair (current, total)
        // is copied from GiftInfo unchanged.
        return new InviteItem(giftInfo.getTitle(),
                giftInfo.getContent(),
                ResourceIds.DrawableIds.hwIcoReadMail,
                getStatusIcon(giftInfo),
                giftInfo.getInviteCurrent(),
                giftInfo.getInviteTotal()
                );
    }

    private Integer getStatusIcon(GiftInfo item){
        // Boxing to Integer lets this return null instead of a drawable id when the gift cannot be
        // claimed.
        return item.canClaimInviteGift() ? ResourceIds.DrawableIds.hwBtnClaimSelector : null;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement InviteGiftListener, or this cast throws
        // ClassCastException during attach.
        listener = (InviteGiftListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void clearItems() {
        // adapter has the same order requirement as in showGift: it exists only after
        // onActivityCreated.
        adapter.clearItems();
    }

    public interface InviteGiftListener {
        void onInviteItemClick(View view, int index);
    }
}
