/*
 * Callbacks for a tap or long press on a list item's view and position.
 */
package com.bridelin.musicplayer.fragments;

import android.view.View;

public interface RecyclerClick_Listener {

        void onClick(View view, int position);
        void onLongClick(View view, int position);
}
