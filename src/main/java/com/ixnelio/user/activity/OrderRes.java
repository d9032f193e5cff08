/*
 * Shows the result screen after an order and offers three ways out: back to IndexActivity, to
 * IndexActivity with back_code 2, or to Work_info to order again. onCreate picks the layout by
 * connectivity. Without network it shows the error layout, whose refresh button calls recreate so
 * that onCreate runs again and rechecks.
 */
package com.ixnelio.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.utils.IsNetWork;

public class OrderRes extends AppCompatActivity {


    /**
     * The buttons and back view are bound only when the normal layout is used; reflash is bound
     * only in the error branch.
     */
    private Button reorder;
    private Button reflash;
    private View back;
    private Button back_mesg;
    private MyApplication application;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application= (MyApplication) getApplicationContext();
        application.addActivity(this);
        if (IsNetWork.isNetworkAvailable(this)){
            setContentView(R.layout.activity_order_res);
            initView();
            initListener();
        }else{
            setContentView(R.layout.error);
            reflash=(Button) findViewById(R.id.error_reflash);
            reflash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // recreate rebuilds the activity, so the new instance repeats addActivity and
                    // the network test.
                    recreate();
                }
            });
        }
    }
    private void initView() {
        back=findViewById(R.id.order_res_back);
        back_mesg = (Button) findViewById(R.id.order_res_back_mesg);
        reorder = (Button) findViewById(R.id.order_res_reorder);
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain back goes to IndexActivity with no back_code extra, unlike the message
                // button.
                startActivity(new Intent(OrderRes.this,IndexActivity.class));
                finish();
            }
        });
        back_mesg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both forward buttons recheck the network at tap time, since it may have dropped
                // after the layout was chosen.
                if (!IsNetWork.isNetworkAvailable(OrderRes.this)) {
                    Toast.makeText(OrderRes.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                } else{
                    Intent i=new Intent();
                    // back_code 2 is the same value Orderdetail passes when it returns to
                    // IndexActivity.
                    i.putExtra("back_code",2);
                    i.setClass(OrderRes.this,IndexActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        reorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IsNetWork.isNetworkAvailable(OrderRes.this)) {
                    Toast.makeText(OrderRes.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(OrderRes.this, Work_info.class));
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key mirrors the back view with no extra; false is returned for every key,
            // so none is reported as handled.
            startActivity(new Intent(this,IndexActivity.class));
            finish();
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        System.runFinalization();
    }
}
