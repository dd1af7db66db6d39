// A small stand-in replacement for the swipe-list library's BaseSwipeAdapter, written from its
// one caller (DeviceListAdapter); only the members that caller uses.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * getView makes a row through generateView only when there is none to reuse, then always fills
 * it through fillValues.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    // The SwipeLayout each shown position is bound to
    private final Map<Integer, SwipeLayout> swipeLayouts = new HashMap<Integer, SwipeLayout>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        // A reused row no longer belongs to its old position
        swipeLayouts.values().remove(swipeLayout);
        swipeLayouts.put(position, swipeLayout);
        fillValues(position, v);
        return v;
    }

    public void closeItem(int position) {
        SwipeLayout swipeLayout = swipeLayouts.get(position);
        if (swipeLayout != null) {
            swipeLayout.close(true);
        }
    }
}
