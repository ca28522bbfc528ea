/*
 * Displays a local file in a WebView. The path comes in through the FILE_PATH intent extra, is
 * converted to a file URI, and is loaded once when the activity is created.
 */
package com.pellarix.smsbackup;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.io.File;

public class ViewFileActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_file);
        WebView webView = findViewById(R.id.webview);
        String filePath = getIntent().getStringExtra("FILE_PATH");
        System.out.println("XML FILE PATH > " + filePath);
        webView.loadUrl(Uri.fromFile(new File(filePath)).toString());
    }
}
