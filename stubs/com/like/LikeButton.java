package com.like;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stands in for LikeButton of the Like Button widget library (com.github.jd-alexander:LikeButton),
 * which is not served. It only keeps and shows the liked state: solid red when liked, grey when
 * not. Clicks are left to the screen that holds it.
 */
public class LikeButton extends ImageView {

    private boolean liked;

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

    public boolean isLiked() {
        return liked;
    }
}
