/*
 * ImageView that paints its image clipped to a chat-bubble outline with a small pointer on the
 * left or right edge, then strokes that outline as a border. Each image setter rebuilds a
 * BitmapShader from the current drawable and rescales it through updateShaderMatrix.
 * updateShaderMatrix also runs on size changes and caches the view's width and height for the path
 * builders. onDraw fills the bubble path with the shader when a bitmap exists and always draws the
 * border. Path coordinates are fixed pixel offsets from the cached size.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brasavel.capsule.R;

public class ChatImageView extends ImageView{

    private Paint paint;                    //画笔
    private Paint borderPaint;              //画笔 画聊天边框时候用
    /**
     * width and height are set only in updateShaderMatrix, which requires a shader. If no image is
     * ever set, they stay 0 and the outline is built from a zero size.
     */
    private int height;                     //包含边框的高度
    private int width;                      //包含边框的宽度
    private Bitmap srcBitmap;               //源bitmap
    private BitmapShader mBitmapShader;     //图片着色shader
    private Matrix mMatrix;                 //缩放的矩阵

    //默认是left  0  表示的是left    1 表示的是right对应是我发送的
    private int mOrientation;
    //边框的颜色
    private int mborderColor;

    public ChatImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Reads attribute index 1 as the orientation (default 0, meaning left) and index 0 as the
     * border color (default gray). The other constructors skip this, which leaves the color at 0,
     * a fully transparent value. init must run after the read because it copies mborderColor into
     * borderPaint.
     */
    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.ChatImageView);
        mOrientation =  a.getInt(1, 0);
        mborderColor = a.getColor(0, Color.GRAY);
        a.recycle();
        init();
    }

    public ChatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        super.setScaleType(ScaleType.FIT_XY);
        paint = new Paint();
        paint.setAntiAlias(true);
        //边框画笔
        borderPaint = new Paint();
        borderPaint.setColor(mborderColor);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        //方形，图片着色shader
        srcBitmap = getBitmapFromDrawable(getDrawable());
        // The shader is null when there is no drawable or the conversion failed; in that case
        // onDraw draws only the border.
        mBitmapShader = srcBitmap == null ? null : new BitmapShader(srcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        //缩放的矩阵
        mMatrix = new Matrix();
    }

    /**
     * Runs after every image setter: it rebuilds the shader for the new drawable, rescales it if
     * the view already has a size, and requests a redraw.
     */
    private void initializeBitmap(){
        //方形，图片着色shader
        srcBitmap = getBitmapFromDrawable(getDrawable());
        mBitmapShader = srcBitmap == null ? null : new BitmapShader(srcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        updateShaderMatrix();
        invalidate();
    }

    /**
     * Drawable 转换成Bitmap
     * @param drawable
     * @return
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            return null;
        }
        // Uses the drawable's own bitmap directly rather than rendering a new one.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            // A ColorDrawable is rendered into a 2x2 bitmap. Other drawables use their intrinsic
            // size, and a size of -1 makes createBitmap throw, which the catch turns into null.
            if (drawable instanceof ColorDrawable)
                bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    //更新shader的矩阵  非常重要
    private void updateShaderMatrix() {
        // Skipped until the view is laid out; onSizeChanged calls it again once a size exists.
        if(mBitmapShader != null && getWidth() > 0 && getHeight() > 0){
            width = getWidth();
            height = getHeight();
            //这里根据这个矩阵来实现缩放
            float scale = getMeasuredWidth() > getMeasuredHeight() ? 1.0f*getMeasuredHeight() / Math.min(srcBitmap.getWidth(), srcBitmap.getHeight()):(1.0f*getMeasuredWidth() / Math.min(srcBitmap.getWidth(), srcBitmap.getHeight()));
            mMatrix.setScale(scale, scale);
            mBitmapShader.setLocalMatrix(mMatrix);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShaderMatrix();
    }

    /**
     * Never calls super.onDraw, so the ImageView does not paint the drawable itself; everything
     * visible comes from the path.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(mBitmapShader);
        Path path;
        if(mOrientation == 0){
            /**
             //*****<br/>
             //*   *<br/>
             //*   *<br/>
             //*****<br/>
             */
            path = getLeftPath();
        }else{
            /**
             //*****<br/>
             //*   **<br/>
             //*   **<br/>
             //*****<br/>
             */
            path = getRightPath();
        }
        // The fill happens only when a shader exists; the border is always stroked.
        if (mBitmapShader != null) {
            canvas.drawPath(path, paint);
        }
        canvas.drawPath(path, borderPaint);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initializeBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initializeBitmap();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        initializeBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        initializeBitmap();
    }

    /**
     * The body spans x 15 to width with 20-pixel corner radii. The pointer leaves the left edge at
     * y=50, peaks at (0, 40) and returns at y=30. Arcs use a 90-degree sweep with forceMoveTo
     * false, so each arc joins the previous segment with a line.
     */
    private Path getLeftPath(){
        Path path = new Path();
        //---------画左边---------
        //初始化点
        path.moveTo(55, 0);
        //第一条线
        path.lineTo(width - 20, 0);
        //第一个圆角
        RectF firstCirRectF = new RectF(width - 40, 0, width, 40);
        path.arcTo(firstCirRectF, 270, 90, false);
        //第二条线
        path.lineTo(width, height-20);
        //第二个圆角
        RectF secCirRectF = new RectF(width - 40, height-40, width, height);
        path.arcTo(secCirRectF, 0, 90, false);
        //第三条线
        path.lineTo(40, height);
        //第三个圆角
        RectF thirdCirRectF = new RectF(15, height-40, 55, height);
        path.arcTo(thirdCirRectF, 90, 90, false);
        //第四条线
        path.lineTo(15, 50);
        //第一个弧线/，小箭头
        path.quadTo(9, 45, 0, 40);
        //第四个弧线，——   小箭头
        path.quadTo(7, 35, 15, 30);
        //第四个圆角
        RectF fourthCirRectF = new RectF(15, 0, 55, 40);
        path.arcTo(fourthCirRectF, 180, 90, false);
        path.close();

        return path;
    }

    /**
     * Mirror image for the sent side: the body spans x 0 to width-15, and the pointer tip sits at
     * (width, 40), between y=30 and y=50 on the right edge.
     */
    private Path getRightPath(){
        Path path = new Path();
        //---------画右边---------
        //初始化点
        path.moveTo(20, 0);
        //第一条线
        path.lineTo(width - 55, 0);
        //第一个圆角
        RectF firstRightCirRectF = new RectF(width - 55, 0, width-15, 40);
        path.arcTo(firstRightCirRectF, 270, 90, false);
        //第二条线
        path.lineTo(width-15, 30);
        //第一个弧线/，小箭头
        path.quadTo(width - 7, 35, width, 40);
        //第二个弧线，——   小箭头
        path.quadTo(width - 9, 45, width - 15, 50);
        //第三条线
        path.lineTo(width - 15, height - 20);
        //第二个圆角
        RectF secRightCirRectF = new RectF(width - 60, height - 40, width-20, height);
        path.arcTo(secRightCirRectF, 0, 90, false);
        //第四条线
        path.lineTo(20, height);
        //第三个圆角
        RectF thirdRightCirRectF = new RectF(0, height - 40, 40, height);
        path.arcTo(thirdRightCirRectF, 90, 90, false);
        //第五条线
        path.lineTo(0, 20);
        //最后一个圆角
        RectF lastRightCirRectF = new RectF(0, 0, 40, 40);
        path.arcTo(lastRightCirRectF, 180, 90, false);
        path.close();

        return path;
    }





}
