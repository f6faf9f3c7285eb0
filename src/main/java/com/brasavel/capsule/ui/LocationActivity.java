/*
 * Hosts a map fragment for the holder and user passed in the intent extras, and keeps it current
 * from local broadcasts. Two receivers turn location-change and holder-info-change broadcasts into
 * messages on mHander. The handler then reloads the holder's last position, or the current holder,
 * from the database and pushes it into the fragment. The fragment is created once in the root
 * layout, whose id is also the container the fragment manager searches; later intents only refresh
 * its holder. Receivers are registered in onCreate and removed, together with pending messages, in
 * onDestroy.
 */
package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Constants;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.MapFragment;

public class LocationActivity extends BaseActivity {
    private static final String TAG = "LocationActivity";
    public static final int MSG_REFRESH_LOC = 0;
    public static final int MSG_REFRESH_PAGER = 1;

    private HolderBean currentHolder;
    private User currentUser;
    private MapFragment mapFrag;
    /**
     * Built while the activity is constructed, so messages are handled on the main thread, where
     * the fragment may be touched. The receivers only post message codes here.
     */
    public android.os.Handler mHander = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_LOC) {
                refreshPosition();
            } else if (msg.what == MSG_REFRESH_PAGER) {
                refreshHolderInfo();
            }
        }
    };
    private BroadcastReceiver mLocReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHander.sendEmptyMessage(MSG_REFRESH_LOC);
        }
    };
    private BroadcastReceiver mHolderReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHander.sendEmptyMessage(MSG_REFRESH_PAGER);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // This id has to be set before initView runs, because the lookup there finds a fragment
        // restored after recreation by this container id.
        layout.setId(R.id.map_content);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(getResources().getColor(R.color.black));
        setContentView(layout, R.string.location, true);
        ViewUtils.inject(this);
        initView();
        registerDataChangeReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initView();
    }

    private void initView() {
        // Either extra may be missing and is then null. refreshPosition and refreshHolderInfo do
        // nothing while currentHolder is null.
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // There are three cases. On the first call, a restored fragment is reused or, if none
        // exists, a new one is added. Later calls from onNewIntent only pass the new holder to the
        // existing fragment; the new user is stored but not passed on.
        if (mapFrag == null) {
            mapFrag = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_content);
            if (mapFrag == null) {
                mapFrag = MapFragment.newInstance(currentHolder, currentUser, false);
                getSupportFragmentManager().beginTransaction().add(R.id.map_content, mapFrag).commit();
            }
        } else {
            mapFrag.refreshHolderInfo(currentHolder);
        }
    }

    private void registerDataChangeReceiver() {
        // Unregistering first keeps a repeated call from registering the same receivers twice.
        unregisterReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocReceiver, new IntentFilter(Constants.ACTION_LOCATION_CHANGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mHolderReciver,
                new IntentFilter(Constants.ACTION_HOLDER_INFO_CHANGE));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHolderReciver);
    }

    private void refreshPosition() {
        if (currentHolder == null) {
            return;
        }
        if (mapFrag == null) {
            return;
        }
        // Reads the newest stored position for this holder. If none is stored, the map is left
        // unchanged.
        HolderPositionDto currentPosition = DBAdapter.getLastPosition(this, currentHolder.getHolderId());
        if (currentPosition != null) {
            mapFrag.refreshPosition(currentPosition);
        }
    }

    private void refreshHolderInfo() {
        if (currentHolder == null) {
            return;
        }
        if (mapFrag == null) {
            return;
        }
        // Replaces the holder taken from the intent with the one the database returns as current,
        // so later position refreshes use that holder's id.
        currentHolder = DBAdapter.getCurrentHolder(this);
        mapFrag.refreshHolderInfo(currentHolder);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The fragment's visibility hint follows the activity: it is true after resume and false
        // on pause.
        mapFrag.setUserVisibleHint(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapFrag.setUserVisibleHint(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        // Drops any queued refresh messages so that none of them runs against the fragment after
        // destruction.
        mHander.removeCallbacksAndMessages(null);
    }

}
