package com.bridelin.musicplayer.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bridelin.musicplayer.R;
import com.bridelin.musicplayer.activity.HomeActivity;
import com.bridelin.musicplayer.common.CacheStore;
import com.bridelin.musicplayer.common.Constants;
import com.bridelin.musicplayer.common.MyUtils;
import com.bridelin.musicplayer.common.PreferenceManagerUtil;
import com.bridelin.musicplayer.models.SongInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;

import static com.bridelin.musicplayer.activity.HomeActivity._shufflesongs;
import static com.bridelin.musicplayer.activity.HomeActivity.imgPeekPlay;
import static com.bridelin.musicplayer.activity.HomeActivity.imgPlay;
import static com.bridelin.musicplayer.activity.HomeActivity.imgThumbnail;
import static com.bridelin.musicplayer.activity.HomeActivity.imgsong;
import static com.bridelin.musicplayer.activity.HomeActivity.isIndexChanged;
import static com.bridelin.musicplayer.activity.HomeActivity.mediaPlayer;
import static com.bridelin.musicplayer.activity.HomeActivity.newIndex;
import static com.bridelin.musicplayer.activity.HomeActivity.tvAuthor;
import static com.bridelin.musicplayer.activity.HomeActivity.tvName;
import static com.bridelin.musicplayer.activity.HomeActivity.tvTitle;
import static com.bridelin.musicplayer.activity.HomeActivity.tvnext_songName;
import static com.bridelin.musicplayer.fragments.SongsFragment._songs;

/**
 * Foreground service that drives the MediaPlayer held as a static field of HomeActivity. It
 * handles notification button intents and media session callbacks, and writes directly into
 * HomeActivity's static views and index fields.
 */
public class NotificationService extends Service {

