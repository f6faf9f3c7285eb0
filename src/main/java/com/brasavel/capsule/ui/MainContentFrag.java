package com.brasavel.capsule.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.MapFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The home tab: the current watch on the map. It hosts MapFragment and hands it the current
 * holder and the positions fetched for it.
 */
public class MainContentFrag extends BaseFragment implements MainTabActivity.UpdateAble {

    /**
     * Implemented by the map the home tab hosts.
     */
    public interface IRefresh {
        void refreshHolderInfo(HolderBean holder);

        void refreshPosition(HolderPositionDto position);
    }

    private static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private HolderBean currentHolder;
    private User currentUser;
    private IRefresh mMap;

    public static MainContentFrag newInstance(HolderBean holder, User user) {
        MainContentFrag f = new MainContentFrag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_holder", holder);
        bundle.putSerializable("current_user", user);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentHolder = (HolderBean) getArguments().getSerializable("current_holder");
        currentUser = (User) getArguments().getSerializable("current_user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main_content, container, false);
        MapFragment map = (MapFragment) getChildFragmentManager().findFragmentById(R.id.main_map_container);
        if (map == null) {
            map = MapFragment.newInstance(currentHolder, currentUser, false);
            getChildFragmentManager().beginTransaction().add(R.id.main_map_container, map).commit();
        }
        mMap = map;
        return view;
    }

    @Override
    protected void fetchData() {
        ((MapFragment) mMap).setUserVisibleHint(true);
    }

    @Override
    public void onUpdate(HolderBean holder) {
        currentHolder = holder;
        if (mMap != null) {
            mMap.refreshHolderInfo(holder);
        }
    }

    /**
     * 0 lets the main screen show the current watch's name as the title.
     */
    @Override
    public int getTitleRes() {
        return 0;
    }

    /**
     * Shows the main screen's current holder again, or none once the member has no watch left.
     */
    public void initPicLayout() {
        onUpdate(((MainTabActivity) getActivity()).getmCurrentHolder());
    }

    /**
     * Fetches today's positions of a watch, stores the new ones and moves the map to the newest one. The
     * main screen calls it when a new position of the watch is pushed.
     */
    public void getLocation(String deviceType, final long holderId) {
        User user = App.getUser(getActivity());
        if (user == null) {
            return;
        }
        Date now = new Date();
        SWHttpApi.getHolderPositionList(new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
                if (!success || !isAdded()) {
                    return;
                }
                // only the positions newer than the newest one stored are added
                HolderPositionDto last = DBAdapter.getLastPosition(getActivity(), holderId);
                List<HolderPositionDto> fresh = new ArrayList<HolderPositionDto>();
                for (HolderPositionDto position : (List<HolderPositionDto>) result.getObject()) {
                    if (last == null || position.getDate().compareTo(last.getDate()) > 0) {
                        fresh.add(position);
                    }
                }
                if (!fresh.isEmpty()) {
                    DBAdapter.addPositions(getActivity(), fresh);
                }
                if (mMap != null) {
                    mMap.refreshPosition(DBAdapter.getLastPosition(getActivity(), holderId));
                }
            }
        }, user.getMobile(), holderId, YMD.format(now) + " 00:00:00", YMDHMS.format(now), null);
    }
}
