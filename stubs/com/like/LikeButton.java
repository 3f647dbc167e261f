package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stands in for LikeButton of the Like Button widget library (com.github.jd-alexander:LikeButton),
 * which is not served. It only keeps and shows the liked state: the word Like on solid red when
 * liked, on grey when not. Clicks are left to the screen that holds it.
 */
public class LikeButton extends ImageView {

    private boolean liked;
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LikeButton(Context context) {
        super(context);
        setLiked(false);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLiked(false);
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        setImageDrawable(new ColorDrawable(liked ? Color.RED : Color.GRAY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        label.setColor(Color.BLACK);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(getHeight() * 0.4f);
        canvas.drawText("Like", getWidth() / 2f, (getHeight() - label.ascent() - label.descent()) / 2f, label);
    }

    public boolean isLiked() {
        return liked;
    }
}
