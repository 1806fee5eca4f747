/*
 * Each call to setImageUrl starts a new thread that downloads and decodes the image, then posts
 * the bitmap to the main looper, where views may be touched. The imageUrl field holds the address
 * asked for last. A result is shown only if its address still matches, so a slow earlier load
 * never replaces a newer one, and setImageResource clears the field so that loads still running
 * are dropped.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its image from an address in the background.
 */
public class WebImage extends ImageView
{
    private String imageUrl;

    public WebImage(Context context)
    {
        super(context);
    }

    public WebImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the image at the address once it has loaded; an image set after this call wins.
     */
    public void setImageUrl(final String url)
    {
        this.imageUrl = url;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap bitmap = loadBitmap(url);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A failed download or decode gives null and leaves the current image as
                        // it is.
                        if (bitmap != null && url.equals(imageUrl))
                        {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setImageResource(int resId)
    {
        this.imageUrl = null;
        super.setImageResource(resId);
    }

    /**
     * Returns null on any IOException, after logging it; BitmapFactory.decodeStream also returns
     * null for data it cannot decode, and setImageUrl treats both the same.
     */
    private static Bitmap loadBitmap(String url)
    {
        try
        {
            InputStream in = new URL(url).openStream();
            try
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            Log.w("WebImage", "Could not load " + url, e);
            return null;
        }
    }
}
