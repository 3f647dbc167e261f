/*
 * Dialog that lets the user edit a song's title, artist and album. onCreateView fills three text
 * fields from the song passed in the arguments. Save checks that no field is blank, then writes
 * the new tags through MyUtils and the two controllers. It then raises HomeActivity's change
 * flags, posts one event chosen by the "from" argument, and closes. Cancel closes without writing
 * anything.
 */
package com.bridelin.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.controller.PlaylistController;
import com.bridelin.musicplayer.controller.SongsController;
import com.bridelin.musicplayer.events.AlbumValueEvent;
import com.bridelin.musicplayer.events.FavValueEvent;
import com.bridelin.musicplayer.events.PlayListValueEvent;
import com.bridelin.musicplayer.events.RecentlyValueEvent;
import com.bridelin.musicplayer.events.SongsValueEvent;
import com.bridelin.musicplayer.models.SongInfo;

import org.greenrobot.eventbus.EventBus;

public class EditTagFragment extends DialogFragment {
    public EditTagFragment() {
        // Required empty public constructor
    }

    EditText edtrack_name,edartist_name,edalbum_name;
    TextView btncancel,btnsave;
    Bundle bundle;
    SongInfo songInfo;
    /**
     * Row index of the song in the list that opened the dialog; it is only passed back in the
     * posted event.
     */
    int pos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Names the list that opened the dialog. "songs", "fav", "playlist", "recent" and "album" each
     * select an event type on save; any other value posts no event, but the dialog still closes.
     */
    String from="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.edit_tag_fragment, container, false);

        // The caller must supply "song" (a serialized SongInfo), "pos" and "from";
        // FavouriteFragment, for example, sends the song, its row and "fav".
        bundle = getArguments();
        songInfo = (SongInfo) bundle.getSerializable("song");
        pos=bundle.getInt("pos");
        from=bundle.getString("from");
        edtrack_name=view.findViewById(R.id.edtrack_name);
        edartist_name=view.findViewById(R.id.edartist_name);
        edalbum_name=view.findViewById(R.id.edalbum_name);
        btncancel=view.findViewById(R.id.btncancel);
        btnsave=view.findViewById(R.id.btnsave);
        // The fields start with the current tags, so a field the user leaves alone is saved back
        // unchanged.
        edtrack_name.setText(songInfo.getSongname());
        edartist_name.setText(songInfo.getArtistname());
        edalbum_name.setText(songInfo.getAlbumname());
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes a whitespace-only entry count as empty: "  " becomes "" and fails
                // the check below.
                String song=edtrack_name.getText().toString().trim();
                String artist=edartist_name.getText().toString().trim();
                String album=edalbum_name.getText().toString().trim();
                // Checks run title, then artist, then album. The first empty field shows its
                // toast, nothing is written and the dialog stays open.
                if(song.isEmpty())
                {
                    Toast.makeText(getActivity(),"Please fill title",Toast.LENGTH_SHORT).show();
                }
                else if(artist.isEmpty())
                {
                    Toast.makeText(getActivity(),"Please fill artist name",Toast.LENGTH_SHORT).show();
                }
                else if(album.isEmpty())
                {
                    Toast.makeText(getActivity(),"Please fill album name",Toast.LENGTH_SHORT).show();
                }
                else {
                    // editedTags holds only the three edited fields. It is passed to the favourites
                    // and playlist controllers so their stored copies match the new tags.
                    SongInfo editedTags = new SongInfo();
                    editedTags.setSongname(song);
                    editedTags.setArtistname(artist);
                    editedTags.setAlbumname(album);
                    // Writes the new tags under the song id; the controller updates below take the
                    // same id as a string.
                    MyUtils.changeTags(getActivity(),songInfo.getSong_id(),song,artist,album);
                    // The favourites and playlist tables keep their own copies of the tags, so
                    // they follow whichever list the edit came from.
                    new SongsController().updateFromFavList(getActivity(),songInfo.getSong_id()+"",editedTags);
                    // Both updates run whatever list opened the dialog.
                    new PlaylistController().updateFromPlayList(getActivity(),songInfo.getSong_id()+"",editedTags);
                    Toast.makeText(getActivity(),"Details changed",Toast.LENGTH_SHORT).show();
                    // Raising all four flags makes each tab that checks its flag reload when it is
                    // next shown; FavouriteFragment and PlaylistFragment clear theirs in
                    // setUserVisibleHint.
                    HomeActivity.datachanged=true;
                    HomeActivity.playlistchanged=true;
                    HomeActivity.favDataChanged=true;
                    HomeActivity.recentlysongschanged=true;
                    if(from.equals("songs"))
                    {
                        // Every event carries the original songInfo and pos, not editedTags. The
                        // receiver uses pos to find the edited row.
                        EventBus.getDefault().post(new SongsValueEvent(songInfo, pos));
                    }else if(from.equals("fav"))
                    {
                        EventBus.getDefault().post(new FavValueEvent(songInfo, pos));
                    } else if(from.equals("playlist"))
                    {
                        EventBus.getDefault().post(new PlayListValueEvent(songInfo, pos));
                    }else if(from.equals("recent"))
                    {
                        EventBus.getDefault().post(new RecentlyValueEvent(songInfo, pos));
                    }else if(from.equals("album"))
                    {
                        EventBus.getDefault().post(new AlbumValueEvent(songInfo, pos));
                    }
                    // Reached only after all three checks pass, so a failed check leaves the
                    // dialog open.
                    dismiss();
                }

            }
        });
        return view;
    }
}
