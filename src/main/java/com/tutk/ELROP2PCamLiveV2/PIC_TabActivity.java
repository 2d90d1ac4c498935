package com.tutk.ELROP2PCamLiveV2;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

/**
 * Bottom-navigation host. Tabs 1 and 3 swap a fragment into R.id.fl1805141535; tab 2 launches an
 * activity and leaves the shown fragment in place.
 */
public class PIC_TabActivity extends AppCompatActivity {
    /**
     * The fragment currently in the container. Set by startTab1() during onCreate, or to the
     * restored fragment when the activity is recreated, so it is non-null by the time a
     * navigation item can be selected.
     */
    private Fragment mCurrentFragment;


    /**
     * Replaces whatever fragment is shown with a new camera list fragment tagged "tab1". The tag
     * is what the navigation listener compares to skip reselecting the same tab.
     */
    private void startTab1()
    {
        PIC_CameraListFragment fragment = new PIC_CameraListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Null only on the first call from onCreate; after that the old fragment is removed so the
        // container holds one fragment at a time.
        if (mCurrentFragment != null)
            transaction.remove(mCurrentFragment);
        transaction.add(R.id.fl1805141535, fragment, "tab1");
        // Assigned before commit so a selection arriving before the transaction runs still sees
        // the new tag.
        mCurrentFragment = fragment;
        transaction.commit();
    }

    /**
     * Opens the add-camera activity instead of swapping a fragment, so mCurrentFragment never
     * carries the tag "tab2".
     */
    private void startTab2()
    {
        Intent intent = new Intent(this, PIC_SelectWayAddCameraActivity.class);
        startActivity(intent);
    }

    /**
     * Same swap as startTab1 but with the about fragment and tag "tab3".
     */
    private void startTab3()
    {
        PIC_AboutAppFragment fragment = new PIC_AboutAppFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (mCurrentFragment != null)
            transaction.remove(mCurrentFragment);
        transaction.add(R.id.fl1805141535, fragment, "tab3");
        mCurrentFragment = fragment;
        transaction.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_tab_mainpage);
        Log.d("mark0514", "PIC_TabActivity->onCreate()");

        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        BottomNavigationView mBottomNavigationView = findViewById(R.id.navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        if (item.getItemId() == R.id.navigation_tab1_cameras)
                        {
                            Log.d("mark0514", "OnNavigationItemSelectedListener(localMedia)");
                            // Relies on mCurrentFragment already being set by startTab1() in
                            // onCreate.
                            String tag_now = mCurrentFragment.getTag();
                            if(tag_now.equals("tab1") == true)
                                return true;
                            else
                            {
                                startTab1();
                                return true;
                            }
                        }
                        else if (item.getItemId() == R.id.navigation_tab2_local_media)
                        {
                            Log.d("mark0514", "OnNavigationItemSelectedListener(AddCamera)");
                            String tag_now = mCurrentFragment.getTag();
                            // mCurrentFragment is only ever tagged "tab1" or "tab3", so this test
                            // is false and startTab2() runs on every selection of this item. It
                            // returns false because the shown fragment stays, so the bar keeps
                            // the tab of that fragment selected.
                            if(tag_now.equals("tab2") == true)
                                return true;
                            else
                            {
                                startTab2();
                                return false;
                            }
                        }
                        else if (item.getItemId() == R.id.navigation_tab3_about)
                        {
                            Log.d("mark0514", "OnNavigationItemSelectedListener(AboutApp)");
                            String tag_now = mCurrentFragment.getTag();
                            if(tag_now.equals("tab3") == true)
                                return true;
                            else
                            {
                                startTab3();
                                return true;
                            }
                        }
                        // Returning false for an unknown item keeps the navigation bar from
                        // marking it as selected.
                        return false;
                    }
                }
        );

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(PIC_TabActivity.this, PIC_SelectWayAddCameraActivity.class);
                startActivity(intent);
            }
        });

        // Must run after the listener is set so the first tab is shown and mCurrentFragment is
        // non-null before any selection. A recreated activity keeps the fragment restored into
        // the container instead of adding a second one.
        if (savedInstanceState == null)
            startTab1();
        else
            mCurrentFragment = getFragmentManager().findFragmentById(R.id.fl1805141535);


    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("mark0514", "PIC_TabActivity->onStart()");
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("mark0514", "PIC_TabActivity->onStop()");
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("mark0514", "PIC_TabActivity->onResume");
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("mark0514", "PIC_TabActivity->onPause");
    }

}
