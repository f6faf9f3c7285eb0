/*
 * Lets the user pick one of two member types, 0 or 1, and hands the choice back to the calling
 * screen. onCreate takes the starting type from the intent and shows its check mark. It also sets
 * the type label from the current holder's device type. Row taps in onClick move the check mark
 * and update the type field, and the right title button returns that field.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;

public class EditTypeActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.tv_type)
	private TextView tvType;

	@ViewInject(R.id.iv_type0)
	private ImageView iv_type0;

	@ViewInject(R.id.iv_type1)
	private ImageView iv_type1;

	private int type;

	private HolderBean holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_type_choose,
				R.string.member_choose_type, R.string.save, this, true);
		ViewUtils.inject(this);
		// Defaults to -1 when the caller sends no type. Then neither branch below runs, both marks
		// keep their layout visibility, and saving without a tap returns -1.
		this.type = getIntent().getIntExtra("type", -1);
		holder = DBAdapter.getCurrentHolder(this);
		if (type == 0) {
			iv_type0.setVisibility(View.VISIBLE);
			iv_type1.setVisibility(View.GONE);
		} else if (type == 1) {
			iv_type0.setVisibility(View.GONE);
			iv_type1.setVisibility(View.VISIBLE);
		}
		setTypeText();
	}

	private void setTypeText(){
		// The label depends only on whether the holder's device type supports chat, not on the
		// type chosen on this screen.
		if(!App.hasChat(holder.getDevicetype())){
			tvType.setText(getString(R.string.member_type2));
		}else{
			tvType.setText(getString(R.string.member_type0));
		}
	}
	@Override
	@OnClick({ R.id.act_abs_btn_right, R.id.layout_type0, R.id.layout_type1 })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			Intent intent = new Intent();
			intent.putExtra("back_type", type);
			// The result code is 112, not RESULT_OK, so the caller must check for 112 to read
			// back_type.
			setResult(112, intent);
			finish();
			break;
		case R.id.layout_type0:
			iv_type0.setVisibility(View.VISIBLE);
			iv_type1.setVisibility(View.GONE);
			type = 0;
			break;
		case R.id.layout_type1:
			iv_type0.setVisibility(View.GONE);
			iv_type1.setVisibility(View.VISIBLE);
			type = 1;
			break;

		default:
			break;
		}
	}
	
}
