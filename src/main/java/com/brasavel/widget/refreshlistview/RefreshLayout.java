/*
 * A FrameLayout that wraps a header, a ListView and a footer and does pull-down refresh and
 * pull-up load by scrolling itself. The list's scroll callback keeps isTop and isBottom current;
 * onInterceptTouchEvent uses them with the drag direction to take the gesture, and onTouchEvent
 * scrolls to reveal header or footer and, on release, chooses to refresh, load or snap back.
 * Settling motion runs through a Scroller stepped in computeScroll, and delayed Handler posts end
 * each refresh after two seconds and each load after one. The refresh listener is notified when a
 * started refresh stops; the load listener is notified when loading starts.
 */
package com.brasavel.widget.refreshlistview;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;

public class RefreshLayout extends FrameLayout implements AbsListView.OnScrollListener {

  private View mHeaderView;
  private View mFooterView;
  private View mContentView;
  private ListView mListView;

  /**
   * Value returned from onInterceptTouchEvent; once true, the rest of the gesture goes to
   * onTouchEvent.
   */
  private boolean isIntercept;
  private boolean isTop;
  private boolean isBottom;
  private boolean isRefreshing;
  private Context context;

  private int mHeaderHeight;
  private int mHeaderWidth;

  private int mContentHeight;
  private int mContentWidth;

  private int mFooterHeight;
  private int mFooterWidth;

  private int mRefreshHeight;
  private int mLoadingHeight;

  /**
   * Reset on each DOWN; the first pull-down MOVE only records startY, so the first delta isn't
   * measured from an old position.
   */
  private int firstDownTag;

  private float downX;
  private float upX;
  private float downY;
  private float upY;

  private float startX;
  private float startY;

  private Handler handler;
  private Scroller mScroller;
  private TextView mHeadText;
  private ImageView mHeadImage;
  private RotateAnimation mHeadAnimation;
  private ProgressBar mHeadProgress;

  private TextView mFootText;
  private ImageView mFootImage;
  private RotateAnimation mFootAnimation;
  private ProgressBar mFootProgress;

  /**
   * Children are looked up in onFinishInflate, which runs after inflation from XML.
   */
  public RefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    mScroller = new Scroller(context);
    handler = new Handler();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    //初始化寻找View，设置监听
    mHeaderView = getChildAt(0);
    mContentView = getChildAt(1);
    mFooterView = getChildAt(2);

    mListView = (ListView) mContentView;

    mHeadText = (TextView) mHeaderView.findViewById(R.id.refreshview_tip);
    mHeadImage = (ImageView) mHeaderView.findViewById(R.id.refresh_image);
    mHeadProgress = (ProgressBar) mHeaderView.findViewById(R.id.refresh_progressbar);

    // Turns the arrow icon 180 degrees about its center in 150 ms and keeps the end state because
    // of fill-after.
    mHeadAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    mHeadAnimation.setInterpolator(new LinearInterpolator());
    mHeadAnimation.setDuration(150);
    mHeadAnimation.setFillAfter(true);

    mFootText = (TextView) mFooterView.findViewById(R.id.load_tip);
    mFootImage = (ImageView) mFooterView.findViewById(R.id.load_image);
    mFootProgress = (ProgressBar) mFooterView.findViewById(R.id.load_progressbar);

    mFootAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    mFootAnimation.setInterpolator(new LinearInterpolator());
    mFootAnimation.setDuration(150);
    mFootAnimation.setFillAfter(true);

    // Registering here is what keeps isTop and isBottom current.
    mListView.setOnScrollListener(this);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    //当前控件大小
    mContentWidth = getMeasuredWidth();
    mContentHeight = getMeasuredHeight();

    //头布局的宽高
    mHeaderWidth = mHeaderView.getMeasuredWidth();
    mHeaderHeight = mHeaderView.getMeasuredHeight();
    //脚布局的宽高
    mFooterWidth = mFooterView.getMeasuredWidth();
    mFooterHeight = mFooterView.getMeasuredHeight();