	private final String LOG_TAG = "NotificationService";
	private MediaSessionCompat _mediaSession;
	RemoteViews views;
	RemoteViews bigViews;
	Notification status;
	boolean isPlaying = true;
	PlaybackStateCompat mPlaybackState;
	private long MEDIA_SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_PAUSE |
			PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO;
	private boolean nextEnable;
	/**
	 * This id both registers the channel in createNotificationChannel and is passed to the
	 * notification builder, so the two must stay equal.
	 */
	String NOTIFICATION_CHANNEL_ID = "com.bridelin.musicplaye";
	SongInfo songInfo;
	@Override
	public void onCreate() {
		super.onCreate();
		_mediaSession = new MediaSessionCompat(getApplicationContext(), "com.bridelin.musicplayer.NotificationService");
		createNotificationChannel();
		if(_mediaSession != null)
		{
			_mediaSession.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
					Log.d(LOG_TAG, "onMediaButtonEvent called: " + mediaButtonIntent.getAction());
					return super.onMediaButtonEvent(mediaButtonIntent);
				}

				@Override
				public void onFastForward() {
					super.onFastForward();
				}

				@Override
				public void onSkipToNext() {
					Log.d(LOG_TAG, "onSkipToNext called (media button pressed)");
					// Media buttons and the notification buttons share setNext, setPrevious and
					// play, so both paths keep the same index and preference state.
					setNext();
					super.onSkipToNext();
				}

				@Override
				public void onSkipToPrevious() {
					Log.d(LOG_TAG, "onSkipToPrevious called (media button pressed)");
					setPrevious();
					super.onSkipToPrevious();
				}

				@Override
				public void onPause() {
					Log.d(LOG_TAG, "onPause called (media button pressed)");
					super.onPause();
				}

				@Override
				public void onPlay() {
					Log.d(LOG_TAG, "onPlay called (media button pressed)");
					play();
					super.onPlay();
				}

				@Override
				public void onStop() {
					Log.d(LOG_TAG, "onStop called (media button pressed)");
					// Passing true removes the notification as well as leaving foreground, and
					// then the service ends.
					stopForeground(true);
					stopSelf();
					super.onStop();
				}
			});
			// These flags ask for hardware media buttons and transport controls to reach the
			// callback above.
			_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_mediaSession.setActive(true);
			}
			 // Seeds the session metadata from the stored song. updateMediaSession reads
			 // mediaPlayer.isPlaying(), so the shared player must already exist when the service
			 // is created.
			 songInfo = PreferenceManagerUtil.getLastPlayedSong(NotificationService.this);
			 updateMediaSession(songInfo);

		}
		else {
			Log.e(LOG_TAG, "initMediaSession: _mediaSession = null");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		_mediaSession.release();
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, and that case is
		// ignored here.
		if (intent != null) {
			if (intent.getAction().equals("com.bridelin.musicplayer.action.startforeground")) {
				// Set playing state
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					Log.d("NotificationServicen", "Playing");
					showOwnNotification(R.mipmap.ic_pause_white_36dp);

				} else {
					Log.d("NotificationServicem", "pause");
					showOwnNotification(R.mipmap.ic_play_white_36dp);
				}

			}
			else if (intent.getAction().equals("com.bridelin.musicplayer.action.prev")) {
				setPrevious();

			}
			else if (intent.getAction().equals("com.bridelin.musicplayer.action.pause")) {
				play();
				Log.i(LOG_TAG, "Clicked Play");
			}
			else if (intent.getAction().equals("com.bridelin.musicplayer.action.play")) {
				play();
				Log.i(LOG_TAG, "Clicked Play");
			}
			else if (intent.getAction().equals("com.bridelin.musicplayer.action.next")) {
				Log.i(LOG_TAG, "Clicked Next");
				// The Handler is created on the main thread, where onStartCommand runs, so setNext
				// runs there 200 ms later.
				Handler handler = new Handler();
				handler.postDelayed(new SetNextRunnable(), 200);
			}
			else if (intent.getAction().equals(
					"com.bridelin.musicplayer.action.stopforeground")) {
				Log.i(LOG_TAG, "Received Stop Foreground Intent");
				// Pausing first goes through play(), which posts the paused notification. The
				// delayed stopForeground then runs after that repost.
				if (mediaPlayer.isPlaying()) {
					play();
				}
				Handler handler = new Handler();
				handler.postDelayed(new StopForegroundRunnable(), 500);

				Log.d("NotificationService", "Notificaiton click Intent");

			}
			else if (intent.getAction().equals("com.bridelin.musicplayer.action.main")) {
				Log.d("NotificationService", "Notificaiton click Intent");
				PreferenceManagerUtil.setIsNotificationClick(NotificationService.this,"true");

			}

		}
		return START_STICKY;
	}

	/**
	 * false leaves the notification on screen while the service drops foreground status.
	 */
	class StopForegroundRunnable implements Runnable {

		@Override
		public void run() {

			stopForeground(false);
		}

	}

	/* --------------------------------------------------------------------handling play properly */
	private void play() {

		// Toggle between paused and playing. In the pause branch the notification is reposted with
		// a play icon and foreground is dropped, but the notification stays.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			imgPeekPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.play_button));
			imgPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.play_button));
			showOwnNotification(R.mipmap.ic_play_white_36dp);
			stopForeground(false);
		} else {
			imgPeekPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.pause_button));
			imgPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.pause_button));
			// views and bigViews are assigned only by the notification builders, so a notification
			// must have been shown before this branch runs.
			views.setImageViewResource(R.id.status_bar_play,R.mipmap.pause_button);
			bigViews.setImageViewResource(R.id.status_bar_play,R.mipmap.pause_button);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_mediaSession.setActive(true);
			}
			songInfo = PreferenceManagerUtil.getLastPlayedSong(NotificationService.this);
			// The player is rebuilt from the stored song only when none exists, and its prepared
			// listener starts it. Otherwise the current player resumes where it was.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				try {
					mediaPlayer.setDataSource(songInfo.getSongUrl());
				} catch (IOException e) {
					e.printStackTrace();
				}
				mediaPlayer.prepareAsync();
				mediaPlayer
						.setOnPreparedListener(new PlayLogPreparedListener());

			} else {
				mediaPlayer.start();
			}
			showOwnNotification(R.mipmap.ic_pause_white_36dp);
			updateMediaSession(songInfo);

		}
	}

