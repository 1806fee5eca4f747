/*
 * Stacks a WebImage and a translucent count label in one frame; the URL list and currentIndex
 * drive both. Adding the first URL shows it, while later additions only refresh the count. Each
 * tap moves the index on cyclically and loads that image. The label reads currentIndex + 1 over
 * the total and is hidden when it is disabled or when there are no URLs.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Several photos, one at a time: a tap shows the next, and a label can show "n / total".
 */
public class WebImagePager extends FrameLayout implements View.OnClickListener
{
    private final WebImage imageView;
    private final TextView countView;
    private final List<String> imageUrls = new ArrayList<String>();
    private int currentIndex = 0;
    private boolean countOverlayEnabled = true;

    public WebImagePager(Context context)
    {
        this(context, null);
    }

    public WebImagePager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.imageView = new WebImage(context);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(this.imageView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        this.countView = new TextView(context);
        this.countView.setTextColor(Color.WHITE);
        this.countView.setBackgroundColor(0x99000000);
        addView(this.countView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        // The frame itself takes the clicks, and its children here are not set clickable.
        setOnClickListener(this);
        showCurrentImage();
    }

    public void clearImages()
    {
        this.imageUrls.clear();
        this.currentIndex = 0;
        showCurrentImage();
    }

    public void addImageUrl(String url)
    {
        this.imageUrls.add(url);
        // Only the first URL loads at once; with more, the shown image stays and only the total
        // changes.
        if (this.imageUrls.size() == 1)
        {
            showCurrentImage();
        }
        else
        {
            showCount();
        }
    }

    /**
     * Goes around the URL list: WebImage drops any pending URL result, but the list and
     * currentIndex stay, so the next tap loads a URL again.
     */
    public void setImageResource(int resId)
    {
        this.imageView.setImageResource(resId);
    }

    public void setImageCountOverlayEnabled(boolean enabled)
    {
        this.countOverlayEnabled = enabled;
        showCount();
    }

    @Override
    public void onClick(View view)
    {
        if (this.imageUrls.size() > 1)
        {
            // Wraps around: with three URLs, index 2 goes back to 0.
            this.currentIndex = (this.currentIndex + 1) % this.imageUrls.size();
            showCurrentImage();
        }
    }

    private void showCurrentImage()
    {
        if (!this.imageUrls.isEmpty())
        {
            this.imageView.setImageUrl(this.imageUrls.get(this.currentIndex));
        }
        showCount();
    }

    private void showCount()
    {
        this.countView.setText((this.currentIndex + 1) + " / " + this.imageUrls.size());
        this.countView.setVisibility(this.countOverlayEnabled && !this.imageUrls.isEmpty()
                ? View.VISIBLE : View.GONE);
    }
}
