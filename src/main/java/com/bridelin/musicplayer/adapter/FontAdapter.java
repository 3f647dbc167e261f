/*
 * Lists font names in font_item rows and draws each name in its own typeface. A tap reports the
 * chosen name and its position to an optional listener. loadTypeface maps each name to an asset
 * path under fonts/ through an exact string switch. Names without a case, and "vtks", produce null
 * rather than a loaded font. A helper that decodes a track's embedded cover image is also
 * included.
 */
package com.bridelin.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.controller.PlaylistController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.SongHolder> {
    private Context context;
    /**
     * The constructor replaces this list with the caller's reference; its strings serve both as
     * labels and as typeface keys.
     */
    private ArrayList<String> _songs = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    PlaylistController playlistController;

    public FontAdapter(Context context, ArrayList<String> _songs) {
        this.context = context;
        this._songs = _songs;
        this.playlistController = new PlaylistController();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.font_item, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongHolder holder, final int position) {

        // One string drives three things: the label, the typeface lookup and the value reported on
        // tap.
        final String fontName = _songs.get(position);

        holder.tvNoText.setText(fontName);
        // The typeface is looked up again on every bind, since the adapter keeps no cache of
        // loaded fonts.
        Typeface typeface=loadTypeface(fontName);
        holder.tvNoText.setTypeface(typeface);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The listener receives only the name and the position, with no view, so it
                    // cannot tell which row widget was tapped.
                    mOnItemClickListener.onItemClick(fontName, position);
                }
            }
        });
    }

    /**
     * The switch matches exactly and is case-sensitive. For example, "requiem" matches no case and
     * yields null, while "Requiem" loads fonts/Requiem.ttf. A null fontName makes the string
     * switch throw NullPointerException.
     */
    private Typeface loadTypeface(String fontName) {
        Typeface typeface = null;
        switch (fontName) {
            // No asset for this name, so typeface stays null.
            case "vtks":

                break;

            case "Requiem":
                // Every asset path is built as "fonts/" plus the name plus an extension, so adding
                // a font means adding a matching case and asset file.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Requiem.ttf");
                break;
            case "charlotte":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/charlotte.ttf");
                break;
            case "AbhayaLibre-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AbhayaLibre-Regular.ttf");
                break;
            case "Allura-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Allura-Regular.ttf");
                break;
            case "AlmendraSC-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AlmendraSC-Regular.ttf");
                break;
            case "AnticDidone-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AnticDidone-Regular.ttf");
                break;
            case "Arapey-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arapey-Regular.ttf");
                break;
            case "Cardo-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Cardo-Regular.ttf");
                break;
            case "Cookie-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Cookie-Regular.ttf");
                break;
            case "Crimson-Roman":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Crimson-Roman.ttf");
                break;
            case "DeliusSwashCaps-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DeliusSwashCaps-Regular.ttf");
                break;
            case "EBGaramond12-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/EBGaramond12-Regular.ttf");
                break;
            // This is the only entry whose asset uses the .otf extension; all the others are .ttf.
            case "Fanwood_Text":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Fanwood_Text.otf");
                break;
            case "Gabriela-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gabriela-Regular.ttf");
                break;
            case "GlassAntiqua-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/GlassAntiqua-Regular.ttf");
                break;
            case "GreatVibes-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/GreatVibes-Regular.ttf");
                break;
            case "Italiana-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Italiana-Regular.ttf");
                break;
            case "JimNightshade-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/JimNightshade-Regular.ttf");
                break;
            case "JustMeAgainDownHere":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/JustMeAgainDownHere.ttf");
                break;
            case "Kalam-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Kalam-Regular.ttf");
                break;
            case "Kameron-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Kameron-Regular.ttf");
                break;
            case "LobsterTwo-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/LobsterTwo-Regular.ttf");
                break;
            case "PlayfairDisplay-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/PlayfairDisplay-Regular.ttf");
                break;
            // Case order does not affect matching, since each label is a distinct constant string.
            case "Sevillana-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Sevillana-Regular.ttf");
                break;
            case "Quintessential-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Quintessential-Regular.ttf");
                break;
            case "Sofia-Regular":
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Sofia-Regular.ttf");
                break;
        }

        // Null here means the name had no matching case.
        return typeface;
    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    /**
     * Returns the decoded embedded picture of the track at uri, or null when there is none or
     * decoding fails. The retriever is released in every case.
     */
    public Bitmap coverpicture(String uri) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            byte[] data;
            try {
                mmr.setDataSource(uri);
                data = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }

            if (data != null) {
                return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public interface OnItemClickListener {
        /**
         * fontName is the same string that was shown and used for the typeface.
         */
        void onItemClick(String fontName, int position);
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvNoText;

        public SongHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            // The layout holds a single text view, which carries both the font name and its
            // typeface.
            tvNoText = (TextView) itemView.findViewById(R.id.tvNoText);

        }
    }
}
