/*
 * Shows a fixed layout under its own title with back navigation enabled; it holds no state and
 * sends no requests.
 */
package com.brasavel.capsule.ui.friend;

import android.os.Bundle;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * 找不到二维码时的说明界面
 *
 */
public class AddNoFindEwmActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_add_noewm, R.string.act_find_no_code_title, true);
  }

}