/*----------------------------------------------------------------------------------------------------------*/


	/*------------------------------------------------------------------set perivious song handled --------------------------------------------*/

	public int getIndexByname(String path) {
		 {
			if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {
				Log.d("isshuffle", "true");
				for (SongInfo dataModel : _shufflesongs) {
					if (dataModel.getSongUrl().equals(path)) {
						return _shufflesongs.indexOf(dataModel);
					}
				}

			} else {
				Log.d("isshuffle", "false");

				for (SongInfo dataModel : _songs) {
					if (dataModel.getSongUrl().equals(path)) {
						Log.d("song", "found");
						return _songs.indexOf(dataModel);
					}
				}

			}

			return -1;
		}

	}


	/**
	 * Picks the song before the current one. While playing, or after isIndexChanged, the stored
	 * last index is used as is. setPrevious stores position minus one, so that value already
	 * points one step back. Otherwise the current song is looked up and stepped back by one.
	 */
	private void setPrevious() {

			Log.d("prevbutton", "clicked");
		int newIndex;
		 if (mediaPlayer.isPlaying() || isIndexChanged) {
			 newIndex = PreferenceManagerUtil.getLastIndex(NotificationService.this);
		 }
		else {
			 SongInfo songInfoold = PreferenceManagerUtil.getLastPlayedSong(NotificationService.this);
			 newIndex = getIndexByname(songInfoold.getSongUrl());
			 newIndex--;
		 }
		imgPeekPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.pause_button));
		imgPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.pause_button));
		SongInfo songInfo;
		// A negative index comes from the first song (0 becomes -1) or an unknown song (-1 becomes
		// -2). In both cases playback wraps to position 0, not to the last song.
		if (newIndex < 0) {

			// stop, reset and release free the native player. The new MediaPlayer starts in the
			// Idle state, where setDataSource is allowed.
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			mediaPlayer = new MediaPlayer();
			PreferenceManagerUtil.setLastIndex(NotificationService.this,0);
			try {
				if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {

					mediaPlayer.setDataSource(_shufflesongs.get(0).getSongUrl());
				} else {
					mediaPlayer.setDataSource(_songs.get(0).getSongUrl());

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new PreviousFirstPreparedListener());
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;

			}
			if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {

				songInfo = _shufflesongs.get(newIndex);
			} else {
				songInfo = _songs.get(newIndex);

			}
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(songInfo.getSongUrl());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// prepareAsync returns at once, and the listener starts playback when preparation
			// completes.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new PreviousLogPreparedListener());
			tvTitle.setText(songInfo.getSongname());
			tvName.setText(songInfo.getSongname() + " " + songInfo.getArtistname());
			tvAuthor.setText(songInfo.getArtistname());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Bitmap bitmap = getAlbumart(songInfo.getAlbum_id());
			if (bitmap != null) {
				// PNG is lossless, so the quality argument has no effect. The bytes are only a
				// carrier for Glide.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				Glide.with(this).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgThumbnail);
				Glide.with(this).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgsong);
			} else {

				Glide.with(this).load(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(imgThumbnail);
			}
			PreferenceManagerUtil.setLastPlayedSong(NotificationService.this,songInfo);

			// Stores the new position minus one. For example, after going back to position 4 the
			// stored value is 3, so another tap while playing loads position 3.
			PreferenceManagerUtil.setLastIndex(NotificationService.this,getLastIndexByName(songInfo.getSongUrl())-1);
	showOwnNotification(R.mipmap.ic_pause_white_36dp);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_mediaSession.setActive(true);
			}
			updateMediaSession(songInfo);
		// Refreshes HomeActivity.newIndex, which setNext uses as its starting point.
		setIndex();
		set_upnext_text();
		}


	}

	/**
	 * Same lookup as getIndexByname. Used where the result is written back as the stored last
	 * index.
	 */
	public int getLastIndexByName(String path) {
		if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {
			Log.d("isshuffle", "true");
			for (SongInfo dataModel : _shufflesongs) {
				if (dataModel.getSongUrl().equals(path)) {
					return _shufflesongs.indexOf(dataModel);
				}
			}

		} else {
			Log.d("isshuffle", "false");

			for (SongInfo dataModel : _songs) {
				if (dataModel.getSongUrl().equals(path)) {
					Log.d("song", "found");
					return _songs.indexOf(dataModel);
				}
			}

		}

		return -1;

	}
	/*-------------------------------------------------------------------Song index is ready to give what is next song name---------------------------------------*/

	private void setIndex() {
		// Writes the static HomeActivity.newIndex, since this class has no field of that name.
		songInfo = PreferenceManagerUtil.getLastPlayedSong(NotificationService.this);
		newIndex = getIndexByname(songInfo.getSongUrl());
		Log.d("newindextset", "" + newIndex);

	}



	/*---------------------------------------------------------------------------------------------------------------------*/

	public void set_upnext_text() {
		HomeActivity homeActivity = new HomeActivity();

		if (getApplicationContext() != null) {
			homeActivity.updateCurrentPlaying();
		}
		int newindex = getIndexByname(PreferenceManagerUtil.getLastPlayedSong(NotificationService.this).getSongUrl());
		if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {
			if ((newindex + 1) >= _shufflesongs.size()) {
				if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {
					tvnext_songName.setText(_shufflesongs.get(0).getSongname());
				} else {
					tvnext_songName.setText(_songs.get(0).getSongname());
				}

			} else {
				tvnext_songName.setText(_shufflesongs.get(newindex + 1).getSongname());
			}
		} else {
			if ((newindex + 1) >= _songs.size()) {
				tvnext_songName.setText(_songs.get(0).getSongname());
			} else {
				tvnext_songName.setText(_songs.get(newindex + 1).getSongname());
			}
		}


	}

	/* ------------------------------------------------------------------------------------------------------------------*/

	private void setNext() {
		int index = HomeActivity.newIndex;
		imgPeekPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.pause_button));
		imgPlay.setImageDrawable(ContextCompat.getDrawable(NotificationService.this,R.mipmap.pause_button));
		index++;
		if (index >= _songs.size()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			mediaPlayer = new MediaPlayer();
			SongInfo songInfo = _songs.get(0);
			if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {
				songInfo = _shufflesongs.get(0);
			}
			updateMediaSession(songInfo);
			PreferenceManagerUtil.setLastIndex(NotificationService.this,0);
			try {
				mediaPlayer.setDataSource(songInfo.getSongUrl());
				mediaPlayer.prepareAsync();
				mediaPlayer
						.setOnPreparedListener(new StartOnPreparedListener());

			} catch (IOException e) {
				e.printStackTrace();
			}
			tvTitle.setText(songInfo.getSongname());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Bitmap bitmap = getAlbumart(songInfo.getAlbum_id());
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
				Glide.with(this).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgThumbnail);
				Glide.with(this).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgsong);
			} else {
				Glide.with(this).load(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(imgThumbnail);

			}
			tvName.setText(songInfo.getSongname() + " " + songInfo.getArtistname());
			tvAuthor.setText(songInfo.getArtistname());
			PreferenceManagerUtil.setLastPlayedSong(NotificationService.this,songInfo);
			showOwnNotification(R.mipmap.ic_pause_white_36dp);
			setIndex();
			set_upnext_text();

		} else {
			// stop and reset return the existing player to Idle so setDataSource can be called on
			// it again.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			SongInfo songInfo;
			if (PreferenceManagerUtil.getIsShuffle(NotificationService.this).equals("true")) {

				songInfo = _shufflesongs.get(index);
			} else {
				songInfo = _songs.get(index);

			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_mediaSession.setActive(true);
			}
			updateMediaSession(songInfo);

			Log.d("nextname", songInfo.getSongname());
			try {
				mediaPlayer.setDataSource(songInfo.getSongUrl());
				mediaPlayer.prepareAsync();
				mediaPlayer
						.setOnPreparedListener(new MediaPreparedListener());
			} catch (IOException e) {
				e.printStackTrace();
			}

			tvTitle.setText(songInfo.getSongname());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Bitmap bitmap = getAlbumart(songInfo.getAlbum_id());
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
				Glide.with(this).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgThumbnail);
				Glide.with(this).load(bos.toByteArray()).error(R.drawable.ic_placeholder).into(imgsong);
			} else {

				Glide.with(this).load(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(imgThumbnail);
			}
			tvName.setText(songInfo.getSongname() + " " + songInfo.getArtistname());
			tvAuthor.setText(songInfo.getArtistname());
			PreferenceManagerUtil.setLastPlayedSong(NotificationService.this,songInfo);
			// Like setPrevious, this stores the position minus one, the song before this one.
			PreferenceManagerUtil.setLastIndex(NotificationService.this,getLastIndexByName(songInfo.getSongUrl())-1);
			showOwnNotification(R.mipmap.ic_pause_white_36dp);
			setIndex();
			set_upnext_text();


		}
	}




	/* -----------------------------------------get albumart thumnail for the given album id, falling back to the cache--------------------------------------*/

	public Bitmap getAlbumart(Long album_id) {
		Bitmap bm = null;
		try {
			final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			//fetch album art
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			}
		} catch (Exception e) {
		}
		if (bm != null) {
			return bm;
		}
		String cacheKey = String.valueOf(album_id.intValue() * 3);
		return CacheStore.getInstance().getCacheFile(cacheKey);
	}

	/**
	 * IMPORTANCE_LOW posts without sound. Creating a channel that already exists with the same id
	 * is a no-op, so calling this on every create is harmless.
	 */
	private void createNotificationChannel() {

		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = "Sangeet Player";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
			// Register the channel with the system
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}


	/**
	 * Rebuilds the whole notification from the stored last played song on every call. Posting
	 * under the same id 101 replaces the previous notification in place.
	 */
	@SuppressLint("NewApi")
	private void showOwnNotification(int playPause) {
		views = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
		bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

		views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
		views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
		views.setImageViewBitmap(R.id.status_bar_album_art,
				Constants.getDefaultAlbumArt(NotificationService.this));
		bigViews.setImageViewBitmap(R.id.status_bar_album_art,
				Constants.getDefaultAlbumArt(NotificationService.this));

		Intent notificationIntent = new Intent(this, HomeActivity.class);
		notificationIntent.setAction("com.bridelin.musicplayer.action.main");
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// All PendingIntents use request code 0 and flags 0. They stay distinct only because their
		// actions differ, since intents that differ only in extras would share one PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Intent previousIntent = new Intent(this, NotificationService.class);
		previousIntent.setAction("com.bridelin.musicplayer.action.prev");
		PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
				previousIntent, 0);

		Intent playIntent = new Intent(this, NotificationService.class);
		playIntent.setAction("com.bridelin.musicplayer.action.play");
		PendingIntent pplayIntent = PendingIntent.getService(this, 0,
				playIntent, 0);

		Intent nextIntent = new Intent(this, NotificationService.class);
		nextIntent.setAction("com.bridelin.musicplayer.action.next");
		PendingIntent pnextIntent = PendingIntent.getService(this, 0,
				nextIntent, 0);

		Intent closeIntent = new Intent(this, NotificationService.class);
		closeIntent.setAction("com.bridelin.musicplayer.action.stopforeground");
		PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
				closeIntent, 0);

		views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
		views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_prev,
				ppreviousIntent);
		views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_collapse,
				pcloseIntent);

		views.setImageViewResource(R.id.status_bar_play, playPause);
		bigViews.setImageViewResource(R.id.status_bar_play, playPause);
		songInfo =PreferenceManagerUtil.getLastPlayedSong(NotificationService.this);
		views.setTextViewText(R.id.status_bar_track_name, songInfo.getSongname());
		bigViews.setTextViewText(R.id.status_bar_track_name, songInfo.getSongname());

		views.setTextViewText(R.id.status_bar_artist_name, songInfo.getArtistname());
		bigViews.setTextViewText(R.id.status_bar_artist_name, songInfo.getArtistname());

		// The album line is always blank.
		bigViews.setTextViewText(R.id.status_bar_album_name, "");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap bitmap = getAlbumart(songInfo.getAlbum_id());
		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
			views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
			bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);

		}

		long when = System.currentTimeMillis();
		NotificationCompat.Builder builder;

			// The channel id is used by the system only on API 26 and above, where the channel has
			// been created.
			builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

					.setSmallIcon(R.mipmap.noti_icon)
					.setLargeIcon(bitmap)
					.setContentIntent(pendingIntent)
					.setContentTitle(songInfo.getArtistname())
					.setContentText(songInfo.getSongname())
					.setPriority(Notification.PRIORITY_MAX)
					.setWhen(when)
					.addAction(R.mipmap.play_previous, "", ppreviousIntent)
					.addAction(playPause, "", pplayIntent)
					.addAction(R.mipmap.play_next, "", pnextIntent);


		if(MyUtils.isLollipop()) {

			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			// MediaStyle attaches the session token, so system and lock screen controls reach the
			// session callback. The cancel button sends an ACTION_STOP media button intent.
			android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle()
					.setMediaSession(_mediaSession.getSessionToken())
					.setShowCancelButton(true)
					.setCancelButtonIntent(
							MediaButtonReceiver.buildMediaButtonPendingIntent(NotificationService.this, PlaybackStateCompat.ACTION_STOP))
					.setShowActionsInCompactView(0, 1, 2, 3);
			builder.setStyle(style);
		}

		status = builder.build();
		// Id 101 is shared with showNotification, so whichever runs last replaces the other.
		startForeground(101, status);

	}

