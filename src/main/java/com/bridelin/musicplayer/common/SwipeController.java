/*
 * Swipe-to-reveal for a RecyclerView row, driven by ItemTouchHelper: rows move only leftwards and
 * never by drag, and onSwiped is empty because a swipe is never allowed to complete. Releasing
 * beyond buttonWidth pixels marks the button visible, and convertToAbsoluteDirection then keeps
 * the row from being swiped away. Touch handling is a chain of listeners that replace one another
 * on the RecyclerView: release, then next down, then the following up, which closes the row and
 * reports a hit on the button. onDraw is not an override, so the button is painted only when a
 * caller passes it the list's canvas.
 */
package com.bridelin.musicplayer.common;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swiping a row to the left uncovers a "Delete" button on its right. The row stays open until the
 * next tap; a tap on the button calls onRightClicked with the row's position, and any tap closes
 * the row again.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    /**
     * Pixels of leftward travel needed to open the row, and the width of the uncovered slot.
     */
    private static final float buttonWidth = 300;

    /**
     * Set on finger up or cancel; while true, convertToAbsoluteDirection reports no swipe
     * direction.
     */
    private boolean swipeBack = false;
    private ButtonsState buttonShowedState = ButtonsState.GONE;
    /**
     * The row whose button onDraw paints; null when no row is being swiped or open.
     */
    private RecyclerView.ViewHolder currentItemViewHolder = null;
    private SwipeControllerActions buttonsActions;

    public SwipeController(SwipeControllerActions buttonsActions) {
        this.buttonsActions = buttonsActions;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * While the row springs back after a release, the swipe is not completed, so the row is never
     * swiped away.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (swipeBack) {
            // Stays true while the button is open, so later calls keep returning 0 until the
            // closing tap clears it.
            swipeBack = buttonShowedState != ButtonsState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                // With the button open the row never returns nearer than -300 px during the
                // release animation; dX of -120 is drawn as -300.
                dX = Math.min(dX, -buttonWidth);
            } else {
                // Called every frame, so the listener holds the latest dX, which the release
                // compares with the threshold.
                setTouchListener(recyclerView, dX);
            }
            // A released row that did not open is dropped, and onDraw stops painting its button.
            currentItemViewHolder = (isCurrentlyActive || buttonShowedState != ButtonsState.GONE) ? viewHolder : null;
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(final RecyclerView recyclerView, final float dX) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                if (swipeBack) {
                    // Releasing at dX -350 opens the row; at -200 it springs back closed.
                    if (dX < -buttonWidth) {
                        buttonShowedState = ButtonsState.RIGHT_VISIBLE;
                    }
                    if (buttonShowedState != ButtonsState.GONE) {
                        setTouchDownListener(recyclerView);
                        // Rows stop taking clicks, so the tap that closes the row does not also
                        // open it.
                        setItemsClickable(recyclerView, false);
                    }
                }
                // Returning false leaves the event to ItemTouchHelper and the list.
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchDownListener(final RecyclerView recyclerView) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Arming the up listener only after a fresh down keeps the release that ended
                    // the swipe from counting as a tap.
                    setTouchUpListener(recyclerView);
                }
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchUpListener(final RecyclerView recyclerView) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Kept before the fields are reset below, because the hit test still needs it.
                    RecyclerView.ViewHolder viewHolder = currentItemViewHolder;
                    // A no-op listener ends the chain; the next swipe installs a new one from
                    // onChildDraw.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    setItemsClickable(recyclerView, true);
                    swipeBack = false;
                    buttonShowedState = ButtonsState.GONE;
                    currentItemViewHolder = null;
                    if (viewHolder != null) {
                        // Tested before clearView resets the row, against the slot that
                        // rightButton computes.
                        boolean onButton = rightButton(viewHolder.itemView).contains(event.getX(), event.getY());
                        // Removes the translation, so the row is drawn closed again.
                        getDefaultUIUtil().clearView(viewHolder.itemView);
                        recyclerView.invalidate();
                        if (onButton && buttonsActions != null) {
                            // The position is read at tap time, after the row has closed.
                            buttonsActions.onRightClicked(viewHolder.getAdapterPosition());
                        }
                    }
                }
                return false;
            }
        });
    }

    private void setItemsClickable(RecyclerView recyclerView, boolean isClickable) {
        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            recyclerView.getChildAt(i).setClickable(isClickable);
        }
    }

    /**
     * The button's area: the right-hand part of the row's slot, which the open row uncovers.
     */
    private static RectF rightButton(View itemView) {
        // The tap area is 20 px narrower than the open slot; for a row whose right edge is 1080 it
        // spans 800 to 1080.
        float buttonWidthWithoutPadding = buttonWidth - 20;
        return new RectF(itemView.getRight() - buttonWidthWithoutPadding, itemView.getTop(),
                itemView.getRight(), itemView.getBottom());
    }

    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        float corners = 16;
        RectF button = rightButton(viewHolder.itemView);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.RED);
        c.drawRoundRect(button, corners, corners, p);

        p.setColor(Color.WHITE);
        p.setTextSize(60);
        String text = "Delete";
        float textWidth = p.measureText(text);
        // Centred across the button; the baseline is half the text size below the centre, raised
        // by half the descent, so a 60 px label sits about 30 px below the middle.
        c.drawText(text, button.centerX() - (textWidth / 2), button.centerY() + (p.getTextSize() / 2) - p.descent() / 2, p);
    }

    /**
     * Draws the button of the row being swiped or left open; nothing when no row is.
     */
    public void onDraw(Canvas c) {
        // Paints the button behind the row while it is dragged and while it stays open.
        if (currentItemViewHolder != null) {
            drawButtons(c, currentItemViewHolder);
        }
    }
}
