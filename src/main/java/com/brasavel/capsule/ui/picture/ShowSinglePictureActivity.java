/*
 * Displays one picture passed in the "PaipaiPictureBean" intent extra: its image at full screen
 * width in 4:3, plus its title and description. When a user is logged in, opening the screen
 * reports the view through SWHttpApi, and the favour control sends a favour request. Both requests
 * share one DataCallBack, which shows a toast only for a successful favour. Tapping the view with
 * id act_show_single_picture closes the screen.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;

public class ShowSinglePictureActivity extends Activity implements
		View.OnClickListener {

	@ViewInject(R.id.single_picture)
	private ImageView picture;
	@ViewInject(R.id.single_picture_title)
	private TextView title;
	@ViewInject(R.id.single_picture_content)
	private TextView content;

	private PaipaiPictureBean paipaiPictureBean;
	private User user;
	private DataCallBack callBack;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_single_picture);
		ViewUtils.inject(this);
		context = this;

		// The bean is read before initImageSize, showData and the server calls, all of which
		// dereference it. The intent must therefore carry this extra.
		paipaiPictureBean = (PaipaiPictureBean) getIntent()
				.getSerializableExtra("PaipaiPictureBean");
		user = App.getUser(this);

		initImageSize();
		showData();

		// This one callback instance is reused by onClick for the favour request. It is created
		// here, so it exists before any click.
		callBack = new DataCallBack();
		// Without a user, no view report is sent, but the picture is still shown.
		if (user != null) {
			SWHttpApi.viewSinglePicture(callBack, user.getId(),
					paipaiPictureBean.getPaipaiId(),
					paipaiPictureBean.getFileId());
		}

	}

	private void showData() {
		GlideUtil.showImage(this, paipaiPictureBean.getUrl(), picture);
		title.setText(paipaiPictureBean.getTitle());
		content.setText(paipaiPictureBean.getDesc());
	}

	/**
	 * This changes the injected ImageView's existing layout params, so it must run after
	 * ViewUtils.inject.
	 */
	private void initImageSize() {
		int width = ScreenUtils.getScreenWidth(this);
		// For example, a 1080px screen width gives a height of 810px.
		int height = width * 3 / 4;
		ViewGroup.LayoutParams linearParams = picture.getLayoutParams();
		linearParams.height = height;
		linearParams.width = width;
		picture.setLayoutParams(linearParams);
	}

	@OnClick({ R.id.act_show_single_picture, R.id.single_picture_favor })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_show_single_picture:
			finish();
			break;
		case R.id.single_picture_favor:
			// As in onCreate, the favour is only sent when a logged-in user is present.
			if (user != null) {
				SWHttpApi.favorShowPicture(callBack, user.getId(),
						paipaiPictureBean.getPaipaiId(),
						paipaiPictureBean.getFileId());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Results from the view report are ignored. Only a successful FAVOR_SHOW_PICTURE result
	 * produces a toast, using the context field set in onCreate.
	 */
	class DataCallBack extends BaseApi.SampleCallback {

		@Override
		public void onApiResult(boolean isSuccess, String msg, ApiEnum api,
				ReturnBean<?> object, Object returnModule) {
			// Failed results are dropped without any message.
			if (isSuccess) {
				switch (api) {
				case FAVOR_SHOW_PICTURE:
					Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}
		}

	}

}
