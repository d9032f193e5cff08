/*
 * Shows the user agreement layout, registers itself with MyApplication so a later exit call
 * finishes it too, and closes when its back view is tapped.
 */
package com.ixnelio.user.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;

/**
 * 用户协议
 */
public class ReadActivity extends AppCompatActivity {

    private View back;
    private MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplicationContext();
        // This must run before any exit call if that call is meant to close this screen.
        application.addActivity(this);
        setContentView(R.layout.activity_read);
        back = findViewById(R.id.read_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
