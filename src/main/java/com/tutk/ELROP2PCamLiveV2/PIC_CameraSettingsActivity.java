/*
 * Shows a fixed menu of eight settings entries and opens the activity that matches the tapped
 * entry. Each launched activity gets the "cid" extra this activity was started with, or -1 if it
 * had none. The screen is locked to portrait. Dispatch compares the row's title with the same
 * literals used to build the menu, so renaming an entry in items also needs the matching string
 * changed in onItemClick.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIC_CameraSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_camera_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The array order is the display order, and the tapped position indexes the rows built
        // from it.
        String[] items = {
                "Change Password",
                "Camera Information",
                "Video Settings",
                "Alarm Settings",
                "WiFi Settings",
                "Recording Settings",
                "Indicator Settings",
                "Reconnect | Reboot | Reset"
        };
        // Each row map holds only a "title" key, which is bound to the single TextView of the row
        // layout.
        final ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
        for(String val:items) {
            Map<String, Object> map = new HashMap<>();
            map.put("title", val);
            arrayList.add(map);
        }
        final SimpleAdapter simpleAdapter = new SimpleAdapter(
                this,
                arrayList,
                R.layout.list_item_5_title_arrow,
                new String[] {"title"},
                new int[] {R.id.tv1805151608});

        final ListView listView = findViewById(R.id.lv1805151554);
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The title is read back from the tapped row and drives the dispatch below.
                String val = (String) arrayList.get(position).get("title");
                Log.d("mark0627", "select " + val);
                // The titles are distinct, so at most one of these independent ifs matches. This
                // activity is not finished, so Back returns to the menu.
                if(val.equals("Change Password")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_ChangeCameraPasswordActivity.class);
                    // The channel id is passed on unchanged; -1 reaches the target when no id was
                    // supplied.
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("Camera Information")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_CameraInformationActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("Video Settings")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_VideoSettingsActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("Alarm Settings")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_AlarmSettingsActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("WiFi Settings")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_WiFiSettingsActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("Recording Settings")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_SimpleRecordModeActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("Indicator Settings")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_IndicatorSettingsActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
                if(val.equals("Reconnect | Reboot | Reset")) {
                    Intent intent = new Intent(PIC_CameraSettingsActivity.this, PIC_ReconnectRebootResetActivity.class);
                    intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
                    startActivity(intent);
                }
            }
        });
    }
}
