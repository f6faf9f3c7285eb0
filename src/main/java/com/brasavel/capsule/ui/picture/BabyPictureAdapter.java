/*
 * Binds each per-day BabyPictureBean to a row: month and day in the custom typeface, a title built
 * from the holder name and day count, a load-more button, a favor icon, and a grid of that day's
 * files served by a new GridViewAdapter. Taps on load-more and favor go to
 * handlerViewOnClickLisenter, which sends a request with a DataCallBack that holds that row's bean
 * and holder. The callback updates the bean in place, then either rebinds every row or patches the
 * held view directly. The choose-mode flag set by setChooseState reaches the grids only on the
 * next bind.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Toast;

import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.MeasureGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Baby picture activity adapter .
 *
 */
public class BabyPictureAdapter extends CommonRecyclerAdapter<BabyPictureBean> {

    private Typeface typeface;
    private List<BabyPictureBean> mdata;
    private Context mContext;
    private int itemWidth;
    private HolderBean holderBean;
    private User user;
    private boolean isChooseState; /** 选择模式 */

    public BabyPictureAdapter(Context context, int layoutId, List<BabyPictureBean> datas, Typeface typeface
            , HolderBean holderBean, User user, boolean isChooseState) {
        super(context, layoutId, datas);
        this.mdata = datas;
        this.mContext = context;
        this.typeface = typeface;
        this.holderBean = holderBean;
        this.user = user;
        // Width for three grid columns after 85dp of margins; for example, a 1080px screen at
        // density 3 gives (1080 - 255) / 3 = 275px, using integer division.
        this.itemWidth = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPxInt(context, 85)) / 3;
        this.isChooseState = isChooseState;

    }

    public BabyPictureAdapter(Context context, MultiTypeSupport<BabyPictureBean> multiTypeSupport, List<BabyPictureBean> data, Typeface typeface, HolderBean holderBean, User user,
            boolean isChooseState) {
        super(context, multiTypeSupport, data);
        this.mContext = context;
        this.typeface = typeface;
        this.holderBean = holderBean;
        this.user = user;
        this.itemWidth = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPxInt(context, 85)) / 3;
        this.isChooseState = isChooseState;

    }

    public void setNotify(){
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; the caller must trigger a rebind before rows already on screen change.
     */
    public void setChooseState(boolean isChooseState) {
        this.isChooseState = isChooseState;
    }

    @Override
    public void convert(final ViewHolder holder, final BabyPictureBean pictureBean, final int position, int viewType) {
        holder.setOnClickListener(new int[]{R.id.picture_load_more, R.id.picture_favor}, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlerViewOnClickLisenter(view, pictureBean, position, holder);
            }
        });

        // day is split on "-" and must have at least three parts, with the month second and the
        // day third; fewer parts throw ArrayIndexOutOfBoundsException.
        String[] date = pictureBean.getDay().split("-");
        String format = mContext.getResources().getString(R.string.baby_picture_upload_format);

        // Load-more shows whenever dayMoreFlag is non-zero, and the favor background follows the
        // bean's upvote flag, so changes the callbacks make to the bean survive a rebind.
        holder.setTextTypeface(R.id.picture_date_month, typeface)
                .setTextTypeface(R.id.picture_date_day, typeface)
                .setText(R.id.picture_date_month, date[1]) /* month */
                .setText(R.id.picture_date_day, date[2])  /* day */
                .setText(R.id.picture_title, String.format(Locale.CHINA, format, holderBean.getHolderName(),
                pictureBean.getDayNum()))
                .setViewVisibility(R.id.picture_load_more, (pictureBean.getDayMoreFlag() == 0) ? View.GONE : View.VISIBLE)
                .setBackgroundResource(R.id.picture_favor, pictureBean.isUpvote() ? R.drawable.icon_favor_pressed : R.drawable.icon_favor_normal);

        /** GridView Adapter */
        GridViewAdapter adapter = new GridViewAdapter(pictureBean.getFileList(), mContext,
                R.layout.listitem_gridview_picture, itemWidth, isChooseState);

        /** using holder to get grid view. */
        holder.setTag(adapter);
        // Each bind gives the grid a fresh adapter built with the current isChooseState and
        // itemWidth.
        MeasureGridView myGridView = (MeasureGridView) holder.getView(R.id.picture_gridview);
        myGridView.setAdapter(adapter);

    }

    public void refreshData(ArrayList<BabyPictureBean> singleList) {
        setNotify();

    }

    private void handlerViewOnClickLisenter(View view, BabyPictureBean pictureBean, int position, final ViewHolder holder) {
        // A new callback per tap holds this row's bean and holder, so the reply updates the row
        // that was tapped.
        DataCallBack callBack = new DataCallBack(holder, pictureBean, mContext);
        switch (view.getId()) {
            case R.id.picture_load_more:

                ArrayList<DayPictureBean> list = pictureBean.getFileList(); /** 拿到最后一项的上传时间 */
                // The upload time of the last loaded file is the cursor for the day's next batch;
                // this requires a non-empty file list.
                long UploadTime = list.get(list.size() - 1).getUploadTime();
                SWHttpApi.getDayMorePicture(callBack, user.getId(), holderBean.getHolderId(), UploadTime);
                break;

            case R.id.picture_favor:

                // A day that is already upvoted gets a local toast and sends no request.
                if (pictureBean.isUpvote()) {
                    Toast.makeText(mContext, R.string.baby_picture_already_favor, Toast.LENGTH_SHORT).show();
                } else {
                    SWHttpApi.favorDayPicture(callBack, user.getId(), holderBean.getHolderId(), pictureBean.getDay());
                }
                break;
        }
    }

    /**
     * Handles replies for one row; data and holder are the ones captured when the row was tapped.
     */
    class DataCallBack extends BaseApi.SampleCallback {

        private BabyPictureBean data;  /** 原始数据源 */
        private ViewHolder holder; /** 原始holder */
        private Context context;

        public DataCallBack(ViewHolder holder, BabyPictureBean data, Context context) {
            this.holder = holder;
            this.data = data;
            this.context = context;
        }

        @Override
        public void onApiResult(boolean successful, String msg, ApiEnum apiName, ReturnBean<?> result, Object extra) {
            if (successful) {

                switch (apiName) {
                    case GET_BABY_DAY_MORE_PICTURE:
                        BabyPictureBean bean = (BabyPictureBean) result.getObject();

                        if (bean != null) {
                            // New files are appended to the same list the grid was built from, and
                            // setNotify rebinds every row, so the grid gets a fresh adapter over
                            // the longer list.
                            data.getFileList().addAll(bean.getFileList());
                            data.setDayMoreFlag(bean.getDayMoreFlag());
                            // Hides load-more once the reply's flag is 0, meaning the day has no
                            // further files.
                            holder.setViewVisibility(R.id.picture_load_more, (bean.getDayMoreFlag() == 0) ? View.GONE : View.VISIBLE);
                            setNotify();
                        }
                        break;
                    case FAVOR_DAY_PICTURE: /** 点赞 */
                        // A successful favor is applied to the bean and the visible icon without a
                        // full rebind; the bean flag keeps it on later binds.
                        data.setUpvote(true);
                        holder.setBackgroundResource(R.id.picture_favor, R.drawable.icon_favor_pressed);
                        break;
                }

            } else {

                switch (apiName) {
                    case GET_BABY_DAY_MORE_PICTURE:
                        Toast.makeText(context, R.string.baby_picture_load_fail, Toast.LENGTH_SHORT).show();
                        break;
                    case FAVOR_DAY_PICTURE:
                        // One specific error code is reported as already favored; any other
                        // failure gets the generic favor-failure message.
                        if (result.getCode().equals("40602")) { /** 已赞过 */
                            Toast.makeText(context, R.string.baby_picture_already_favor, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.baby_picture_favor_fail, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }
}
