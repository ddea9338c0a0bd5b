/*
 * Shows the about screen without a title bar, registers itself through
 * ZhituApplication.addActivity, and closes when the back view is tapped. onResume and onPause
 * report the page to StatService in matching pairs.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;

/**
 * 功能：关于我们的页面
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐去标题栏写在setContentView之前
		setContentView(R.layout.about);
		((ZhituApplication) getApplication()).addActivity(this);
		findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing is the only action on this screen; it returns to whatever started it.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);
	}

}
