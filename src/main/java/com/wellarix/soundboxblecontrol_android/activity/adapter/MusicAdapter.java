/*
 * Lists DeviceNameDecoder entries by title, or by decoded name when there is no title, and
 * highlights one selected row. Clicking a row reports the entry and position to the
 * MusicClickListener, then selects it. Unlike the frequency list, the selection is not clamped,
 * and it survives setSongs. An out-of-range index simply highlights nothing, and getSelectedSong
 * returns null.
 */
package com.wellarix.soundboxblecontrol_android.activity.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = "MusicAdapter";

    private List<DeviceNameDecoder> songs = new ArrayList<DeviceNameDecoder>();
	private Activity activity = null;
    /**
     * -1 means nothing selected. No method here bounds it, so readers must range-check it, as
     * getSelectedSong does.
     */
    private int selectedPosition = -1;

    private MusicClickListener listener = null;
    public MusicAdapter(Activity activity) {
        this.activity = activity;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Any int is accepted, for example 10 on a 3-song list. No row matches, so nothing is
     * highlighted.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setOnMusicClickListener(MusicClickListener listener) {
        this.listener = listener;
    }

	/**
	 * The selection index is kept, so after a replace it may point to a different song or to no
	 * song.
	 */
	public void setSongs(List<DeviceNameDecoder> songs) {
    	this.songs.clear();
		if(songs != null) {
			this.songs.addAll(songs);
		}
		notifyDataSetChanged();
	}

    public DeviceNameDecoder getSelectedSong() {
	    if(selectedPosition >= 0 && selectedPosition < songs.size()) {
	        return songs.get(selectedPosition);
        }
        return null;
    }

    /**
     * Selects the first entry whose getIndex equals id. With no match, the current selection
     * is left unchanged.
     */
    public void selectById(int id) {
        for(int i = 0; i < songs.size(); i++) {
            DeviceNameDecoder song = songs.get(i);
            if(song.getIndex() == id) {
                setSelectedPosition(i);
                break;
            }
        }
    }

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_music_list, null);
		}
        DeviceNameDecoder songInfo = songs.get(position);

        // The position is tagged on the row root because the whole row is the click target.
        convertView.setTag(position);
        TextView musicName = (TextView) convertView.findViewById(R.id.music_name);
        TextView musicTime = (TextView) convertView.findViewById(R.id.music_time);
        String name = null;
        // A non-null title is used as is. Otherwise decodeName supplies the text.
        if(songInfo.getTitle() != null) {
            name = songInfo.getTitle();
        }else {
            name = songInfo.decodeName();
        }
        Log.e(TAG, "musicName:" + name);
        musicName.setText(name);
        // The time view is always hidden.
        musicTime.setVisibility(View.GONE);

        convertView.setClickable(true);
        convertView.setOnClickListener(this);
        if(selectedPosition == position) {
            musicName.setSelected(true);
        }else {
            musicName.setSelected(false);
        }
		return convertView;
	}

    @Override
    public void onClick(View view) {
        Integer position = (Integer) view.getTag();
        if(position != null) {
            if(listener != null) {
                // The listener sees the song before the selection changes, so getSelectedSong
                // inside the callback returns the previous choice.
                listener.onMusicClick(songs.get(position), position);
            }
            setSelectedPosition(position);
        }
    }

    public interface MusicClickListener {
        void onMusicClick(DeviceNameDecoder song, int position);
    }
}
