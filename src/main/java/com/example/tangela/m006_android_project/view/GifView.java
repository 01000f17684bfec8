/*
 * Plays a GIF from a raw resource, looping it. The GIF is decoded into a Movie and the view
 * measures to the GIF's size within its layout limits. Each draw picks the frame from the uptime
 * elapsed since the first draw, modulo the duration, centres it, and invalidates to schedule the
 * next frame.
 */
package com.example.tangela.m006_android_project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF from res/raw in a loop with android.graphics.Movie.
 */
public class GifView extends View {

    private Movie movie;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws through the software canvas only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        // Resetting the start to 0 makes the next draw take its own time as frame zero, so a new
        // GIF plays from the beginning.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // resolveSize keeps the GIF's pixel size unless the measure spec caps or fixes it.
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setMovieResource has decoded a GIF.
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        if (duration == 0) {
            // A zero duration would make the modulo below divide by zero, so a one-second loop is
            // used instead.
            duration = 1000;
        }
        // For example, 2500 ms after the start with a 1000 ms GIF, frame time 500 is drawn.
        movie.setTime((int) ((now - movieStart) % duration));
        movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
        invalidate();
    }
}
