/*
 * Lets the user pick an image from the device's MediaStore, or take a new one with the camera, and
 * returns its file path to the caller as a RESULT_OK extra. onCreate builds the panel animations
 * and calls initView, which seeds an "all images" folder; getThumbnail then fills that folder and
 * one folder per parent directory in a single cursor pass. PictureAdapter shows the current
 * folder's images behind a camera cell at position 0, and FolderAdapter lists the folders in a
 * panel that btn_select toggles. A chosen image is either returned at once or, when the need_crop
 * extra is true, resampled and sent to CropperImageActivity, whose result is returned through
 * setData.
 */
package com.brasavel.capsule.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Select picture from local storage
 */
public class SelectPictureActivity extends BaseActivity {

    /**
     * Result extra key holding the chosen file path; setData is the only place it is written.
     */
    public static final String EXTRA_SELECTED_PICTURE_PATH = "selected_picture_path";
    /**
     * Boolean intent extra, false when absent; when true, both gallery picks and camera shots go
     * through cropImage before a result is returned.
     */
    public static final String EXTRA_NEED_CROP = "need_crop";

    /**
     * Request code for the capture intent; onActivityResult checks it only when the result code is
     * RESULT_OK.
     */
    public static final int REQUEST_CAMERA = 2014;
    /**
     * Request code for the crop screen; onActivityResult recognises that result by
     * CropperImageActivity.RESULT_CODE_IMG_URI, not by this request code.
     */
    public static final int REQUEST_IMAGE_CROP = 2015;

    private Button btn_select;
    private GridView gridview;
    private PictureAdapter adapter;
    /**
     * Folder shown in the grid, starting as imageAll; FolderAdapter compares it by reference to
     * place the check mark.
     */
    private ImageFloder currentImageFolder;
    private ImageFloder imageAll;
    /**
     * Index 0 is always imageAll; directories follow in the order first met in the cursor, so the
     * folder holding the newest image comes first.
     */
    private ArrayList<ImageFloder> mDirPaths = new ArrayList<ImageFloder>();
    private ContentResolver mContentResolver;
    /**
     * Maps a directory path to its index in mDirPaths during the scan, so each directory gets
     * exactly one folder.
     */
    private HashMap<String, Integer> tmpDir = new HashMap<String, Integer>();
    private Context context;
    private View chooseDirView;
    private ListView listview;
    private FolderAdapter folderAdapter;
    /**
     * Uri of the empty MediaStore row made for the camera; onActivityResult turns it back into a
     * file path.
     */
    private Uri imageFileUri;
    private TranslateAnimation showAnim;
    private TranslateAnimation hideAnim;

