/*
 * Lists the cameras held in PIC_Application.mCameraList as rows showing UID and status text, and
 * sets itself as every node's delegate so that session status changes rebuild the rows. A tap
 * opens the live player when the node has a non-negative channel id, offers to re-enter the
 * password when the channel id is -20009, and otherwise shows the code in a snackbar. A long press
 * asks for confirmation, then unloads the node, deletes its row from the cameras table and reloads
 * the list. ListView positions are used directly as mCameraList indices, which holds because
 * loadList builds one row per node in list order.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIC_CameraListFragment extends Fragment implements PIC_Cam_Delegate {
    /**
     * Assigned in onCreateView; both listeners report positions from this view.
     */
    private ListView listView;
    /**
     * Rows backing the adapter, each a map with "uid" and "status" keys. loadList clears and
     * refills this same list so the adapter keeps its reference.
     */
    private ArrayList<Map<String, Object>> arrayList;
    /**
     * Binds arrayList to the row layout; loadList tells it to redraw after each rebuild.
     */
    private SimpleAdapter simpleAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("mark0514", "PIC_CameraListFragment->onCreateView()");
        
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_pic_tab1_cameralist, container, false);

        listView = view.findViewById(R.id.lv1805141555);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("mark0524", "setOnItemClickListener");

                // The position indexes mCameraList directly, which is valid only while the rows
                // mirror that list in order.
                PIC_CameraNode camera = ((PIC_Application)getActivity().getApplication()).mCameraList.get(position);
                int cid = camera.cid;
                // A non-negative cid means avClientStart2 opened a channel; the player gets both
                // the channel and the session id.
                if(cid >= 0) {
                    Intent intent = new Intent(getActivity(), PIC_LivePlayerActivity.class);
                    intent.putExtra("cid", cid);
                    intent.putExtra("sid", camera.sid);
                    getActivity().startActivity(intent);
                }

                // cid does not change between the two checks, so exactly one of the two branches
                // runs.
                if(cid < 0) {
                    // -20009 is the channel code that camExportStatus reports as "wrong password".
                    if(cid == -20009) {
                        showWrongPassword(position);
                    }
                    else {
                        // The raw code is appended, e.g. a node still connecting has cid -1 and
                        // shows the warning followed by ", -1".
                        Snackbar.make(
                                listView,
                                getString(R.string.warn_camera_not_ready) + ", " + String.valueOf(cid),
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("mark0524", "setOnItemLongClickListener");

                // The UID is read before the dialog opens; it is the dialog text and the key for
                // the database delete.
                String uid = ((PIC_Application)getActivity().getApplication()).mCameraList.get(position).cam_uid;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_delete_camera);
                builder.setMessage(uid);
                // loadList runs last so the rows are rebuilt from mCameraList after camera_unload
                // and the delete have both run.
                builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* en-us: unload the camera */
                        ((PIC_Application)getActivity().getApplication()).camera_unload(position);
                        /* en-us: delete the record from sqlite */
                        sqlDeleteCamera(uid);
                        /* en-us: refresh the display */
                        loadList();
                    }
                });
                // A null listener means Cancel only closes the dialog.
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.show();

                // Returning true consumes the long press, so onItemClick is not fired for the same
                // gesture.
                return true;
            }
        });

        // The list starts empty and is filled by loadList from onResume.
        arrayList = new ArrayList<>();
        // The two keys map in order to the two TextViews of the row layout.
        simpleAdapter = new SimpleAdapter(
                getActivity(),
                arrayList,
                R.layout.list_item_2_img_uid_status,
                new String[] {"uid", "status"},
                new int[] {R.id.tv1805141616, R.id.tv1805141617});

        listView.setAdapter(simpleAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("mark0524", "PIC_CameraListFragment->onResume()");

        // Reloading on every resume refreshes the status text and reattaches this fragment as the
        // delegate of any node added meanwhile.
        loadList();
    }

    /**
     * Called from a camera's worker thread or from camTryReconnect, so loadList() rebuilds the
     * rows on the UI thread.
     */
    @Override
    public void onSessionStatusChange() {
        Log.d("mark0516", "PIC_CameraListFragment->onSessionStatusChange()");

        loadList();
    }

    /**
     * IOTC messages are not used by the list.
     */
    @Override
    public void onRecvIOTCMessage(int type, byte[] data) {

    }

    private void loadList() {
        Log.d("mark0516", "loadList() start ---------");

        // Both are null before onCreateView runs, when a status callback may already arrive; then
        // nothing is rebuilt. The activity is null once this fragment is detached, while the nodes
        // still hold it as their delegate.
        final Activity activity = getActivity();
        if(null != arrayList && null != simpleAdapter && null != activity) {
            // The rows and the camera list are only touched on the UI thread, because callers may
            // be background threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arrayList.clear();
                    for(PIC_CameraNode node : ((PIC_Application)activity.getApplication()).mCameraList) {
                        // The delegate is reassigned on every rebuild, so nodes added since the
                        // last one also report here.
                        node.delegate = PIC_CameraListFragment.this;

                        Map<String, Object> map = new HashMap<>();
                        map.put("uid", node.cam_uid);
                        // The status is a text snapshot taken at rebuild time; it changes only
                        // when a later loadList runs.
                        map.put("status", node.camExportStatus());
                        arrayList.add(map);

                        Log.d("mark0516", "list.add");
                    }

                    // The adapter is notified once, after the whole list has been rebuilt.
                    simpleAdapter.notifyDataSetChanged();
                }
            });
        }

        Log.d("mark0516", "loadList() end ---------");
    }

    /**
     * en-us: store the new password into the sqlite
     * */
    private void sqlStoreNewPassword(String uid, String new_password) {
        // The database file is opened and closed on each call. The bound arguments fill the two
        // placeholders in order, and if no row has this uid the update changes nothing.
        String dbPath = getActivity().getFilesDir().toString() + "/app180516.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        String sql = "UPDATE cameras SET pwd = ? WHERE uid = ?";
        db.execSQL(sql, new Object[] {new_password, uid});
        db.close();
        Log.d("mark0524", "sqlite(" + sql + ")");
    }

    private void sqlDeleteCamera(String uid) {
        String dbPath = getActivity().getFilesDir().toString() + "/app180516.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        // Removes every cameras row with this uid.
        String sql = "DELETE FROM cameras WHERE uid = ?";
        db.execSQL(sql, new Object[] {uid});
        db.close();
        Log.d("mark0524", "sqlite(" + sql + ")");
    }

    /**
     * Asks for a new password for the node at this position and reconnects with it. The positive
     * button is created with a null listener and replaced in onShow, so a tap does not dismiss the
     * dialog automatically; the dialog stays open on empty input or a failed reconnect.
     */
    private void showWrongPassword(final int position) {
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warn_wrong_password);
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_1_single_edittext_camera_password, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.btn_confirm, null);
        builder.setNegativeButton(R.string.btn_cancel, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown, which is why they are wired in
                // onShow.
                Button btnOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText editText = dialogView.findViewById(R.id.et1805241006);
                        // Trimmed, so a password of only spaces counts as empty.
                        String password = editText.getText().toString().trim();
                        Log.d("mark0524", "confirm with new password");
                        if (password.length() == 0) {
                            Snackbar.make(
                                    editText,
                                    getString(R.string.warn_operation_failed) + ",\n" +
                                            getString(R.string.warn_empty_password),
                                    Snackbar.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        /* reconnect */
                        final PIC_CameraNode node = ((PIC_Application) getActivity().getApplication()).mCameraList.get(position);
                        // camTryReconnect blocks while connecting, so it runs on its own thread
                        // and the result is handled back on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // On success camTryReconnect stores the password in the node and
                                // notifies its delegate, which rebuilds the rows. On failure it
                                // also notifies.
                                final boolean connectedOK = node.camTryReconnect(password);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (connectedOK) {
                                            alertDialog.dismiss();
                                            // The password is persisted only after the camera
                                            // accepted it.
                                            sqlStoreNewPassword(node.cam_uid, password);
                                        } else {
                                            // The dialog stays open so the user can retry.
                                            Snackbar.make(
                                                    editText,
                                                    getString(R.string.warn_operation_failed) + ",\n" +
                                                            getString(R.string.warn_wrong_password),
                                                    Snackbar.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }
}
