/*
 * Displays folders from a list of FolderModel entries, each with its name and a lock or unlock
 * icon, and lets the user block or unblock a folder through a confirmation dialog. A folder counts
 * as blocked when a stored block entry from FoldersController.selectAllBlockItems has both the
 * same path and the same name. That comparison runs three times: when a row is bound, when its
 * icon is tapped, and again when the dialog's Yes button is pressed. Row taps reach the listener
 * with type "item". A confirmed dialog changes the block list, sets two preference flags and
 * reports type "block" so the caller can refresh.
 */
package com.bridelin.musicplayer.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.controller.FoldersController;
import com.bridelin.musicplayer.models.FolderModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.SongHolder> {
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list reference, so row count and
     * binding always follow whatever that list holds.
     */
    private ArrayList<FolderModel> _songs = new ArrayList<>();
    /**
     * May stay null; every callback checks it before use, so taps are silently ignored until a
     * listener is set.
     */
    private OnItemClickListener mOnItemClickListener;

    public FolderAdapter(Context context, ArrayList<FolderModel> _songs) {
        this.context = context;
        this._songs = _songs;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.folder_item, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongHolder holder, final int position) {

        // Declared final so the click listeners below can capture the model of this exact row.
        final FolderModel folderModel = _songs.get(position);

        holder.tvFolderName.setText(_songs.get(position).getFoldername());
        Log.d("path", folderModel.getFolderpath());

        // The block list is read again for every bound row, so the icon shows the stored state at
        // bind time; the lookup is a linear scan over all block entries.
        FoldersController foldersController=new FoldersController();
        ArrayList<FolderModel> folderModels=foldersController.selectAllBlockItems(context);
        if(folderModels !=null && folderModels.size()>0) {
            boolean isblock=false;
            for(int i=0;i<folderModels.size();i++){
                FolderModel blockedFolder=folderModels.get(i);
                // Both fields must match: a folder with the same name but a different path is not
                // treated as blocked.
                if(blockedFolder.getFolderpath().equals(folderModel.getFolderpath()) && blockedFolder.getFoldername().equals(folderModel.getFoldername())){
                    isblock=true;
                    break;
                }

            }

            // A match shows the lock icon; a scan that finds no match falls through to unlock.
            if(isblock)
            holder.overflow.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.lock));
            else
                holder.overflow.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.unlock));
        }
        else {
            // A null or empty block list means nothing is blocked, so every row gets the unlock
            // icon.
            holder.overflow.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.unlock));
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The position passed on is the one captured at bind time, not re-read at tap
                    // time.
                    mOnItemClickListener.onItemClick(view, folderModel, position,"item");
                }
            }
        });
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The block state is queried again here instead of reusing the bind-time result.
                // The dialog therefore reflects the stored state at the moment of the tap, even if
                // the row was not rebound after an earlier change.
                FoldersController foldersController=new FoldersController();
                ArrayList<FolderModel> folderModels=foldersController.selectAllBlockItems(context);
                if(folderModels !=null && folderModels.size()>0) {


                    boolean isblock=false;
                    for(int i=0;i<folderModels.size();i++){
                        FolderModel blockedFolder=folderModels.get(i);
                        if(blockedFolder.getFolderpath().equals(folderModel.getFolderpath()) && blockedFolder.getFoldername().equals(folderModel.getFoldername())){
                            isblock=true;
                            break;
                        }

                    }

                    // The title chosen here also selects the action: showDialog checks it for
                    // "UnBlock" to decide between removing and inserting.
                    if(isblock)
                    showDialog(context,"UnBlock Folder","Do you want to un block this folder",folderModel,view,position,mOnItemClickListener);
                    else
                        showDialog(context,"Block Folder","Do you want to block this folder",folderModel,view,position,mOnItemClickListener);
                }
                else {
                    showDialog(context,"Block Folder","Do you want to block this folder",folderModel,view,position,mOnItemClickListener);
                }

            }
        });
    }

    /**
     * Static, so every piece of state it needs, including the listener, arrives as a parameter.
     */
    public static void showDialog(Context context,String title,String message,FolderModel folderModel,View view,int position,OnItemClickListener mOnItemClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so back presses and outside taps do nothing and only Yes or No closes
        // the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both flags are set to "true" whether the folder is being blocked or unblocked,
                // before the block list itself changes.
                PreferenceManagerUtil.setIsFolderBlock(context,"true");
                PreferenceManagerUtil.setIsAlbumFolderBlock(context,"true");

                // Case-sensitive substring test: "UnBlock Folder" contains "UnBlock" and takes the
                // removal path, while "Block Folder" does not and falls to insertion.
                if(title.contains("UnBlock")){

                   FoldersController foldersController=new FoldersController();
                    ArrayList<FolderModel> folderModels=foldersController.selectAllBlockItems(context);
                    if(folderModels !=null && folderModels.size()>0) {

                        for(int i=0;i<folderModels.size();i++){
                            FolderModel blockedFolder=folderModels.get(i);
                            if(blockedFolder.getFolderpath().equals(folderModel.getFolderpath()) && blockedFolder.getFoldername().equals(folderModel.getFoldername())){
                                // Removes only the first matching entry, by its stored id, then
                                // stops scanning.
                                foldersController.removeFromBlockList(context,blockedFolder.getId());
                                break;
                            }

                        }

                    }
                }
                else {
                    FoldersController foldersController=new FoldersController();
                    // Inserts the row's own model into the block list without checking whether it
                    // is already there.
                    foldersController.insertIntoBlock(context,folderModel);

                }

                Log.d("folder path", folderModel.getFolderpath());
                if (mOnItemClickListener != null) {
                    // Reported with type "block" only after the block list has changed, so a
                    // listener that re-reads the list sees the new state.
                    mOnItemClickListener.onItemClick(view, folderModel, position,"block");
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Cancelled by user
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Builds a popup from menu_folder whose handler is bound to the given folder.
     */
    private void showPopupMenu(View view, FolderModel folderModel) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_folder, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(folderModel));
        popup.show();
    }

    @Override
    public int getItemCount() {
        return _songs.size();
    }

    /**
     * Reads a track's embedded picture and decodes it. The retriever is released in the finally
     * block even when setDataSource throws. The result is null when the file has no embedded
     * picture or when any exception occurs.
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

    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        FolderModel folderModel;
        public MyMenuItemClickListener(FolderModel folderModel) {
            this.folderModel = folderModel;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                // Blocks the folder unconditionally, then shows its path in a short toast.
                case R.id.action_block:

                    FoldersController foldersController=new FoldersController();
                    foldersController.insertIntoBlock(context,folderModel);

                    Toast.makeText(context, ""+folderModel.getFolderpath(), Toast.LENGTH_SHORT).show();
                    Log.d("folder path", folderModel.getFolderpath());
                    return true;
                default:
            }
            // Any other menu item is left unhandled by returning false.
            return false;
        }
    }

    public interface OnItemClickListener {
        /**
         * type is "item" for a row tap and "block" after a confirmed block or unblock.
         */
        void onItemClick(View view, FolderModel folderModel, int position,String type);
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvFolderName;
        ImageView overflow;

        public SongHolder(View itemView) {
            super(itemView);
            this.view = itemView;

            // The views are looked up once per holder, so later binds of a recycled row reuse
            // them.
            tvFolderName = (TextView) itemView.findViewById(R.id.tvFolderName);
            overflow = (ImageView) itemView.findViewById(R.id.overflow);

        }
    }
}
