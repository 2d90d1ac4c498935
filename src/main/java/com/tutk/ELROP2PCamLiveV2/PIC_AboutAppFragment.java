/*
 * Builds the About screen by inflating the layout and then appending version text to the labels
 * already in three TextViews. The first gets the app's version name and code, and the other two
 * get the versions reported by the IOTC and AV libraries. If the package lookup fails, the view is
 * returned with all three labels untouched.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class PIC_AboutAppFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pic_tab3_about_app, container, false);

        String appVer = null;
        int appVerCode = -1;
        try {
            PackageInfo pkInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVer = pkInfo.versionName;
            appVerCode = pkInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return v;
        }

        TextView tvVerCode = v.findViewById(R.id.tv1805141821);
        // Joins name and code with a dot, so name "1.2" and code 7 append ": 1.2.7" to the
        // existing label.
        tvVerCode.setText(tvVerCode.getText().toString() + ": " + appVer + "." + String.valueOf(appVerCode));

        int[] uiIotcVer = new int[1];
        IOTCAPIs.IOTC_Get_Version(uiIotcVer);
        // One byte a component, most significant first: 0x01020304 is 1.2.3.4.
        String strIotcVersion = String.format("%d.%d.%d.%d", uiIotcVer[0] >>> 24, (uiIotcVer[0] >>> 16) & 0xFF, (uiIotcVer[0] >>> 8) & 0xFF, uiIotcVer[0] & 0xFF);
        Log.d("mark0515", "get iotc version: " + strIotcVersion);
        TextView tvIotcVersion = v.findViewById(R.id.tv1805150941);
        tvIotcVersion.setText(tvIotcVersion.getText().toString() + ": " + strIotcVersion);

        int iAvVer = AVAPIs.avGetAVApiVer();
        String strAVApiVer = String.format("%d.%d.%d.%d", iAvVer >>> 24, (iAvVer >>> 16) & 0xFF, (iAvVer >>> 8) & 0xFF, iAvVer & 0xFF);
        Log.d("mark0515", "get avapi version: " + strAVApiVer);
        TextView tvAVApiVersion = v.findViewById(R.id.tv1805150947);
        tvAVApiVersion.setText(tvAVApiVersion.getText().toString() + ": " + strAVApiVer);

        return v;
    }
}
