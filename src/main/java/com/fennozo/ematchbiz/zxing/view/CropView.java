/*
 * Shows a fixed crop frame over the view and cuts the matching region out of a bitmap. The
 * constructor places the frame in view coordinates. onDraw outlines the frame and shades the area
 * around it. getBitmap scales the same left, top, right and bottom values into the bitmap's pixel
 * space to crop it.
 */
package com.fennozo.ematchbiz.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class CropView extends View {

    private float left =0;
    private float top = 0;
    private float right = 200;
    private float bottom = 200;
    Bitmap bitmap;
    Bitmap bitmapOld;

    private int width;
    private int height;
    int[] xy = new int[2];
    float tuodongW;
    float tuodongH;
    int[] temp = new int[2];
    int[] tempM = new int[2];
    boolean kaishi = true;
    int change = 0;
    float tmL;
    float tmR;
    float tmT;
    float tmB;

    /**
     * Replaces the bitmap that getBitmap crops from, keeping its original width and height.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public CropView(Context context, Bitmap bitmap, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        right = this.width;
        // crop frame spans the full width with a 3:2 aspect ratio, centered vertically
        top = (float) ((this.height-this.width*(2/3.0))/2);
        // For a 600x1000 view the frame is 400 high, so top is 300 and bottom is 700.
        bottom = top + (float) (this.width*(2/3.0));
        Log.i("AndroidDemo", "width:" + width + "-----height:" + height);
        this.bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    }
    public Bitmap getBitmap()          {

        int width1=bitmap.getWidth();
        int height1=bitmap.getHeight();
        // map the frame from view coordinates to bitmap coordinates
        float cropl=left*(bitmap.getWidth()  / (float)this.width);
        float cropr=right*(bitmap.getWidth()  / (float)this.width);
        float cropt=top*(bitmap.getHeight()  / (float)this.height);
        float cropb=bottom*(bitmap.getHeight()  / (float)this.height);

        // Bitmap.createBitmap throws IllegalArgumentException if the scaled frame reaches outside
        // the bitmap.
        bitmapOld = Bitmap.createBitmap(bitmap, (int)cropl, (int)cropt, (int)(cropr-cropl), (int)(cropb-cropt), null, false);
        return bitmapOld;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if (kaishi) {

            Paint mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeMiter((float) 6.0);
            mPaint.setStrokeWidth((float) 3.0);
            mPaint.setColor(Color.RED);
            canvas.drawRect(left, top, right, bottom, mPaint);


            // dim everything outside the crop frame
            Paint mPaint1 = new Paint();
            mPaint1.setColor(Color.BLACK);
            mPaint1.setAlpha(100);
            // The four shading rectangles do not overlap: full-width bands above and below the
            // frame, then side bands from top to bottom only.
            canvas.drawRect(0, 0, width, top, mPaint1);
            canvas.drawRect(0, bottom, width, height, mPaint1);
            canvas.drawRect(0, top, left, bottom, mPaint1);
            canvas.drawRect(right, top, width, bottom, mPaint1);


            super.onDraw(canvas);
        }

    }





}
