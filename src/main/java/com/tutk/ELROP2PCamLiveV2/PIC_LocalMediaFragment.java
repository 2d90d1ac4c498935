/*
 * Shows three fixed UID rows under a tab bar. Choosing the photo or video tab swaps in an adapter
 * with a different row layout over the same list. onCreateView builds the rows, the first adapter
 * and the tab listener. The listener keeps the list and the ListView and builds a new
 * SimpleAdapter each time a matching tab is selected.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIC_LocalMediaFragment extends Fragment {

    /**
     * The list is a field that onCreateView empties and fills with three rows on each call.
     */
    private ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pic_tab2_local_media, container, false);

        Map<String, Object> item;

        // A view recreated over the same fragment starts from an empty list again.
        arrayList.clear();

        item = new HashMap<>();
        item.put("uid", "UID00111110000011111");
        arrayList.add(item);

        item = new HashMap<>();
        item.put("uid", "UID00111110000022222");
        arrayList.add(item);

        item = new HashMap<>();
        item.put("uid", "UID00111110000033333");
        arrayList.add(item);

        // The first adapter uses the capture row layout, the same one the photo tab picks, so the
        // list starts as it would look after choosing that tab.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), arrayList, R.layout.list_item_3_capture_uid, new String[]{"uid"}, new int[]{R.id.tv1805141652});

        final ListView listView = v.findViewById(R.id.lv1805141650);
        listView.setAdapter(simpleAdapter);

        TabLayout tabLayout = v.findViewById(R.id.tl1805141711);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are matched by their visible text against the two label strings, so a tab
                // whose text equals neither label leaves the current adapter in place.
                String text = tab.getText().toString();
                Log.d("mark0514", "onTabSelected" + text);

                if (text.equals(getString(R.string.label_photo))) {
                    SimpleAdapter simpleAdapter1 = new SimpleAdapter(getActivity(), arrayList, R.layout.list_item_3_capture_uid, new String[]{"uid"}, new int[]{R.id.tv1805141652});
                    listView.setAdapter(simpleAdapter1);
                }
                if (text.equals(getString(R.string.label_video))) {
                    // Only the row layout and its text view id change; the rows and the uid key
                    // stay the same.
                    SimpleAdapter simpleAdapter1 = new SimpleAdapter(getActivity(), arrayList, R.layout.list_item_4_video_uid, new String[]{"uid"}, new int[]{R.id.tv1805141722});
                    listView.setAdapter(simpleAdapter1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return v;
    }
}
