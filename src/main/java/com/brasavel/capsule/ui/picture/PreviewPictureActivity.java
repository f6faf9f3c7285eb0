/*
 * Shows a grid of images whose URLs arrive in the "shareList" intent extra, each cell sized to the
 * screen width minus 20dp with a 4:3 aspect. Tapping the right title-bar button draws the whole
 * GridView into a bitmap, writes it as a JPEG under the app's SD directory and hands its file URI
 * to the system share chooser. onCreate must fill shareList and imageWidth before the adapter is
 * attached, because the adapter reads both each time it builds a cell. The bitmap made from the
 * snapshot is kept in a field so onDestroy can recycle it.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

public class PreviewPictureActivity extends BaseActivity implements
		View.OnClickListener {

	private Typeface typeface;
	private User user;
	private GridViewAdapter adapter;
	private Context context;
	private HolderBean holder;
	/**
	 * The current holder's id is appended in onCreate when one exists; for example, id 42 gives
	 * the base string followed by "42".
	 */
	private String shareUrl = "http://share.example/?holderId=";
	private String contentUrl = "http://files.example/paipai/k7.json";
	@ViewInject(R.id.share_picture_list)
	private GridView pictureList;
	private Bitmap bitmap;
	/**
	 * Pixel width given to every grid image. It is computed once in onCreate and read by
	 * setLayout.
	 */
	private int imageWidth;
	private ArrayList<String> shareList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_preview_picture,
				R.string.preview, R.string.share, this, true);
		ViewUtils.inject(this);
		context = this;
		// getCount calls size() on this list directly, so the launching intent has to carry this
		// extra.
		shareList = getIntent()
				.getStringArrayListExtra("shareList");
		// For example, on a 1080px-wide screen where 20dp is 60px, the result is 1020px.
		imageWidth = ScreenUtils.getScreenWidth(context)
				- ScreenUtils.dpToPxInt(context, 20.0f);
		user = App.getUser(context);
		holder = DBAdapter.getCurrentHolder(context);
		// Without a current holder, the URL keeps its base with no id added.
		if (holder != null) {
			shareUrl += "" + holder.getHolderId();
		}
		adapter = new GridViewAdapter();
		pictureList.setAdapter(adapter);
	}

	/**
	 * xUtils binds this handler during ViewUtils.inject. Only the right title-bar button is wired,
	 * so any other id falls to default.
	 */
	@OnClick({ R.id.act_abs_btn_right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			generatePicture();
			break;

		default:
			break;
		}
	}

	private void generatePicture() {
		// The background is painted white before drawing so the gaps between cells come out white.
		// RGB_565 has no alpha channel.
		pictureList.setBackgroundColor(getResources().getColor(R.color.white));
		// The bitmap takes the view's laid-out size. This runs only from a click, after layout; a
		// zero width or height would make createBitmap throw.
		Bitmap b = Bitmap.createBitmap(pictureList.getWidth(),
				pictureList.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		pictureList.draw(c);
		// The field holds the result of createBitmap(b), and onDestroy recycles it.
		bitmap = Bitmap.createBitmap(b);
		// The file is named by the current time in milliseconds, so repeated shares write separate
		// files.
		String path = App.getAppSDDir() + "/" + System.currentTimeMillis()
				+ ".jpg";
		// The result of the write decides whether the chooser opens. Quality is 100.
		boolean success = ImageUtils.writeToFile(path, bitmap, 100);

		// 调用系统分享界面
		if (success) {
			Uri shareFileUri = Uri.fromFile(new File(path));
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
			shareIntent.setType("image/*");
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_to)));
		} else {
			// On failure only an error is logged, and the user sees no chooser.
			LogUtils.e(getString(R.string.share_error));
		}
		// Only the intermediate bitmap is recycled here. The field bitmap lives until onDestroy.
		b.recycle();
	}

	/**
	 * Each cell shows the URL at its position in shareList, so positions run from 0 to
	 * shareList.size() - 1.
	 */
	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shareList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new cell inflates the layout and caches its ImageView in the tag. A recycled cell
			// reads it back instead of calling findViewById again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_gridview_share, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.picture = (ImageView) convertView
						.findViewById(R.id.gridView_share);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String url = shareList.get(position);
			// The image is loaded on every getView call, including for recycled views, so a reused
			// cell shows the URL of its new position.
			GlideUtil.showImage(context, url, viewHolder.picture);
			setLayout(viewHolder.picture);
			return convertView;
		}

		class ViewHolder {
			ImageView picture;
		}
	}

	/**
	 * The view's existing layout params are changed, so the view must already have params;
	 * inflating with a parent supplies them. For example, a width of 1020 gives 1020 * 3 / 4 = 765
	 * in integer division.
	 */
	private void setLayout(View view) {
		ViewGroup.LayoutParams linearParams = view.getLayoutParams();
		linearParams.width = imageWidth;
		linearParams.height = linearParams.width * 3 / 4;
		view.setLayoutParams(linearParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is set only after a share, so it is null if the user never shared.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	private void log(String msg) {
		Log.e("PreviewPictureActivity", msg);
	}
}
