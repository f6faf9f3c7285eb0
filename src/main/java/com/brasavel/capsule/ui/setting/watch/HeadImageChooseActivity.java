/*
 * Shows a grid of avatars, with labels from the head_image_choose string array and pictures from
 * HEAD_ICONS, and outlines in red the one matching the photo flag passed in as "HeadImage". Grid
 * positions are converted to stored photo flags: position 6 (the default avatar) becomes flag 0,
 * and every other position p becomes flag p + 1. This gives the same flag order that
 * FollowMemberAndFamilyNumberActivity uses to index its own HEAD_ICONS. Tapping an avatar returns
 * its flag as "back_image" with result code 110 and closes the screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.widget.imageview.CircleImageView;

public class HeadImageChooseActivity extends BaseActivity {
	@ViewInject(R.id.lv_relationlist)
	private GridView relationLV;
	private RelationAdapater relationAdapater;
	private Intent intent;
	private HolderBean holderBean;
	private HolderDetailBean holderDetailBean;
	/**
	 * Holds a photo flag, not a grid position; it is 0, the default avatar, when the "HeadImage"
	 * extra is missing.
	 */
	private int current = -1;
	/**
	 * The array is in grid order with the default avatar last, and getView indexes it by position,
	 * so its seven entries must line up with the head_image_choose array.
	 */
	public int[] HEAD_ICONS = new int[] { R.drawable.avatar_1_1, R.drawable.avatar_1_2, R.drawable.avatar_1_3,
			R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy, R.drawable.avatar_1_holder_girl,
			R.drawable.avatar_1_def };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_relation, R.string.member_choose_head_iamge, true);
		ViewUtils.inject(this);
		intent = getIntent();
		holderBean = DBAdapter.getCurrentHolder(this);
		current = intent.getIntExtra("HeadImage", 0);
		relationLV.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		relationAdapater = new RelationAdapater();
		relationLV.setAdapter(relationAdapater);
		relationLV.setOnItemClickListener(relationAdapater);
	}

	private class RelationAdapater extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// The row count comes from the string array, read again on every call.
			return getResources().getStringArray(R.array.head_image_choose).length;
		}

		@Override
		public String getItem(int position) {
			return getResources().getStringArray(R.array.head_image_choose)[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(HeadImageChooseActivity.this).inflate(R.layout.griditem_relation,
						null);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.iconIV = (CircleImageView) convertView.findViewById(R.id.iv_icon);
				holder.relationTV = (CheckedTextView) convertView.findViewById(R.id.tv_relation);
				convertView.setTag(holder);
			}
			holder.relationTV.setText(getItem(position));
			holder.iconIV.setImageResource(HEAD_ICONS[position]);

			// position 6 is the default avatar, stored as flag 0; others are stored as position + 1
			if (current == 0 && position == 6) {
				holder.iconIV.setBorderColor(0xffff0000);
			} else {
				holder.iconIV.setBorderColor(current == position + 1 ? 0xffff0000 : 0);
			}
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// This is the reverse of the mapping in getView: tapping position 4 (the boy) returns
			// flag 5, and tapping position 6 returns flag 0.
			if (position == 6) {
				current = 0;
			} else {
				current = position + 1;
			}
			Intent intent = new Intent();
			intent.putExtra("back_image", current);
			// The result code is 110 rather than RESULT_OK, so a caller has to check for 110 to
			// read "back_image".
			setResult(110, intent);
			finish();
		}

	}

	private class ViewHolder {
		CircleImageView iconIV;
		CheckedTextView relationTV;
	}
}
