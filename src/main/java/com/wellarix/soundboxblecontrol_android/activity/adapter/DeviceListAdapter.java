/*
 * Shows known BLE devices in a swipe-to-delete list. fillValues binds each row's name, status text
 * and colour, and tags the row's views with the device address so the shared onClick and
 * onLongClick can look the device up again in BleManager. Rows in the dovered state are closed and
 * cannot swipe. Other rows can swipe to reveal a delete button that disconnects the device,
 * empties the list and posts delete and list-update messages. A clicked device in the disconnect
 * or dovered state gets a connect call, and its address is passed to the DeviceClickListener.
 */
package com.wellarix.soundboxblecontrol_android.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.event.BleEvent;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.util.MessageSender;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseSwipeAdapter implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = "DeviceListAdapter";
	private Context context = null;
	private List<BleDevice> devices = new ArrayList<BleDevice>();
	/**
	 * Address stored by onLongClick. The row whose device has this address gets its container set
	 * INVISIBLE on the next bind. Deleting any row resets it to null.
	 */
	private String selectedTag = null;

	private DeviceClickListener listener = null;
	
	public DeviceListAdapter(Context context) {
		this.context = context;
	}

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
		Log.e(TAG, "generateView.position:" + position);
        View v = LayoutInflater.from(context).inflate(R.layout.item_dev_swipe_list, null);
        SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));
        // Makes every newly generated row start in the closed position.
        if(swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
            swipeLayout.close(true);
        }
        return v;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
		Log.e(TAG, "mDevList.size:" + devices.size() + "  fillValues.position:" + position + "   convertView.tag:" + convertView.getTag());
		// position comes from the adapter and stays below getCount, so it indexes the internal
		// copy made by setDevices.
		final BleDevice device = devices.get(position);

		// Reads the "name" value, passing device.getName() as the second argument.
		String name = device.getValue("name", device.getName());
		final SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));
		View deleteView = swipeLayout.findViewById(R.id.device_right);

		final View dev_container = convertView.findViewById(R.id.dev_container);
		final TextView nameView = (TextView)convertView.findViewById(R.id.dev_name);
		final TextView dev_status = (TextView)convertView.findViewById(R.id.dev_status);
		final View dev_delete = convertView.findViewById(R.id.delete_right);
		// All four views carry the address as their tag. onClick and onLongClick receive only the
		// view and recover the device from this tag.
		nameView.setTag(device.getAddress());
		dev_container.setTag(device.getAddress());
        convertView.setTag(device.getAddress());
        dev_delete.setTag(device.getAddress());

		// A dovered row is closed and locked, so its delete button can never be revealed. Other
		// rows get the hidden-container check and a right-edge drag showing device_right.
		if(device.getState() == BleDevice.ConnectionState.dovered) {
			closeItem(position);
			swipeLayout.setSwipeEnabled(false);
		}else {
			swipeLayout.setSwipeEnabled(true);
            if(selectedTag != null && selectedTag.equals(device.getAddress())) {
                dev_container.setVisibility(View.INVISIBLE);
            }else {
                dev_container.setVisibility(View.VISIBLE);
            }
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, deleteView);
		}

		if(device.getState() != BleDevice.ConnectionState.dovered) {
			// Fully closed (fraction 0) restores the row's click listeners, and fully open
			// (fraction 1) removes them. While delete is visible, tapping the row does not select
			// the device. Fractions in between leave the listeners as they are.
			swipeLayout.addRevealListener(R.id.delete_right, new SwipeLayout.OnRevealListener() {
				@Override
				public void onReveal(View view, SwipeLayout.DragEdge dragEdge, float fraction, int totalOffset) {

					if (0 == fraction) {
						nameView.setOnClickListener(DeviceListAdapter.this);
						dev_container.setOnClickListener(DeviceListAdapter.this);
						convertView.setOnClickListener(DeviceListAdapter.this);
					} else if (1 == fraction) {
						nameView.setOnClickListener(null);
						dev_container.setOnClickListener(null);
						convertView.setOnClickListener(null);
					}
				}
			});
		}
		// Clears the selection, then closes and locks the row before disconnecting.
		// setDevices(null) empties the list, and it stays empty until setDevices is called again.
		// The two messages then report the deleted address and ask for a list refresh.
		dev_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedTag = null;
				swipeLayout.close(true);
				swipeLayout.setSwipeEnabled(false);
				BleManager.getInstance().disconnect(device.getAddress());
				setDevices(null);
				MessageSender.sendMessage(BleEvent.BLE_DELETE_DEVICE.getCode(), device.getAddress());
				MessageSender.sendMessage(BleEvent.BLE_UPDATE_DEVICE_LIST.getCode());
			}
		});

		// The container is always clickable. The name view and the whole row are wired here only
		// for connected devices, and otherwise only by the reveal listener.
		dev_container.setOnClickListener(this);

		nameView.setText(name);
		// Connected shows teal text with the connected label. Dovered shows gray with its own
		// label. Any other state, including disconnect, shows gray with the connecting label.
		if (device.getState() == BleDevice.ConnectionState.connected) {
			nameView.setTextColor(Color.parseColor("#0099b9"));
			dev_status.setText(context.getResources().getString(R.string.device_connected));
			nameView.setOnClickListener(this);
			dev_container.setOnClickListener(this);
			convertView.setOnClickListener(this);
		} else if(device.getState() == BleDevice.ConnectionState.dovered) {
			nameView.setTextColor(Color.GRAY);
			dev_status.setText(context.getResources().getString(R.string.device_dovered));
		}else {
			nameView.setTextColor(Color.GRAY);
			dev_status.setText(context.getResources().getString(R.string.device_connecting));
		}
    }

	public void setOnDeviceClickListener(DeviceClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list
	 * are not seen. Passing null leaves the list empty.
	 */
	public void setDevices(List<BleDevice> devices) {
		this.devices.clear();
		if(devices != null) {
			this.devices.addAll(devices);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices == null ? 0 : devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a device when setDevices reorders the
		// list.
		return position;
	}

	@Override
	public void onClick(View v) {
		Log.e(TAG, "onClick");
		// Only the name and container ids are handled. A click on a view with any other id does
		// nothing.
		switch (v.getId()) {
			case R.id.dev_name:
			case R.id.dev_container: {
				String address = (String) v.getTag();
				if (address != null) {
					// Reads the device from BleManager rather than the list, so its state is
					// current. Only disconnect or dovered devices get a connect call, but the
					// listener hears about every found device.
					BleDevice device = BleManager.getInstance().getDevice(address);
					if (device != null) {
						if(device.getState() == BleDevice.ConnectionState.disconnect || device.getState() == BleDevice.ConnectionState.dovered) {
							BleManager.getInstance().connect(address);
						}
						if (listener != null) {
							listener.onDeviceSelected(address);
						}
					}
				}
				break;
			}
		}
	}

    @Override
    public boolean onLongClick(View v) {
        String address = (String) v.getTag();
        // The list is redrawn even when nothing was selected. Returning false leaves the event
        // unconsumed, so the view's click listener can also run on release.
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null && address != null) {
            selectedTag = address;
        }
		notifyDataSetChanged();
        return false;
    }

    public interface DeviceClickListener {
		void onDeviceSelected(String mac);
	}
}
