/*
 * Plays an animated image from a raw resource with the platform Movie class. It sizes itself to
 * the image and loops by drawing the frame for the elapsed time, then asking to be drawn again.
 */
package com.ixnelio.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放gif的控件(加载动画)
 */
public class GifView extends View {
    private Movie movie;
    private long movieStart;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing needs a software layer, because a hardware-accelerated canvas does not
        // support it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int id) {
        movie = Movie.decodeStream(getResources().openRawResource(id));
        // A zero start makes the next draw take its own time as the start, so the new animation
        // plays from its first frame.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Asks for the image's own size, which resolveSize limits to what the parent allows.
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                    resolveSize(movie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A zero duration, as with a still image, falls back to 1000 ms so the modulo never
        // divides by zero. With 2500 ms elapsed on a 1000 ms movie, the frame at 500 ms is drawn.
        int duration = movie.duration() == 0 ? 1000 : movie.duration();
        movie.setTime((int) ((now - movieStart) % duration));
        movie.draw(canvas, 0, 0);
        // Asks for the next frame at once, so drawing keeps going for as long as the view is
        // drawn.
        invalidate();
    }
}
