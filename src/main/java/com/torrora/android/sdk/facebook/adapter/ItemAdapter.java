/*
 * Base list adapter that owns the context and item list used by subclasses' getView. Adding or
 * clearing an item notifies the list at once; ids are just positions, so they shift when the list
 * is cleared and refilled.
 */
package com.torrora.android.sdk.facebook.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼包列表的公共部分
 */
abstract class ItemAdapter<T> extends BaseAdapter {

    protected final Context context;
    protected final List<T> items = new ArrayList<T>();

    ItemAdapter(Context context) {
        this.context = context;
    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
