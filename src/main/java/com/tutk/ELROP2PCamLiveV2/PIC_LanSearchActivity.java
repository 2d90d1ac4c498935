/*
 * Searches the local network for devices and ends the screen with the picked device's UID as its
 * result. Each onStart clears the rows and starts a ThreadLANSearch. That thread polls the IOTC
 * search once a second, turns each result into an ip/uid row and posts the rows to the UI thread.
 * onStop interrupts it, and the thread then stops the search itself. The shared row list is
 * changed only on the UI thread.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_SearchDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIC_LanSearchActivity extends AppCompatActivity {

    /**
     * Backing rows for the adapter, each a map with the keys ip and uid.
     */
    private ArrayList<Map<String, String>> mArrayList = new ArrayList<>();
    private SimpleAdapter mSimpleAdapter;
    private ListView listView;
    private ThreadLANSearch mThreadLanSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_lan_search);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // init a custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Matched by array position: a row's ip goes to the first text view and its uid to the
        // second.
        String from[] = new String[]{"ip", "uid"};
        int to[] = new int[]{R.id.tv1805111641, R.id.tv1805111642};
        mSimpleAdapter = new SimpleAdapter(this, mArrayList, R.layout.list_item_1_img_ip_uid, from, to);
        listView = findViewById(R.id.lv1805111553);
        listView.setAdapter(mSimpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's uid goes back in an extra named uid with RESULT_OK, so a caller
                // that started this screen for a result receives it there.
                String uid = mArrayList.get(position).get("uid");
                Log.d("mark0101", "prepare to add uid " + uid);
                Intent intent = new Intent();
                intent.putExtra("uid", uid);
                PIC_LanSearchActivity.this.setResult(Activity.RESULT_OK, intent);
                PIC_LanSearchActivity.this.finish();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "App is working hard to search more", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("mark0511", "PIC_LanSearchActivity->onStart()");

        // The list is emptied before each new search so that rows from an earlier search are
        // dropped when the screen comes back, and the adapter is told at once.
        mArrayList.clear();
        mSimpleAdapter.notifyDataSetChanged();

        // A new thread is made on each start because a Thread can be started only once; the one
        // from the last start was interrupted in onStop.
        mThreadLanSearch = new ThreadLANSearch();
        mThreadLanSearch.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("mark0511", "PIC_LanSearchActivity->onStop()");
        // The poll loop ends either at its next interrupted check or by waking the sleep, and the
        // thread then calls the stop function before it returns.
        mThreadLanSearch.interrupt();
    }

    private class ThreadLANSearch extends Thread {
        @Override
        public void run() {
            Log.d("mark0511", "Search Device Start ...");
            int ret = IOTCAPIs.IOTC_Search_Device_Start(100000, 1000);
            Log.d("mark0511", "Search Device Start -> " + String.valueOf(ret));
            while (!isInterrupted()) {
                try {
                    // An interrupt during the sleep throws and clears the interrupted flag, so
                    // this break is what ends the loop in that case.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    break;
                }
                // count is a one-element array so the call can write back how many results it
                // gave; count[0] then bounds the loop below, and a negative value ends the search.
                int[] count = {32};
                st_SearchDeviceInfo[] result = IOTCAPIs.IOTC_Search_Device_Result(count, 0);
                Log.d("mark0511", "Search Result len -> " + count[0]);
                final ArrayList<Map<String, String>> found = new ArrayList<>();
                for (int i = 0; i < count[0]; i++) {
                    Map<String, String> hashMap = new HashMap<>();
                    String ip = new String(result[i].IP);
                    String uid = new String(result[i].UID);
                    hashMap.put("ip", ip);
                    hashMap.put("uid", uid);
                    found.add(hashMap);
                    Log.d("mark0511", "add(" + ip + "," + uid + ")");
                }

                // The rows are added on the UI thread, where the adapter is told at once; a device
                // already listed by an earlier poll is not added again.
                if (count[0] > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Map<String, String> hashMap : found) {
                                // contains compares maps by content, so a row with the same ip and
                                // uid as a listed one is skipped, while the same uid at a new ip
                                // becomes a second row.
                                if (!mArrayList.contains(hashMap))
                                    mArrayList.add(hashMap);
                            }
                            mSimpleAdapter.notifyDataSetChanged();
                            Log.d("mark0511", "data set changed");
                        }
                    });
                }

                // Leaving the loop here still reaches the stop call below.
                if (count[0] < 0) {
                    break;
                }
            }

            Log.d("mark0511", "Search Device Stop ...");
            ret = IOTCAPIs.IOTC_Search_Device_Stop();
            Log.d("mark0511", "Search Device Stop -> " + String.valueOf(ret));
        }
    }
}
