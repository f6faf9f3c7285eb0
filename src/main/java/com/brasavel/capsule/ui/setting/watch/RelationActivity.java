/*
 * Lets the user pick one relation from a grid built from the add_capsule_relation string array,
 * marking the chosen entry with a red border around its icon. The chosen index lives in current,
 * which starts from the "relation" extra and changes on each tap through the adapter's click
 * handler. The right title button either sends the edited detail bean to the server or, when the
 * "need_save" extra is false, skips the request. On the saving path, only a successful
 * UPDATE_HOLDER_INFO result writes the relation into the holder bean and the local database. Both
 * paths end in setResult, which hands current back as an int extra and closes the screen.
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
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.imageview.CircleImageView;

/**
 * Receives the save button's clicks through onClick, and server callbacks through the onStart and
 * onApiResult overrides.
 */
public class RelationActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.lv_relationlist)
	private GridView relationLV;
	private RelationAdapater relationAdapater;
	private Intent intent;
	/**
	 * Index of the selected relation, which is both the grid position and the value saved as the
	 * relation; all rows read it when redrawn.
	 */
	private int current = -1;

	/**
	 * Defaults to true when the extra is absent, so callers must pass false explicitly to get the
	 * index back without a server update.
	 */
	private boolean needSave;
	public static final String EXTRA_RELATION = "relation";
	public static final String EXTRA_NEED_SAVE = "need_save";

	public static final int RESULT_RELATION = 0x0d;
	private HolderBean holderBean;
	private HolderDetailBean holderDetailBean;
	/**
	 * Indexed directly by grid position in getView, so the relation string array must have no more
	 * than five entries or drawing a row throws.
	 */
	public static final int[] HEAD_ICONS = new int[] {
			R.drawable.avatar_1_1, R.drawable.avatar_1_2,
			R.drawable.avatar_1_3, R.drawable.avatar_1_4,
			R.drawable.avatar_1_def };
	public static final int[] HEAD_ICONS_K7 = new int[] {
		R.drawable.avatar_2_1, R.drawable.avatar_2_2,
		R.drawable.avatar_2_3, R.drawable.avatar_2_4,
		R.drawable.avatar_2_def };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_relation,
				R.string.detail_my_isbaby, R.string.save, this, true);
		ViewUtils.inject(this);
		intent = getIntent();

		needSave = intent.getBooleanExtra(EXTRA_NEED_SAVE, true);
		// The relation arrives as a string extra and is parsed to an index, with 0 handed to the
		// parser as the default; it is returned later as an int extra under the same key.
		current = StringUtil.toInt(intent.getStringExtra(EXTRA_RELATION), 0);

		holderBean = (HolderBean) intent.getSerializableExtra("holderbean");
		holderDetailBean = (HolderDetailBean) intent
				.getSerializableExtra("holder_detailbean");
		relationLV.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		relationAdapater = new RelationAdapater();
		relationLV.setAdapter(relationAdapater);
		relationLV.setOnItemClickListener(relationAdapater);
	}

	private class RelationAdapater extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.add_capsule_relation).length;
		}

		@Override
		public String getItem(int position) {
			return getResources().getStringArray(R.array.add_capsule_relation)[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(RelationActivity.this)
						.inflate(R.layout.griditem_relation, null);
				holder = new ViewHolder();
				holder.iconIV = (CircleImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.relationTV = (CheckedTextView) convertView
						.findViewById(R.id.tv_relation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.relationTV.setText(getItem(position));
			holder.iconIV.setImageResource(HEAD_ICONS[position]);
			// Only the row equal to current gets the opaque red border and all others get a fully
			// transparent one, so redrawing every row after a tap leaves exactly one highlighted.
			holder.iconIV.setBorderColor(current == position ? 0xffff0000
					: 0x00000000);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Calling notifyDataSetChanged redraws all cells so that the previous row's border is
			// cleared along with the new one drawn.
			current = position;
			notifyDataSetChanged();

		}
	}

	private class ViewHolder {
		CircleImageView iconIV;
		CheckedTextView relationTV;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			if (holderDetailBean != null) {
				// The relation is stored as the decimal text of the index, so picking the third
				// cell stores "2".
				holderDetailBean.setRelation(String.valueOf(current));
			}

			if (needSave) {
				SWHttpApi.updateHolderDetail(this, holderDetailBean);
			} else {
				setResult();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The save request shows a processing message, and any other request shows a generic loading
	 * message.
	 */
	@Override
	public void onStart(ApiEnum api, Object arg) {
		switch (api) {
		case UPDATE_HOLDER_INFO:
			ProgressHUD.showProgress(this, R.string.processing);
			break;

		default:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		}
	}

	@Override
	public void onApiResult(boolean isSuccess, String result, ApiEnum type,
			ReturnBean<?> bean, Object arg) {
		// A failure keeps the screen open with current unchanged, so the user can tap save again.
		if (!isSuccess) {
			switch (type) {
			}
			ProgressHUD.dismissProgress(this, isSuccess,
					R.string.progress_dialog_msg_failed_default);
			return;
		}
		ProgressHUD.dismissProgress(this);
		switch (type) {
		case UPDATE_HOLDER_INFO:
			ToastUtil.show(this,
					getResources().getString(R.string.submit_succeed));
			// The holder bean is updated only after the server accepts the change, so the local
			// database never records a relation the server rejected.
			if (holderBean != null) {
				holderBean.setRelation(String.valueOf(current));
			}

			DBAdapter.updateHolder(this, holderBean);
			setResult();
			break;
		default:
			break;
		}
	}

	/**
	 * This no-argument overload is distinct from Activity.setResult(int, Intent), which it calls
	 * with RESULT_OK before finishing.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RELATION, current);
		setResult(RESULT_OK, intent);
		finish();

	}
}