    private boolean needCrop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_picture);
        needCrop = getIntent().getBooleanExtra(EXTRA_NEED_CROP, false);
        context = this;
        mContentResolver = getContentResolver();

        // Moves the panel from one own-height below its place (Y factor 1.0) up to rest (0.0) in
        // 200 ms; hideAnim runs the same path in reverse.
        showAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        showAnim.setDuration(200);
        hideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnim.setDuration(200);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Until this runs the panel stays VISIBLE, so a tap on btn_select during the hide
                // slide starts another hide rather than a show.
                chooseDirView.setVisibility(View.GONE);
            }
        });
        initView();
    }

    public void showListAnimation() {
        chooseDirView.startAnimation(showAnim);
    }

    public void hideListAnimation() {
        chooseDirView.startAnimation(hideAnim);
    }

    /**
     * Click event of title bar and button bar
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_layout:
                onBackPressed();
                break;

            case R.id.btn_select:
                if (chooseDirView.getVisibility() == View.VISIBLE) {
                    hideListAnimation();
                } else {
                    chooseDirView.setVisibility(View.VISIBLE);
                    showListAnimation();
                    // Rebinds the rows so the check mark follows a folder chosen since the panel
                    // was last shown.
                    folderAdapter.notifyDataSetChanged();
                }
                break;

        }
    }

    /**
     * getItem returns null and getItemId 0, so the row click listener reads mDirPaths by position
     * itself.
     */
    class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDirPaths.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder vh;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listitem_dir, null);
                vh = new FolderViewHolder();
                vh.id_dir_item_image = (ImageView) convertView
                        .findViewById(R.id.id_dir_item_image);
                vh.id_dir_item_name = (TextView) convertView
                        .findViewById(R.id.id_dir_item_name);
                vh.id_dir_item_count = (TextView) convertView
                        .findViewById(R.id.id_dir_item_count);
                vh.choose = (ImageView) convertView.findViewById(R.id.choose);
                convertView.setTag(vh);
            } else {
                vh = (FolderViewHolder) convertView.getTag();
            }
            ImageFloder f = mDirPaths.get(position);
            String path = f.getFirstImagePath();
            // Directory folders always get a first image in getThumbnail, so in practice only
            // imageAll falls back here, borrowing the first image of the folder at index 1.
            if (TextUtils.isEmpty(path) && mDirPaths != null && mDirPaths.size() >= 2) {
                path = mDirPaths.get(1).getFirstImagePath();
            }
            GlideUtil.showImage(SelectPictureActivity.this, path, vh.id_dir_item_image, R.drawable.icon_image_load_failed);
            // For a folder of 12 images this shows "12" followed by the image_unit string.
            vh.id_dir_item_count.setText("" + f.images.size() + getString(R.string.image_unit));
            vh.id_dir_item_name.setText(f.getName());
            vh.choose.setVisibility(currentImageFolder == f ? View.VISIBLE
                    : View.GONE);
            return convertView;
        }

    }

    class FolderViewHolder {
        ImageView id_dir_item_image;
        TextView id_dir_item_name;
        TextView id_dir_item_count;
        ImageView choose;
    }

    /**
     * 为View绑定数据
     */
    class PictureAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {

            // One extra cell for the camera tile, so 5 images give 6 cells and every image sits
            // one grid position past its list index.
            return currentImageFolder.images.size() + 1;
        }

        @Override
        public ImageItem getItem(int position) {
            // Takes a list index, not a grid position; callers subtract one first.
            return currentImageFolder.images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.griditem_picture, null);
                vh = new ViewHolder();
                vh.iv = (ImageView) convertView.findViewById(R.id.iv_pic);
                vh.takeTV = (TextView) convertView.findViewById(R.id.tv_take_pic);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Views are recycled, so both branches set the visibility of both children.
            if (position == 0) {
                vh.takeTV.setVisibility(View.VISIBLE);
                vh.iv.setVisibility(View.GONE);
            } else {
                vh.takeTV.setVisibility(View.GONE);
                vh.iv.setVisibility(View.VISIBLE);
                ImageItem item = currentImageFolder.images.get(position - 1);
                GlideUtil.showImage(SelectPictureActivity.this, item.path, vh.iv, R.drawable.icon_image_load_failed);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            if (position == 0) {
                takeCamera();
            } else if (position > 0) {
                // Shifts back by the camera cell: grid position 3 reads image index 2.
                ImageItem item = getItem(position - 1);
                if (needCrop) {
                    cropImage(item.path);
                } else {
                    setData(item.path);
                }
            }
        }

    }

    /**
     * 初始化View
     */
    private void initView() {
        // setDir keeps the text from the last slash, so "/" plus the label gives a name equal to
        // the whole dir.
        imageAll = new ImageFloder();
        imageAll.setDir("/" + getString(R.string.all_images));
        // imageAll is the default selection and, being created first, sits at index 0 in
        // mDirPaths.
        currentImageFolder = imageAll;
        mDirPaths.add(imageAll);

        btn_select = (Button) findViewById(R.id.btn_select);
        gridview = (GridView) findViewById(R.id.gv_pictures);
        adapter = new PictureAdapter();
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(adapter);

        chooseDirView = findViewById(R.id.layout_choose_dir);
        listview = (ListView) findViewById(R.id.listview);
        folderAdapter = new FolderAdapter();
        listview.setAdapter(folderAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                currentImageFolder = mDirPaths.get(position);
                hideListAnimation();
                adapter.notifyDataSetChanged();
                // Directory names keep their leading slash, so the button shows for example
                // "/Camera".
                btn_select.setText(currentImageFolder.getName());
            }
        });
        // Runs after both adapters are attached and fills the lists they read in place; no
        // notifyDataSetChanged follows.
        getThumbnail();
    }

    /**
     * 调用相机
     */
    private void takeCamera() {
        try {
            ContentValues cv = new ContentValues();
            // Inserts an empty image row; passing its Uri as EXTRA_OUTPUT makes the camera write
            // the photo there. If the insert throws, imageFileUri keeps its earlier value, which
            // is null before the first capture.
            imageFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv); //add the image's data into MediaStore
        } catch (Exception e) {
            LogUtils.e("TakeCamera Error !", e);
        }

        if (imageFileUri != null) {
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  // action is capture
            it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            // Starts the capture only when Utility.isIntentSafe accepts the intent; otherwise a
            // toast reports that no camera app is available.
            if (Utility.isIntentSafe(this, it)) {
                startActivityForResult(it, REQUEST_CAMERA);
            } else {
                ToastUtil.show(this, R.string.dont_have_camera_app);
            }
        } else {
            ToastUtil.show(this, R.string.cant_insert_album);
        }
    }

    /**
     * 返回选中图片的路径
     *
     * @param picPath
     */
    private void setData(String picPath) {
        // An empty path is ignored and the screen stays open with no result set.
        if (TextUtils.isEmpty(picPath)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_PICTURE_PATH, picPath);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {  //select image from camera
                // The camera can return RESULT_OK without writing the file, so the path must
                // resolve and the file exist before it is used.
                String picPath = Utility.getPicPathFromUri(imageFileUri, this);
                if (!TextUtils.isEmpty(picPath) && new File(picPath).exists()) {
                    if (needCrop) {
                        cropImage(picPath);
                    } else {
                        setData(picPath);
                    }
                } else {
                    ToastUtil.show(this, R.string.cant_found_select_image);
                }
            }
        } else if (resultCode == CropperImageActivity.RESULT_CODE_IMG_URI) {
            String picPath = data.getStringExtra(CropperImageActivity.IMAGE_PATH);
            setData(picPath);
        }
    }

    private void cropImage(String imagePath) {
        // The current time in milliseconds gives each resampled copy a new name under the app's
        // storage folder.
        String saveImagePath = App.getSdCardPath(this) + File.separator + System.currentTimeMillis()   + ".jpg";
        int targetImageSize = ScreenUtils.getScreenWidth(this);  //set image size
        // The copy is sized against the screen width in pixels; if resampleImage returns false
        // nothing is started and no message is shown.
        if (ImageUtils.resampleImage(imagePath, saveImagePath, targetImageSize, 90)) {  //resize the select picture
            Intent intent = new Intent(this, CropperImageActivity.class);
            intent.putExtra(CropperImageActivity.IMAGE_PATH, saveImagePath);
            startActivityForResult(intent, REQUEST_IMAGE_CROP);
        }
    }

    /**
     * 得到缩略图
     */
    private void getThumbnail() {
        // Reads only the file path column, skips files of 1000 bytes or less, and sorts newest
        // first, so every folder lists its images newest first.
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.SIZE + ">1000", null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (mCursor == null) {
            return;
        }

        int columnIndex = mCursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        while (mCursor.moveToNext()) {
            // 获取图片的路径
            String path = mCursor.getString(columnIndex);
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            // 根据图片路径参数创建图片对象
            ImageItem item = new ImageItem(path);
            // Every non-empty path joins imageAll, even when it has no parent directory and so
            // joins no other folder.
            imageAll.images.add(item);

            File parentFile = new File(path).getParentFile();
            if (parentFile == null) {
                continue;
            }
            String dirPath = parentFile.getAbsolutePath(); // 获取该图片的目录路径名
            ImageFloder floder;
            if (!tmpDir.containsKey(dirPath)) { //目录
                floder = new ImageFloder();
                floder.setDir(dirPath);
                floder.setFirstImagePath(path);
                mDirPaths.add(floder);

                // The folder was just appended, so its index is size minus one; the first
                // directory found gets 1, since imageAll holds 0.
                tmpDir.put(dirPath, mDirPaths.indexOf(floder));
            } else {
                floder = mDirPaths.get(tmpDir.get(dirPath));
            }
            // The folder keeps its own ImageItem for the path, separate from the one added to
            // imageAll.
            floder.images.add(new ImageItem(path));
        }

        mCursor.close();
        // The lookup map is dropped once the folders are built.
        tmpDir = null;
    }

    /**
     * 缓存图片对象，包括图片路径
     */
    class ImageItem {
        String path;

        public ImageItem(String path) {
            this.path = path;
        }
    }

    /**
     * 缓存图片放置的目录
     */
    class ImageFloder {
        /**
         * 图片的文件夹路径
         */
        private String dir;
        /**
         * 第一张图片的路径
         */
        private String firstImagePath;
        /**
         * 文件夹的名称
         */
        private String name;

        /**
         * 缓存所有的图片结点，有序集合
         */
        public List<ImageItem> images = new ArrayList<ImageItem>();

        public String getDir() {
            return dir;

        }

        public void setDir(String dir) {
            this.dir = dir;
            // Name is the substring from the last slash, slash included:
            // "/storage/emulated/0/DCIM" gives "/DCIM".
            int lastIndexOf = this.dir.lastIndexOf("/");
            this.name = this.dir.substring(lastIndexOf);
        }

        public String getFirstImagePath() {
            return firstImagePath;
        }

        public void setFirstImagePath(String firstImagePath) {
            this.firstImagePath = firstImagePath;
        }

        public String getName() {
            return name;
        }

    }

    class ViewHolder {
        ImageView iv;
        TextView takeTV;
    }
}
