/*
 * Binds each DayPictureBean to a square grid cell that shows its thumbnail and, in choose state, a
 * selection marker. A tap either toggles the picture's selection or opens
 * BabySinglePictureActivity at that index for a result. Selection is held in two places, the
 * bean's own flag and the list kept through BabyPictureActivity's static methods, and the two are
 * changed together on each tap. convert redraws the marker from the bean's flag, so a cell that is
 * rebound shows the right state.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.recyclerloadandrefresh.library.BaseViewHolder;
import com.recyclerloadandrefresh.library.CommonAdapter;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.utils.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends CommonAdapter<DayPictureBean> {

    private Context mContext;
    private int mWidth;
    private boolean isChooseState;
    /**
     * The same list handed to the superclass; it is passed whole to the single-picture screen.
     */
    private List<DayPictureBean> dayPictureList;

    public GridViewAdapter(List<DayPictureBean> data, Context context,
                           int layoutResId, int width, boolean isChooseState) {
        super(data, context, layoutResId);
        mContext = context;
        mWidth = width;
        this.isChooseState = isChooseState;
        dayPictureList = data;
    }

    /**
     * Only read in convert and on tap, so cells already drawn keep their old marker until they are
     * bound again.
     */
    public void setChooseState(boolean isChooseState) {
        this.isChooseState = isChooseState;
    }

    @Override
    public void convert(final BaseViewHolder holder, final DayPictureBean data,
                        final int postion) {
        // The listener is set on every bind and captures the current holder, bean and position.
        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hanlerItemViewOnClickListener(holder, data, postion);
            }
        });

        // Both sides use mWidth, so each cell is square.
        holder.setItemLayoutParams(mWidth, mWidth);
        holder.setImageByUrl(R.id.gridView_picture,
                new BaseViewHolder.HolderImageLoader(data.getThumbnailUrl()) {
                    @Override
                    public void displayImage(Context context, ImageView view,
                                             String url) {
                        // Thumbnails load through Glide with the adapter's context rather than the
                        // one passed in.
                        GlideUtil.showImage(mContext,url,view);
                    }
                });
        if (isChooseState) {
            holder.setViewVisibility(R.id.gridView_choose, View.VISIBLE);
            // The marker icon comes from the bean's selected flag.
            if (data.isSelected()) {
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_choose);
            } else {
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_normal);
            }
        } else {
            holder.setViewVisibility(R.id.gridView_choose, View.GONE);
        }
    }

    private void hanlerItemViewOnClickListener(BaseViewHolder holder,
                                               DayPictureBean data, int postion) {
        if (isChooseState) {
            if (data.isSelected()) {
                data.setSelected(false);
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_normal);
                BabyPictureActivity.removeFromSelectList(data);
            } else {
                // Selection is capped at nine: with nine already chosen, a tenth tap only shows a
                // toast and the bean stays unselected.
                if (BabyPictureActivity.getSelectListSize() < 9) {
                    data.setSelected(true);
                    holder.setBackgroundResource(R.id.gridView_choose,
                            R.drawable.icon_gridview_item_choose);
                    BabyPictureActivity.addSelectPicture(data);
                } else {
                    Toast.makeText(mContext, R.string.baby_picture_select_limit,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Outside choose state, the list is cast to ArrayList to travel as an extra, so the
            // constructor's data must be an ArrayList. The screen is started for a result with
            // request code 1002, and mContext must be a FragmentActivity.
            Intent mIntent = new Intent();
            mIntent.setClass(mContext, BabySinglePictureActivity.class);
            mIntent.putExtra("dayPictureList", (ArrayList<DayPictureBean>) dayPictureList);
            mIntent.putExtra("position", postion);
            ((FragmentActivity) mContext).startActivityForResult(mIntent, 1002);
        }
    }


}
