/*
 * Runs the main screen: four fragments in a MyViewPager, with a four-entry bottom bar whose icons
 * and label colors mark the current page. Radio group changes, taps on the bar layouts and page
 * swipes all lead into one of four select methods. Each select method frees the previous icon
 * bitmaps, decodes a fresh set, recolors the labels and moves the pager to its index. The
 * launching intent's back_code extra picks the first page. Pressing back twice within two seconds
 * stops AiRenService and ends the process.
 */
package com.ixnelio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelio.user.R;
import com.ixnelio.user.adapter.Yw_PagerAdapter;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.fragment.Home;
import com.ixnelio.user.fragment.Indent;
import com.ixnelio.user.fragment.Me;
import com.ixnelio.user.fragment.Mesg;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.Conts;
import com.ixnelio.user.utils.LogcatHelper;
import com.ixnelio.user.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IndexActivity extends AppCompatActivity{
	private ImageView home_pic, msg_pic, indent_pic, me_pic;
	private TextView home_text, msg_text, indent_text, me_text;
	private FragmentManager manager;
	private List<Fragment> fragmentList;
	private Yw_PagerAdapter homePagerAdapter;
	private RadioGroup rg;
	public MyViewPager pager;
	private LinearLayout rb_home,rb_msg,rb_indent,rb_me;

	/**
	 * Static, so it is shared by every instance. The first back press sets it, and a timer clears
	 * it 2000 ms later, so only a second press inside that window takes the exit branch.
	 */
	private static Boolean isExit = false;

	private SharedPreferences sp;
	/**
	 * These are the bitmaps shown in the four bar icons. recyBitmap recycles them before each
	 * select method decodes replacements, so one set is held at a time.
	 */
	private Bitmap pic_home, pic_indent, pic_mesg, pic_me;
	public LinearLayout ll;
	private MyApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		// The cast throws ClassCastException unless the manifest's application class is
		// MyApplication; exitBy2Click later calls exit() on this same object.
		application = (MyApplication) getApplicationContext();
		application.addActivity(this);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		// initView must run first: initDate's select call writes to the views it looks up, and
		// initListener attaches listeners to them.
		initView();
		initDate();
		initListener();
	}
	
	private void initView() {
		pager = (MyViewPager) findViewById(R.id.pager);
		rg = (RadioGroup) findViewById(R.id.index_rg);
		rb_home = (LinearLayout) findViewById(R.id.index_rg_home);
		rb_msg = (LinearLayout) findViewById(R.id.index_rg_msg);
		rb_indent = (LinearLayout) findViewById(R.id.index_rg_indent);
		rb_me = (LinearLayout) findViewById(R.id.index_rg_me);
		ll = (LinearLayout)findViewById(R.id.ll);

		home_text = (TextView) findViewById(R.id.index_rg_home_text);
		msg_text = (TextView) findViewById(R.id.index_rg_msg_text);
		indent_text = (TextView) findViewById(R.id.index_rg_indent_text);
		me_text = (TextView) findViewById(R.id.index_rg_me_text);
		
		home_pic = (ImageView) findViewById(R.id.index_rg_home_pic);
		msg_pic = (ImageView) findViewById(R.id.index_rg_msg_pic);
		indent_pic = (ImageView) findViewById(R.id.index_rg_indent_pic);
		me_pic = (ImageView) findViewById(R.id.index_rg_me_pic);
	}

	private void initListener() {
		// Radio IDs map to the same select methods as pages and bar taps; unknown IDs are ignored.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.index_rg_home:
                    selectHome();
                    break;
                case R.id.index_rg_indent:
                    selectIndent();
                    break;

                case R.id.index_rg_msg:
                    selectMsg();
                    break;

                case R.id.index_rg_me:
                    selectMe();
                    break;
                default:
                    break;
                }
            }
        });
		// Swipes also route through the select methods, whose setCurrentItem then targets the page
		// already shown. Positions 0 to 3 follow the fragment order built in initDate: Home,
		// Indent, Mesg, Me.
		pager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					selectHome();
					break;
				case 1:
					selectIndent();
					break;
				case 2:
					selectMsg();
					break;
				case 3:
					selectMe();
					break;
				default:
					break;
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The bar entries are clickable layouts too, a second path besides the radio group into
		// the same select methods.
		rb_home.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				selectHome();
            }
		});
		rb_msg.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				selectMsg();
            }
		});
		
		rb_indent.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				selectIndent();
            }
		});
		
		rb_me.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				selectMe();
            }
		});
	}
	
	private void initDate() {
		// List order fixes the page indices used by onPageSelected and by each select method's
		// setCurrentItem; reordering here must be mirrored in both places.
		fragmentList = new ArrayList<Fragment>();
		manager = getSupportFragmentManager();
		
		fragmentList.add(new Home());
		fragmentList.add(new Indent());
		fragmentList.add(new Mesg());
		fragmentList.add(new Me());
		
		homePagerAdapter = new Yw_PagerAdapter(manager, fragmentList);
		pager.setAdapter(homePagerAdapter);
		pager.setOffscreenPageLimit(0);
		// back_code picks the opening tab: 1 home, 2 indent, 3 msg, 4 me. A missing extra reads as
		// 0 and, like any other value, falls through to home. For example, back_code 2 calls
		// selectIndent, which moves the pager to index 1.
		if (getIntent().getIntExtra("back_code", 0) == 3) {
			selectMsg();
		}else if (getIntent().getIntExtra("back_code", 0) == 2) {
			selectIndent();
		}else if (getIntent().getIntExtra("back_code", 0) == 1) {
			selectHome();
		}else if (getIntent().getIntExtra("back_code", 0) == 4) {
			selectMe();
		}else{
			selectHome();
		}
	}
	
	/**
	 * Each field is recycled only when non-null and not yet recycled, then nulled, so a repeat
	 * call does nothing for that field. onDestroy relies on this after the last select. It then
	 * asks the runtime to collect garbage and run pending finalizers.
	 */
	private void recyBitmap(){
		if (pic_home != null && !pic_home.isRecycled()) {
			pic_home.recycle();
			pic_home = null;
		}
		if (pic_indent != null && !pic_indent.isRecycled()) {
			pic_indent.recycle();
			pic_indent = null;
		}
		if (pic_mesg != null && !pic_mesg.isRecycled()) {
			pic_mesg.recycle();
			pic_mesg = null;
		}
		if (pic_me != null && !pic_me.isRecycled()) {
			pic_me.recycle();
			pic_me = null;
		}
		System.gc();
		System.runFinalization();
	}
	
	/**
	 * Each select method follows the same order. It frees the old icons, then decodes all four,
	 * using the _p drawable for its own tab and _n for the rest. It gives its own label the
	 * highlight color and the others grey, then moves the pager, here to index 0.
	 */
	private void selectHome() {
		recyBitmap();
		pic_home = getPic(IndexActivity.this, R.drawable.home_p);
		home_pic.setImageBitmap(pic_home);
		pic_indent = getPic(IndexActivity.this, R.drawable.indent_n);
		indent_pic.setImageBitmap(pic_indent);
		pic_mesg = getPic(IndexActivity.this, R.drawable.msg_n);
		msg_pic.setImageBitmap(pic_mesg);
		pic_me = getPic(IndexActivity.this, R.drawable.me_n);
		me_pic.setImageBitmap(pic_me);
		home_text.setTextColor(Color.parseColor("#b6d66b"));
		msg_text.setTextColor(Color.parseColor("#a8a8a8"));
		indent_text.setTextColor(Color.parseColor("#a8a8a8"));
		me_text.setTextColor(Color.parseColor("#a8a8a8"));
		pager.setCurrentItem(0);
	}
	
	/**
	 * Same pattern as selectHome, with the msg tab highlighted and the pager moved to index 2, the
	 * Mesg fragment's position.
	 */
	private void selectMsg() {
		recyBitmap();
		pic_home = getPic(IndexActivity.this, R.drawable.home_n);
		home_pic.setImageBitmap(pic_home);
		pic_indent = getPic(IndexActivity.this, R.drawable.indent_n);
		indent_pic.setImageBitmap(pic_indent);
		pic_mesg = getPic(IndexActivity.this, R.drawable.msg_p);
		msg_pic.setImageBitmap(pic_mesg);
		pic_me = getPic(IndexActivity.this, R.drawable.me_n);
		me_pic.setImageBitmap(pic_me);
		home_text.setTextColor(Color.parseColor("#a8a8a8"));
		msg_text.setTextColor(Color.parseColor("#b6d66b"));
		indent_text.setTextColor(Color.parseColor("#a8a8a8"));
		me_text.setTextColor(Color.parseColor("#a8a8a8"));
		pager.setCurrentItem(2);
	}
	
	/**
	 * Same pattern, with the indent tab highlighted and the pager moved to index 1, the Indent
	 * fragment's position.
	 */
	private void selectIndent() {
		recyBitmap();
		pic_home = getPic(IndexActivity.this, R.drawable.home_n);
		home_pic.setImageBitmap(pic_home);
		pic_indent = getPic(IndexActivity.this, R.drawable.indent_p);
		indent_pic.setImageBitmap(pic_indent);
		pic_mesg = getPic(IndexActivity.this, R.drawable.msg_n);
		msg_pic.setImageBitmap(pic_mesg);
		pic_me = getPic(IndexActivity.this, R.drawable.me_n);
		me_pic.setImageBitmap(pic_me);
		home_text.setTextColor(Color.parseColor("#a8a8a8"));
		msg_text.setTextColor(Color.parseColor("#a8a8a8"));
		indent_text.setTextColor(Color.parseColor("#b6d66b"));
		me_text.setTextColor(Color.parseColor("#a8a8a8"));
		pager.setCurrentItem(1);
	}
	
	/**
	 * Same pattern, with the me tab highlighted and the pager moved to index 3, the Me fragment's
	 * position.
	 */
	private void selectMe() {
		recyBitmap();
		pic_home = getPic(IndexActivity.this, R.drawable.home_n);
		home_pic.setImageBitmap(pic_home);
		pic_indent = getPic(IndexActivity.this, R.drawable.indent_n);
		indent_pic.setImageBitmap(pic_indent);
		pic_mesg = getPic(IndexActivity.this, R.drawable.msg_n);
		msg_pic.setImageBitmap(pic_mesg);
		pic_me = getPic(IndexActivity.this, R.drawable.me_p);
		me_pic.setImageBitmap(pic_me);
		home_text.setTextColor(Color.parseColor("#a8a8a8"));
		msg_text.setTextColor(Color.parseColor("#a8a8a8"));
		indent_text.setTextColor(Color.parseColor("#a8a8a8"));
		me_text.setTextColor(Color.parseColor("#b6d66b"));
		pager.setCurrentItem(3);
	}
	
	/**
	 * On the first press it sets isExit, shows a toast and schedules a TimerTask that clears the
	 * flag after 2000 ms. A second press while the flag is set stops AiRenService and calls
	 * cancelAll on Conts.manager when it is non-null. It then calls LogcatHelper.getInstance and
	 * application.exit(), and ends the process with System.exit(0).
	 */
	private void exitBy2Click() {
        Timer tExit = null;
        if (!isExit) {
                isExit = true; // 准备退出
                Toast.makeText(this, "再按一次退出七个矮人", Toast.LENGTH_SHORT).show();
                tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false; // 取消退出
                    }
                }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
        	stopService(new Intent(this, AiRenService.class));
        	if (Conts.manager != null) {
				Conts.manager.cancelAll();
			}
            LogcatHelper.getInstance(this);    
            application.exit();
            System.exit(0);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called. Every key, back included, is reported as unhandled, and
		// back only runs exitBy2Click.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A non-null pager shows initView has run. In that case the view references are dropped,
		// the fragment list is emptied and released, and the icon bitmaps are recycled.
		if (pager != null) {
			home_pic = null;
			msg_pic = null;
			indent_pic = null;
			me_pic = null;
			
			pager = null;
			fragmentList.removeAll(fragmentList);
			recyBitmap();
			fragmentList = null;
		}else {
			pager = null;
		}
		System.gc();
		System.runFinalization();
	}

	/**
	 * Decodes a drawable resource in ARGB_8888 with purgeable and input-shareable hints set. It
	 * returns null when decoding fails, after requesting a garbage collection. Callers pass the
	 * result straight to setImageBitmap.
	 */
	public static Bitmap getPic(Context context, int id){
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		bitmap = BitmapFactory.decodeResource(context.getResources(), id,
				options);
		if (bitmap == null) {
			System.gc();
		}
		return bitmap;
	}
}
