/*
 * Shows one paipai entry's header (cover, avatar, name, age, description, view count) above a grid
 * of its pictures loaded page by page. onCreate reads the PaipaiPictureBean extra, then runs
 * initData, initView and the first page request in that order, since the request needs user and
 * the response needs the adapter; the header is requested alongside. Both replies arrive in
 * onApiResult, which appends a page or fills the header. Scrolling to the end asks for the next
 * page, and grid taps either open CenterSinglePictureActivity for a result or send a favor request
 * answered by a per-row DataCallBack.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyCenterTopBean;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.LoadScrollView;
import com.brasavel.widget.MeasureGridView;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.ArrayList;

public class BabyCenterActivity extends BaseActivity {

    @ViewInject(R.id.root_scrollView)
    private LoadScrollView scrollView;
    @ViewInject(R.id.footer_layout)
    private LinearLayout footerLayout;
    @ViewInject(R.id.baby_center_picture_list)
    private MeasureGridView gridView;
    @ViewInject(R.id.baby_center_top_picture)
    private ImageView topPicture;
    @ViewInject(R.id.baby_center_baby_avatar)
    private CircleImageView avatar;
    @ViewInject(R.id.baby_center_baby_name)
    private TextView babyName;
    @ViewInject(R.id.baby_center_baby_age)
    private TextView babyAge;
    @ViewInject(R.id.baby_center_gap)
    private TextView gap;
    @ViewInject(R.id.baby_center_baby_address)
    private TextView address;
    @ViewInject(R.id.baby_center_watch_number)
    private TextView viewNum;

    private Activity context;
    private User user;
    private PaipaiPictureBean paipaiPictureBean;
    private ArrayList<BabyZonePictureBean> pictureList;
    /**
     * Next page to request, starting at 1; loadMoreData asks for 10 items per page.
     */
    private int page = 1;
    private GridViewAdapter adapter;
    private int itemWidth;
    /**
     * Serves both as the request code when opening a picture and as the result code that
     * onActivityResult treats as a deletion.
     */
    public static final int DELETE_CODE = 1002;
    /**
     * Index of the last clicked grid item, written by ViewHolder.onClick and read in
     * onActivityResult to pick the entry to remove.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baby_center, R.string.app_name, true);
        ViewUtils.inject(this);
        context = this;

        paipaiPictureBean = (PaipaiPictureBean) this.getIntent().getSerializableExtra("PaipaiPictureBean");
        if (null != paipaiPictureBean) {
            setTitle(paipaiPictureBean.getName());
        }

        initData();
        initView();
        loadMoreData();
        // Header request for the same user, paipai and file ids; its reply is handled in the
        // BABY_CENTER_TOP branch of onApiResult.
        SWHttpApi.getBabyCenterTop(this, user.getId(), paipaiPictureBean.getPaipaiId(), paipaiPictureBean.getFileId());
    }

    private void initData() {
        user = App.getUser(context);
        pictureList = new ArrayList<>();

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int padding = ScreenUtils.dpToPxInt(context, 40);
        // Three columns share the screen width minus 40 dp: a 1080 px screen at density 3 gives
        // (1080 - 120) / 3 = 320 px per item.
        itemWidth = (screenWidth - padding) / 3;
    }

    private void initView() {
        scrollView.setLoadDataListener(new LoadScrollView.OnLoadDataListener() {
            @Override
            public void onLoadMore() {
                // Marks the scroll view busy and shows the footer before the request; onApiResult
                // undoes both whether the page succeeds or fails.
                scrollView.setLoading(true);
                setLoadFinished(false);
                loadMoreData();
            }
        });
        // The footer starts hidden; the first page request from onCreate runs without it.
        setLoadFinished(true);

        adapter = new GridViewAdapter();
        gridView.setAdapter(adapter);
    }

    private void loadMoreData() {
        SWHttpApi.getBabyZoneList(this, user.getId(), paipaiPictureBean.getPaipaiId(), page, 10);
    }

    private void setLoadFinished(boolean isFinish) {
        if (isFinish) {
            footerLayout.setVisibility(View.GONE);
        } else {
            footerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object obj) {
        if (success) {
            switch (api) {
                case GET_BABY_ZONE_LIST:
                    // Incremented before the list is appended, so the next scroll asks for the
                    // following page. A failed response clears loading and hides the footer so
                    // the next scroll can retry.
                    page++;
                    ArrayList<BabyZonePictureBean> pictures = (ArrayList<BabyZonePictureBean>) result.getObject();
                    // New items go after the existing ones, so indices already shown keep pointing
                    // at the same pictures.
                    pictureList.addAll(pictures);
                    scrollView.setLoading(false);
                    setLoadFinished(true);
                    adapter.notifyDataSetChanged();
                    break;
                case BABY_CENTER_TOP:
                    BabyCenterTopBean topBean = (BabyCenterTopBean) result.getObject();
                    setTopData(topBean);
                    break;
                default:
                    break;
            }
        } else if (api == ApiEnum.GET_BABY_ZONE_LIST) {
            scrollView.setLoading(false);
            setLoadFinished(true);
        }
    }

    private void setTopData(BabyCenterTopBean bean) {
        GlideUtil.showImage(this, bean.getUrl(), topPicture);
        GlideUtil.showImage(this, bean.getAvatar(), avatar, R.drawable.icon_default_avatar);
        babyName.setText(bean.getName());
        String age = "";
        // An age of 0 leaves the age text empty and hides the gap separator; this method never
        // makes the separator visible again.
        if (0 != bean.getAge()) {
            age = bean.getAge() + "岁";
        } else {
            gap.setVisibility(View.GONE);
        }
        babyAge.setText(age);
        address.setText(bean.getDesc());
        viewNum.setText(String.valueOf(bean.getVeiwNum()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED is 0 and DELETE_CODE is 1002, so this passes only for a DELETE_CODE
        // result; the entry at the last clicked position is removed and the grid redrawn.
        if (resultCode != RESULT_CANCELED && resultCode == DELETE_CODE) {
            log("remove");
            pictureList.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (pictureList != null) {
                return pictureList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself rather than the bean; rows read pictureList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_gridview_baby_center,
                        parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BabyZonePictureBean bean = pictureList.get(position);
            holder.pictureName.setText(bean.getTitle());
            GlideUtil.showImage(context, bean.getThumbnailUrl(),
                    holder.picture);
            // Counts above 10000 are capped in the label: 10001 shows "10000+", while exactly
            // 10000 shows "10000".
            holder.favorSum.setText(bean.getZanNum() > 10000 ? "10000+" : String
                    .valueOf(bean.getZanNum()));

            holder.favorIv.setImageResource(bean.isUpvote() ? R.drawable.icon_favor_small_pressed
                    : R.drawable.icon_favor_small_normal);

            // Rows are recycled, so the current index is stored on the view at each bind and read
            // back in onClick rather than fixed when the holder is built.
            holder.pictureName.setTag(position);
            // A fresh callback per bind ties any favor reply to this holder and the index it now
            // shows.
            holder.callBack = new DataCallBack(holder, position);

            setLayout(holder.picture);
            return convertView;
        }

        /**
         * Created once per inflated row and kept as the view's tag; one listener serves the
         * picture, the favor icon and the favor count.
         */
        class ViewHolder implements View.OnClickListener {

            TextView pictureName;
            ImageView picture;
            ImageView favorIv;
            TextView favorSum;
            DataCallBack callBack;

            public ViewHolder(View view) {
                pictureName = (TextView) view
                        .findViewById(R.id.picture_name);
                picture = (ImageView) view
                        .findViewById(R.id.gridView_picture);
                favorIv = (ImageView) view
                        .findViewById(R.id.image_favor);
                favorSum = (TextView) view.findViewById(R.id.favor_sum);

                picture.setOnClickListener(this);
                favorIv.setOnClickListener(this);
                favorSum.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Assigns the activity's position field, since the holder declares none, so
                // onActivityResult later removes this index.
                position = (int) pictureName.getTag();
                BabyZonePictureBean bean = pictureList.get(position);
                switch (v.getId()) {
                    case R.id.gridView_picture:
                        Intent intent = new Intent();
                        intent.setClass(context, CenterSinglePictureActivity.class);
                        // The whole list goes along with the start index so the single-picture
                        // screen can page through it.
                        intent.putExtra("pictureList", pictureList);
                        intent.putExtra("position", position);
                        context.startActivityForResult(intent, DELETE_CODE);
                        break;
                    case R.id.favor_sum:
                    case R.id.image_favor:
                        // The holder's DataCallBack receives this reply, not the activity's
                        // onApiResult.
                        SWHttpApi.favorShowPicture(callBack, user.getId(), String.valueOf(bean.getPaipaiId())
                                , bean.getFileId());
                        break;
                }
            }
        }

        class DataCallBack extends BaseApi.SampleCallback {
            private ViewHolder holder;
            /**
             * Shadows the activity's position field; this copy is the index captured when the
             * callback was created.
             */
            private int position;

            public DataCallBack(ViewHolder holder, int position) {
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onApiResult(boolean success, String message,
                                    ApiEnum api, ReturnBean<?> result, Object obj) {
                if (success) {
                    switch (api) {
                        case FAVOR_SHOW_PICTURE:
                            // On success the count is raised locally by one and the label and
                            // pressed icon are updated with the same 10000 cap, without reloading
                            // the list.
                            pictureList.get(position)
                                    .setZanNum(pictureList.get(position).getZanNum() + 1);
                            holder.favorSum.setText(pictureList.get(position).getZanNum() > 10000 ? "10000+" : String
                                    .valueOf(pictureList.get(position).getZanNum()));

                            holder.favorIv.setImageResource(R.drawable.icon_favor_small_pressed);
                            break;
                    }
                }
            }
        }
    }

    private void setLayout(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // Keeps a 4:3 cell: an itemWidth of 320 px gives a height of 240 px.
        p.height = itemWidth * 3 / 4;
        p.width = itemWidth;
        view.setLayoutParams(p);
    }

    private void log(String msg) {
        // Logs at error level under the activity's name as tag.
        Log.e("BabyCenterActivity", msg);
    }
}