/*----------------------------------------------------------------------------------------------------------------------------------------------*/


		private void showNotification(int playPause) {

			views = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
			bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
			views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
			views.setViewVisibility(R.id.status_bar_album_art, View.GONE);
			bigViews.setImageViewBitmap(R.id.status_bar_album_art,
					Constants.getDefaultAlbumArt(NotificationService.this));

			Intent notificationIntent = new Intent(this, HomeActivity.class);
			notificationIntent.setAction("com.bridelin.musicplayer.action.main");
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Intent previousIntent = new Intent(this, NotificationService.class);
			previousIntent.setAction("com.bridelin.musicplayer.action.prev");
			PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
					previousIntent, 0);

			Intent playIntent = new Intent(this, NotificationService.class);
			playIntent.setAction("com.bridelin.musicplayer.action.play");
			PendingIntent pplayIntent = PendingIntent.getService(this, 0,
					playIntent, 0);

			Intent nextIntent = new Intent(this, NotificationService.class);
			nextIntent.setAction("com.bridelin.musicplayer.action.next");
			PendingIntent pnextIntent = PendingIntent.getService(this, 0,
					nextIntent, 0);

			Intent closeIntent = new Intent(this, NotificationService.class);
			closeIntent.setAction("com.bridelin.musicplayer.action.stopforeground");
			PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
					closeIntent, 0);

			views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
			bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

			views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
			bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

			views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
			bigViews.setOnClickPendingIntent(R.id.status_bar_prev,
					ppreviousIntent);

			views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
			bigViews.setOnClickPendingIntent(R.id.status_bar_collapse,
					pcloseIntent);

			views.setImageViewResource(R.id.status_bar_play, playPause);
			bigViews.setImageViewResource(R.id.status_bar_play, playPause);
			 songInfo =PreferenceManagerUtil.getLastPlayedSong(NotificationService.this);

			views.setTextViewText(R.id.status_bar_track_name, songInfo.getSongname());
			bigViews.setTextViewText(R.id.status_bar_track_name, songInfo.getSongname());

			views.setTextViewText(R.id.status_bar_artist_name, songInfo.getArtistname());
			bigViews.setTextViewText(R.id.status_bar_artist_name, songInfo.getArtistname());

			bigViews.setTextViewText(R.id.status_bar_album_name, "");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Bitmap bitmap = getAlbumart(songInfo.getAlbum_id());
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
				views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
				bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);

			}

			Notification.Builder builder = new Notification.Builder(this).setAutoCancel(false);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			builder.setContentTitle(songInfo.getArtistname())
					.setLargeIcon(bitmap)
					.setPriority(Notification.PRIORITY_MAX);
			status = builder.build();

			status.contentView = views;
			status.bigContentView = bigViews;
			status.flags = Notification.FLAG_ONGOING_EVENT;
			status.icon = R.mipmap.noti_icon;
			status.contentIntent = pendingIntent;

			startForeground(101, status);

		}


	/**
	 * Deferred call to setNext, posted from the next action with a 200 ms delay.
	 */
	class SetNextRunnable implements Runnable {

		@Override
		public void run() {
			setNext();


		}

	}
	/**
	 * Publishes the playback state and metadata to the session. mediaPlayer must be non-null,
	 * because its isPlaying decides between playing and paused. Position is reported as unknown,
	 * at normal speed.
	 */
	private void updateMediaSession(SongInfo songInfo) {
		int state = mediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
					.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
					.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
							PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE)
					.build());
		}

		Bitmap originalBitmap = getAlbumart(songInfo.getAlbum_id());
		if(originalBitmap != null) {
			Bitmap.Config config = originalBitmap.getConfig();
			// getConfig returns null for bitmaps whose format matches no public Config, so
			// ARGB_8888 is used for the copy.
			if (config == null) {
				config = Bitmap.Config.ARGB_8888;
			}
			// Immutable copy of the art for the session metadata.
			originalBitmap =originalBitmap.copy(config, false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_mediaSession.setMetadata(new MediaMetadataCompat.Builder()
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfo.getArtistname())
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songInfo.getAlbumname())
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfo.getSongname())
					.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, originalBitmap)
					.build());
		}
			}
			/**
			 * All prepared listeners start the player they were attached to. The logging variants
			 * read the duration from the static mediaPlayer, not from mp.
			 */
			class StartOnPreparedListener implements MediaPlayer.OnPreparedListener{

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();

			}
		}
			class MediaPreparedListener implements MediaPlayer.OnPreparedListener{
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		}

		class PlayLogPreparedListener implements MediaPlayer.OnPreparedListener{
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				Log.d("Prog", "run: " + mediaPlayer.getDuration());

			}
		}
		class PreviousFirstPreparedListener implements MediaPlayer.OnPreparedListener{

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				Log.d("Prog", "run: " + mediaPlayer.getDuration());

			}
		}
		class PreviousLogPreparedListener implements MediaPlayer.OnPreparedListener{

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				Log.d("Prog", "run: " + mediaPlayer.getDuration());

			}
		}

	}
