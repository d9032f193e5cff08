/*
 * Shows the first-run guide: a FlySplish view over five images, with a go button that appears only
 * on the last image. Tapping go stores isShowing=true in the showing preferences, then replaces
 * this screen with LoginActivity.
 */
package com.ixnelio.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.view.FlySplish;

import java.util.Arrays;
import java.util.List;

public class IndexSplish extends AppCompatActivity {
	private FlySplish flySplish;
	private TextView go;
	/**
	 * The last index, imgs.size() - 1, is what reveals the go button; with these five images that
	 * is position 4.
	 */
	private List<Integer> imgs = Arrays.asList(R.mipmap.one_splish,R.mipmap.two_splish,R
			.mipmap.three_splish,R.mipmap.four_splish, R.mipmap.five_splish);
	private SharedPreferences sp;
	private MyApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApplication) getApplicationContext();
		application.addActivity(this);
		setContentView(R.layout.activity_index_splish);
		sp = getSharedPreferences("showing", MODE_PRIVATE);
		flySplish = (FlySplish) findViewById(R.id.flySplish);
		go = (TextView) findViewById(R.id.go);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sp.edit().putBoolean("isShowing", true).apply();

				startActivity(new Intent(IndexSplish.this, LoginActivity.class));
				finish();
			}
		});
		flySplish.setImages(imgs);
		flySplish.setPoinstPosition(0);
		flySplish.selected(new FlySplish.SelectListener() {
			@Override
			public void Selected(int position) {
				// Any other position hides go again, so swiping back from the last image removes
				// it.
				if (position == imgs.size() - 1) {
					go.setVisibility(View.VISIBLE);
				}else {
					go.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		System.runFinalization();
	}
}
