/*
 * Image view that clips its drawing to a circle centred in the view, with the shorter side as the
 * circle's diameter.
 */
package com.ixnelio.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 圆形图片
 */
public class CirlceView extends AppCompatImageView {
    private Path path = new Path();

    public CirlceView(Context context) {
        super(context);
    }

    public CirlceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // A 200x100 view gets radius 50 at (100, 50), so everything outside that circle is left
        // undrawn. The path is rebuilt on each draw, so size changes take effect.
        path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
