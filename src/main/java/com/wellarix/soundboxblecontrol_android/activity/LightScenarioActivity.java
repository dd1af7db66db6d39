/*
 * Shows a grid of light scenarios and sends the tapped one's position to the device as a scenario
 * frame. ScenarioAdapter supplies twelve cells from two parallel arrays of icons and name strings.
 * The grid position also serves as the scenario number passed to
 * FrameBuilder.buildLightScenarioFrame.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;

public class LightScenarioActivity extends RepeatSendActivity {

    private ScenarioAdapter adapter;
    private GridView gridView;


    /**
     * The cell count comes from iconIds, so nameIds must be at least as long; otherwise getView
     * would throw ArrayIndexOutOfBoundsException.
     */
    public class ScenarioAdapter extends BaseAdapter {

        /**
         * The order here defines the scenario numbers sent on tap: index 0 is sent as 0 and index
         * 11 as 11. Reordering entries changes which scenario the device receives, and nameIds
         * must be reordered to match.
         */
        private int[] iconIds = {
                R.mipmap.icon_scenario_rainbow_breath,     // Rainbow Breath
                R.mipmap.icon_scenario_rainbow,            // Rainbow
                R.mipmap.icon_scenario_heartbeat_breathing,     // Heartbeat Breathing
                R.mipmap.icon_scenario_red_breathing,      // Red Breathing
                R.mipmap.icon_scenario_green_breathing,    // Green Breathing
                R.mipmap.icon_scenario_blue_breathing,     // Blue Breathing
                R.mipmap.icon_scenario_alerter,            // Alerter
                R.mipmap.icon_scenario_stars,              // Stars
                R.mipmap.icon_scenario_diffuse_colour_breathing,   // Diffuse Color Breathing
                R.mipmap.icon_scenario_green_hart,         // Green Heart
                R.mipmap.icon_scenario_mountain,           // Mountain
                R.mipmap.icon_scenario_music               // music
        };

        private int[] nameIds = {
                R.string.light_scenario_0,
                R.string.light_scenario_1,
                R.string.light_scenario_2,
                R.string.light_scenario_3,
                R.string.light_scenario_4,
                R.string.light_scenario_5,
                R.string.light_scenario_6,
                R.string.light_scenario_7,
                R.string.light_scenario_8,
                R.string.light_scenario_9,
                R.string.light_scenario_10,
                R.string.light_scenario_11
        };

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, boxed as an Integer, not the text.
            return nameIds[position];
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, which is also the value onItemClick sends.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;

            // Recycled cells are reused, and only their image and text are rebound. Inflating with
            // a null parent drops the layout params of the layout's root.
            if (rootView == null) {
                rootView = LayoutInflater.from(LightScenarioActivity.this).inflate(R.layout.item_scenario_grid, null);
            }

            ImageView imageView = (ImageView)rootView.findViewById(R.id.scenario_item_image);
            FontTextView nameView = (FontTextView)rootView.findViewById(R.id.scenario_item_name);

            imageView.setImageResource(iconIds[position]);
            nameView.setText(nameIds[position]);

            return rootView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_light_scenario);

        // 填充gridview
        gridView = (GridView)findViewById(R.id.grid_view);
        adapter = new ScenarioAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is sent directly, so tapping the third cell sends scenario 2. The
                // frame goes out through sendData with no interval check.
                byte[] data = FrameBuilder.buildLightScenarioFrame(position);
                sendData(data);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
