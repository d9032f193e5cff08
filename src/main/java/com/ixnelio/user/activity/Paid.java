/*
 * Shows the payment-complete screen; the back view and the home button each start IndexActivity
 * without any extra and finish this activity.
 */
package com.ixnelio.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;

public class Paid extends AppCompatActivity {

    private Button paid_home;
    private MyApplication application;
    private View back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);
        application= (MyApplication) getApplicationContext();
        application.addActivity(this);
        initViews();
    }

    private void initViews() {
        back=findViewById(R.id.paid_back);
        paid_home = (Button) findViewById(R.id.paid_back_home);
        // Listeners are attached from initViews, right after both views are looked up, because the
        // listeners are set on those bound fields.
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Paid.this,IndexActivity.class));
                finish();
            }
        });
        paid_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Paid.this,IndexActivity.class));
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests garbage collection and finalization after teardown, as the other screens do.
        System.gc();
        System.runFinalization();
    }
}