    //初始化下拉距离
    mRefreshHeight = mHeaderHeight * 2 / 3;
    // getHeight is the progress bar's last laid-out height, so it is 0 before the first layout.
    mLoadingHeight = mFootProgress.getHeight();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    //layout  摆放
    mHeaderView.layout(0, -mHeaderHeight, mHeaderWidth, 0);
    mContentView.layout(0, 0, mContentWidth, mContentHeight);
    mFooterView.layout(0, mContentHeight, mFooterWidth, mContentHeight + mFooterHeight);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        //点击屏幕离开上一次的手指。
        startX = x;
        startY = y;
        break;
      case MotionEvent.ACTION_MOVE:
        if (isTop) {
          if (firstDownTag == 0) {
            firstDownTag++;
          } else {
            //下拉
            float componentY = (y - startY);
            //视觉上的滚动距离，反向滚动需要取反  偏移量就是视觉距离
            int offsetHeight = (int) (getScrollY() - componentY);
            //进行判断必须>0
            offsetHeight = (-offsetHeight) <= 0 ? 0 : offsetHeight;
            //当到达最大距离时，不继续移动
            if ((-offsetHeight) < (mHeaderHeight)) {
              scrollTo(0, offsetHeight);
              // With a 60 px threshold, a 50 px pull shows the pull prompt and a 65 px pull shows
              // the loading text.
              if (-offsetHeight < mRefreshHeight) {
                mHeadText.setText(context.getString(R.string.pull_to_refresh));
              } else {
                mHeadText.setText(context.getString(R.string.loading));
              }
            }
          }
        } else if (isBottom) {
          //上拉
          float componentY = (y - startY);
          //视觉上的滚动距离，反向滚动需要取反
          int offsetHeight = (int) (getScrollY() - componentY);
          //进行判断必须>0
          offsetHeight = offsetHeight >= 0 ? (offsetHeight >= mLoadingHeight ? (mLoadingHeight + 5) : offsetHeight) : 0;
          //当到达最大距离时，不继续移动
          scrollTo(getScrollX(), offsetHeight);
        }
        // Updated on every move so each delta is measured from the previous event.
        startX = x;
        startY = y;
        break;
      case MotionEvent.ACTION_UP:
        if (isTop) {
          //如果滑动到屏幕最顶端了，开始刷新
          if (-getScrollY() > mRefreshHeight) {
            startRefreshing();
          } else {
            stopRefreshing();
          }
        } else if (isBottom) {
          //加载
          if (getScrollY() > mLoadingHeight) {
            isIntercept = true;
            startLoading();
          } else {
            stopLoading();
          }
        }
        break;
      default:
        break;
    }
    // Always consuming touches keeps the rest of the gesture coming here.
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    //拦截触摸事件
    float x = event.getX();
    float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // DOWN is never intercepted, so the list still gets it; interception can begin only on a
        // later MOVE.
        isIntercept = false;
        firstDownTag = 0;
        upX = downX = x;
        upY = downY = y;
        break;
      case MotionEvent.ACTION_MOVE:
        if (isTop) {//在顶部了
          // upY is set only on DOWN, so both checks compare with the down position: below it at
          // the top intercepts, above it gives the gesture back.
          if (upY - y < 0) {
            isIntercept = true;
            getParent().requestDisallowInterceptTouchEvent(true);
          } else {
            if (y - upY < 0) {
              isIntercept = false;
            }
          }
        } else if (isBottom) {//在底部了
          // At the bottom, a finger above the down position intercepts and one below gives the
          // gesture back.
          if (y - downY < 0) {
            isIntercept = true;
            getParent().requestDisallowInterceptTouchEvent(true);
          } else {
            if (y - downY > 0) {
              isIntercept = false;
            }
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        upX = downX = 0;
        upY = 0;
        break;
      default:
        break;
    }
    return isIntercept;
  }

  public void startRefreshing() {
    //当松开时，移动到指定位置
    LogUtils.e("-----------------startRefreshing------------------");
    // Scrolls from the release point to -mRefreshHeight, holding the header partly in view; from
    // -80 with a 60 px threshold, dy is 20.
    mScroller.startScroll(getScrollX(), getScrollY(), 0, (-mRefreshHeight - getScrollY()));
    mHeadText.setText(context.getString(R.string.refreshing));
    isRefreshing = true;
    mHeadProgress.setVisibility(VISIBLE);
    startIconAnimation();
    invalidate();
    // A refresh ends after two seconds whatever the listener does.
    handler.postDelayed(() -> stopRefreshing(), 2000);
  }

  public void stopRefreshing() {
    Log.e("TAG","-----------------stopRefreshing------------------");
    // The listener fires only when stopping a refresh that was started, not on short releases.
    if (null != mRefreshListenr && isRefreshing) {
      mRefreshListenr.onRefreshListener();
    }
    isRefreshing = false;
    // Animates back to scrollY 0 and jumps the list to its first row.
    mScroller.startScroll(getScrollX(), getScrollY(), 0, -getScrollY());
    mListView.setSelection(0);
    invalidate();
  }

  public void startLoading() {
    Log.e("TAG","-----------------startLoading------------------");
    // Scrolls so the whole footer shows; unlike refresh, the listener is called as loading starts.
    mScroller.startScroll(getScrollX(), getScrollY(), 0, mFooterHeight - getScrollY());
    mFootImage.startAnimation(mHeadAnimation);
    if (null != mLoadListenr) {
      mLoadListenr.onLoadListener();
    }
    invalidate();
    handler.postDelayed(() -> stopLoading(), 1000);
  }

  public void stopLoading() {
    LogUtils.e("-----------------stopLoading------------------");
    // Returns to 0 over 1000 ms, slower than the Scroller's default.
    mScroller.startScroll(getScrollX(), getScrollY(), 0, -getScrollY(),1000);
    invalidate();
  }

  public void startIconAnimation() {
    mHeadImage.startAnimation(mHeadAnimation);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    //滚动状态发生改变

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    //滚动中的位置，第几个
    isTop = firstVisibleItem == 0;
    isBottom = (firstVisibleItem + visibleItemCount) == totalItemCount;
  }

  @Override
  public void computeScroll() {
    super.computeScroll();
    // computeScrollOffset is true while the Scroller runs; invalidate schedules another draw,
    // which calls this again until it finishes.
    if (mScroller.computeScrollOffset()) {
      scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
      invalidate();
    }
  }

  private RefreshListener mRefreshListenr;
  private LoadListener mLoadListenr;

  public void setRefreshListener(RefreshListener listenr) {
    this.mRefreshListenr = listenr;
  }

  public void setLoadListener(LoadListener listenr) {
    this.mLoadListenr = listenr;
  }

  public interface RefreshListener {
    void onRefreshListener();
  }

  public interface LoadListener {
    void onLoadListener();
  }
}
