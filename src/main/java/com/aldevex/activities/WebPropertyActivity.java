package com.aldevex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.aldevex.search.IHomeAnnotation;

/**
 * Shows the page at the "com.aldevex.URL" extra, titled with the address of the
 * "com.aldevex.ANNOTATION" listing.
 */
public class WebPropertyActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        IHomeAnnotation annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation != null)
        {
            setTitle(annotation.getAddress());
        }
        webView.loadUrl(getIntent().getStringExtra("com.aldevex.URL"));
    }
}
