/*
 * Takes its holder and user from the arguments and embeds a MapFragment as a child, which it keeps
 * as IRefresh. When the watch changes, onUpdate refreshes the map's holder, the picture strip and,
 * while the tab is visible, today's positions. Position replies are merged into the local
 * database, and the map moves to the newest stored row. Both network callbacks drop replies that
 * arrive after the fragment is detached or after the watch has changed. fetchData, an override
 * from the base fragment, marks the map visible and starts a position load.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.MapFragment;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.picture.BabyCenterActivity;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.widget.CallChooseDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The home tab: the current watch on the map thumbnail (a tap opens the full map), a call button
 * and the watch's pictures (its album and its shared pictures). It hands the map the current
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

    /**
     * YMD supplies the day, which with " 00:00:00" marks midnight; YMDHMS gives the current moment
     * as the end of the range.
     */
    private static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * null means there is no watch: the picture strip is hidden and the buttons ask the member to
     * add one.
     */
    private HolderBean currentHolder;
    private User currentUser;
    /**
     * The child MapFragment seen through IRefresh. It is set in onCreateView, so it is null before
     * the view exists.
     */
    private IRefresh mMap;

    @ViewInject(R.id.main_pic_layout)
    private LinearLayout picLayout;
    @ViewInject(R.id.main_pic_list)
    private LinearLayout picList;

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
        // Set by newInstance; creating the fragment without arguments makes getArguments null
        // here.
        currentHolder = (HolderBean) getArguments().getSerializable("current_holder");
        currentUser = (User) getArguments().getSerializable("current_user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main_content, container, false);
        // After a restore the child manager already holds the map, so the map is looked up first
        // and a new one is made only when none is found.
        MapFragment map = (MapFragment) getChildFragmentManager().findFragmentById(R.id.main_map_container);
        if (map == null) {
            map = MapFragment.newInstance(currentHolder, currentUser, true);
        }
        // set before the map's view is made, so the thumbnail is clickable
        map.setMapOnClickListener(new MapInterface.MapOnClickListener() {
            @Override
            public void onMapClick() {
                Intent intent = new Intent(getActivity(), LocationActivity.class);
                intent.putExtra("current_holder", currentHolder);
                intent.putExtra("current_user", currentUser);
                startActivity(intent);
            }
        });
        // Only a newly made map is added; a restored one is already in the container.
        if (!map.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.main_map_container, map).commit();
        }
        // Later updates go through the interface, although fetchData casts it back to MapFragment.
        mMap = map;
        // Injection has to come before showPictures, which reads picLayout; before injection
        // showPictures returns at its null check.
        ViewUtils.inject(this, view);
        showPictures();
        return view;
    }

    @Override
    protected void fetchData() {
        ((MapFragment) mMap).setUserVisibleHint(true);
        if (currentHolder != null) {
            getLocation(currentHolder.getDevicetype(), currentHolder.getHolderId());
        }
    }

    @Override
    public void onUpdate(HolderBean holder) {
        // The holder is replaced first, so replies still in flight for the old watch fail their
        // holderId checks and are dropped.
        currentHolder = holder;
        if (mMap != null) {
            mMap.refreshHolderInfo(holder);
        }
        showPictures();
        // Positions load only while the tab is visible; otherwise they are loaded by the next
        // fetchData.
        if (holder != null && isVisibleToUser) {
            getLocation(holder.getDevicetype(), holder.getHolderId());
        }
    }

    @OnClick({R.id.main_btn_call, R.id.main_tv_album})
    public void onClick(View v) {
        // With no watch, both buttons lead to adding one instead.
        if (currentHolder == null) {
            App.showAddCapsule(getActivity());
            return;
        }
        if (v.getId() == R.id.main_btn_call) {
            CallChooseDialog.getInstance(getActivity()).show(currentHolder);
        } else {
            // the album shows the current watch itself
            startActivity(new Intent(getActivity(), BabyPictureActivity.class));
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
     * Fills the picture layout for the main screen's current holder: the album entry and the
     * watch's shared pictures; empty once the member has no watch left.
     */
    public void initPicLayout() {
        // Goes through onUpdate, so the map and positions refresh along with the pictures. It
        // assumes the fragment sits in a MainTabActivity.
        onUpdate(((MainTabActivity) getActivity()).getmCurrentHolder());
    }

    private void showPictures() {
        // picLayout is null until ViewUtils.inject runs in onCreateView, so an earlier onUpdate
        // does nothing here.
        if (picLayout == null) {
            return;
        }
        // Cleared at once, so an old watch's pictures never stay under a new one while the request
        // runs.
        picList.removeAllViews();
        picLayout.setVisibility(currentHolder == null ? View.GONE : View.VISIBLE);
        User user = App.getUser(getActivity());
        if (currentHolder == null || user == null) {
            return;
        }
        // Captured so the reply can be matched against the watch that is shown when it arrives.
        final long holderId = currentHolder.getHolderId();
        SWHttpApi.getPaiPaiList(new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
                // a reply for a watch that is no longer shown is dropped
                if (!success || !isAdded() || currentHolder == null || currentHolder.getHolderId() != holderId) {
                    return;
                }
                // Cleared again in case two requests for the same watch both reply.
                picList.removeAllViews();
                // Thumbnails are 72 dp square with an 8 dp left margin, converted to pixels for
                // the screen density.
                int size = CommonUtils.dip2px(getActivity(), 72);
                // The element type comes from the TypeToken of the picture-list call.
                for (final PaipaiPictureBean picture : (List<PaipaiPictureBean>) result.getObject()) {
                    ImageView image = new ImageView(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    params.leftMargin = CommonUtils.dip2px(getActivity(), 8);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setContentDescription(picture.getTitle());
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), BabyCenterActivity.class);
                            // Passing the picture as an extra requires PaipaiPictureBean to be
                            // Serializable or Parcelable.
                            intent.putExtra("PaipaiPictureBean", picture);
                            startActivity(intent);
                        }
                    });
                    picList.addView(image, params);
                    // The image is loaded after its view is added to the strip.
                    GlideUtil.showImage(getActivity(), picture.getUrl(), image, R.drawable.pic_no_picture);
                }
            }
        }, user.getId(), holderId, "", 0, 1, 10);
    }

    /**
     * Fetches today's positions of a watch, stores the new ones and moves the map to the newest one. The
     * tab calls it when it shows or its watch changes, the main screen when a new position is pushed.
     */
    public void getLocation(String deviceType, final long holderId) {
        // Without a signed-in member nothing is requested, and the map keeps its last position.
        User user = App.getUser(getActivity());
        if (user == null) {
            return;
        }
        // A single Date gives both ends, so the range runs from midnight up to this moment of the
        // same day.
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
                    // With nothing stored yet every position is new. An equal date counts as
                    // already stored, so a repeated reply adds no duplicate rows.
                    if (last == null || position.getDate().compareTo(last.getDate()) > 0) {
                        fresh.add(position);
                    }
                }
                // The write is skipped when nothing is new.
                if (!fresh.isEmpty()) {
                    DBAdapter.addPositions(getActivity(), fresh);
                }
                // The database is updated for any watch, but the map moves only if this watch is
                // still the one shown.
                if (mMap != null && currentHolder != null && currentHolder.getHolderId() == holderId) {
                    // The newest stored row is read back instead of the last one in the reply, so
                    // the map shows the newest position even when the reply added nothing.
                    mMap.refreshPosition(DBAdapter.getLastPosition(getActivity(), holderId));
                }
            }
        }, user.getMobile(), holderId, YMD.format(now) + " 00:00:00", YMDHMS.format(now), null);
    }
}
