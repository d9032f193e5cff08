/*
 * Shows a web page in a WebView with JavaScript enabled, with a progress bar that follows the page
 * load. The on-screen back control and the hardware back key share one rule. If the WebView is on
 * the start page, they open Work_info and close this screen. Otherwise they step back in the
 * WebView history.
 */
package com.ixnelio.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;

public class ProcessMethod extends AppCompatActivity {

    private MyApplication application;
    private ProgressBar progressBar;
    private WebView webView;
    private View back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application object's activity list before any views are
        // set up.
        application = (MyApplication)getApplicationContext();
        application.addActivity(this);
        setContentView(R.layout.activity_process_method);
        initView();
        initDate();
        initListener();
    }

    private void initView(){
        back = findViewById(R.id.gygf_back);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        webView = (WebView)findViewById(R.id.wv);
    }

    private void initDate(){

    }

    private void initListener(){
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact string match with the start URL counts, so a redirected or
                // query-extended start page is treated as a history page and goBack is used
                // instead.
                if ("http://www.service.example/server_api/html/index.html".equals(webView.getUrl())) {
                    ProcessMethod.this.startActivity(new Intent(ProcessMethod.this,Work_info.class));
                    ProcessMethod.this.finish();
                } else
                    webView.goBack();
            }
        });
        webView.loadUrl("http://www.service.example/server_api/html/index.html");
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Values from 1 to 99 move the bar; 0 or 100 hides it, and nothing in this class
                // makes it visible again, so later loads show no progress.
                if (newProgress>0&&newProgress<100){
                    progressBar.setProgress(newProgress);
                }else{
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Same start-page rule as the on-screen back control above.
            if ("http://www.service.example/server_api/html/index.html".equals(webView.getUrl())) {
                this.startActivity(new Intent(this,Work_info.class));
                this.finish();
            } else
                webView.goBack();
        }
        // Every key, back included, is reported to the framework as not consumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests a collection and finalization run; the runtime is free to ignore it.
        System.gc();
        System.runFinalization();
    }
}
