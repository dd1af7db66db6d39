/*
 * Shows integer frequency values as buttons that read the value divided by 100, with one button
 * selected at a time. A click first hands the value and position to the ValueClickListener and
 * then moves the highlight. setValues replaces the list and clears the selection to -1.
 */
package com.wellarix.soundboxblecontrol_android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.wellarix.soundboxblecontrol_android.R;

import java.util.ArrayList;
import java.util.List;

public class FrequencyAdapter extends BaseAdapter implements View.OnClickListener {


    private List<Integer> values = new ArrayList<Integer>();
    private Activity activity = null;
    /**
     * -1 means nothing selected. setValues sets it to -1, and setSelectedPosition clamps it into
     * the list's range.
     */
    private int selectedPosition = -1;

    private ValueClickListener listener = null;
    public FrequencyAdapter(Activity activity) {
        this.activity = activity;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // With 5 values, 7 becomes 4 and -3 becomes 0. On an empty list, a negative input ends at
        // 0 and any other input ends at -1.
        if(this.selectedPosition < 0) {
            this.selectedPosition = 0;
        }else if(this.selectedPosition >= this.values.size()) {
            this.selectedPosition = this.values.size() - 1;
        }
        notifyDataSetChanged();
    }

    public void setOnValueClickListener(ValueClickListener listener) {
        this.listener = listener;
    }

    public void setValues(List<Integer> values) {
        this.selectedPosition = -1;
        this.values.clear();
        if(values != null) {
            this.values.addAll(values);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_fm_list, null);
        }
        Integer value = values.get(position);

        Button fmValue = (Button) convertView.findViewById(R.id.fm_value);
        // For example, 10150 gives 101.5. String.format uses the default locale, so the decimal
        // separator can be a comma.
        fmValue.setText(String.format("%.1f", value.intValue() / 100F));
        // The tag is rewritten on every bind because a recycled button may still hold an older
        // position.
        fmValue.setTag(position);
        fmValue.setOnClickListener(this);
        if(selectedPosition == position) {
            fmValue.setSelected(true);
        }else {
            fmValue.setSelected(false);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        Integer position = (Integer) view.getTag();
        if(position != null) {
            if(listener != null) {
                // The listener runs before the selection moves, so getSelectedPosition inside the
                // callback still returns the previous position.
                listener.onValueClick(values.get(position), position);
            }
            setSelectedPosition(position);
        }
    }

    public interface ValueClickListener {
        void onValueClick(Integer value, int position);
    }
}
