/*
 * Plays one bundled playlist through AudioService and mirrors its state in a track list and a
 * control bar. The list comes straight from resource arrays or, when expandable, from
 * Audio441268_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * passes on to syncServicePlaylist. The service is bound in onStart and unbound in onStop, and
 * AudioServiceReceiver updates the controls only while the service plays this activity's list.
 * Context-menu sound choices pass through write-settings and storage permission steps held in
 * pendingRequestCode and pendingTrackIndex. Track info is fetched by background tasks behind
 * progress dialog 3 and shown in dialog 2.
 */
package id.pritafen.lagudangdutoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Audio441268
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static and shared by all instances; it keeps no state and only runs the manifest lookup.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 until onCreate fills it from AppInfo.getAppId; from then on, 0 means the label is not a
	 * resource and AppInfo.getAppName falls back to the loaded label.
	 */
	int appNameResId = -1;
	/**
	 * Request code of a pending sound choice (1 ringtone, 2 notification, 3 alarm) and its row,
	 * kept while a permission dialog or the settings screen is open. Both are -1 when nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last swatch colour received in onToolbarSwatchReady, used as the control bar's background.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether service text or a stop may overwrite the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected. A disconnect keeps it; only onDestroy sets it
	 * to null.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * The track info dialog's contents, filled by fillTrackInfo and saved in onSaveInstanceState
	 * so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching. onPrepareDialog starts the fetch from it, the
	 * callbacks clear it, and it is parcelled across recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so that the progress dialog's cancel and onDestroy can stop
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private Toast toast = null;
	/**
	 * Both start as translucent white until applyThemeColors replaces them. The accent colours
	 * active controls, and the tint colours the inactive shuffle and repeat icons.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * True when the resource arrays describe a playlist that needs expansion. It routes loading
	 * through the playlist manager, saving through onStop and reloading through onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification. The first place that has
	 * both a playlist and a service consumes it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * serviceBound holds from onServiceConnected until a disconnect or onStop. bindRequested marks
	 * a bindService call whose connection may still be pending. onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These switches are never changed in this class. They gate both the context-menu entries and
	 * their handlers.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, kept only when needsRefresh was set at menu creation. Expanding its
	 * action view serves as the progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the menu existed; it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the options menu keeps its refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * True while dialog 2 should be showing its contents. It is saved across recreation, and while
	 * set, onCreate passes a zero max age instead of a day when loading the saved playlist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility phase of the blinking current-time label; each blink tick flips it.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so it runs posted work on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is cleared after
	 * one attempt, whether or not the track played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shared by the bind in onStart and the one in playTrackAt. onServiceConnected reconciles the
	 * two playlists and runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes out of the binder's serviceRef; every later step checks it for
			// null.
			Audio441268.this.playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio441268.this.serviceBound = true;
			// The controls are refreshed before the playlist reconciliation below, so they match
			// the service even if no playlist is present yet.
			Audio441268.this.updatePlaybackUi();
			if (Audio441268.this.playerService != null && Audio441268.this.isPlaylistPlaying()
					&& Audio441268.this.playerService.getState() == AudioService.PlayerState.Paused) {
				Audio441268.this.startBlinking();
			}
			if (Audio441268.this.playlist != null && Audio441268.this.playerService != null) {
				Playlist servicePlaylist = Audio441268.this.playerService.getPlaylist();
				// A non-empty service playlist that is a different list is left untouched, so
				// connecting never interrupts playback of another playlist. Only an empty or
				// missing service playlist is replaced by this activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds this playlist: adopt its instance
					if (Audio441268.this.playlist.isSameAs(servicePlaylist)) {
						Audio441268.this.playlist = servicePlaylist;
						Audio441268.this.playerService.playerType = 0;
						Audio441268.this.playerService.setAutoStart(false);
						// The adapter is switched to the service's instance too, so the rows and
						// the player work on one shared object.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio441268.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio441268.this.playerService.setPlaylist(Audio441268.this.playlist);
					Audio441268.this.playerService.playerType = 0;
					Audio441268.this.playerService.setAutoStart(false);
				}
				// An explicit track from the launch intent wins over plain autoplay. Both flags
				// are cleared here, so a later reconnect does not start playback again. As in
				// refreshPlaylistAdapter, autoplay never interrupts playback.
				boolean mayPlay = Audio441268.this.playerService.isStopped()
						|| Audio441268.this.playerService.isPaused() && !Audio441268.this.playlist.isSameAs(servicePlaylist);
				// For example, with the service paused on this same list, mayPlay is false, so the
				// launch track is dropped and the paused playback stays as it is.
				if (Audio441268.this.autoPlayTrack >= 0) {
					if (mayPlay) {
						Audio441268.this.playTrackAt(Audio441268.this.autoPlayTrack);
					}
					Audio441268.this.autoPlayTrack = -1;
					Audio441268.this.autoPlayOnStart = false;
				} else if (Audio441268.this.autoPlayOnStart) {
					if (mayPlay) {
						Audio441268.this.playTrackAt(0);
					}
					Audio441268.this.autoPlayOnStart = false;
				}
			}
			// Runs whether or not a playlist was present, so the shuffle and repeat icons always
			// reflect the current modes after connecting.
			Audio441268.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the last service reference is kept.
			Audio441268.this.serviceBound = false;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {

		@Override
		public final void run() {
			// Before the label has been looked up by setCurrentTimeText the tick does nothing.
			// stopBlinking forces the label visible again afterwards.
			if (Audio441268.this.currentTimeView != null) {
				TextView view;
				int visibility;
				// INVISIBLE keeps the view's space, so the row does not shift while the time
				// blinks.
				if (Audio441268.this.blinkState) {
					view = Audio441268.this.currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = Audio441268.this.currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				Audio441268.this.blinkState = !Audio441268.this.blinkState;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and the time label. It is started by
	 * updatePlaybackUi and runs on the seek bar's handler.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (Audio441268.this.playerService != null) {
				if (Audio441268.this.seekBar != null) {
					int position = Audio441268.this.playerService.getCurrentPosition();
					// -1 means the service has no position to report, and the label then falls
					// back to 0:00.
					if (position != -1) {
						Audio441268.this.seekBar.setProgress(position);
						Audio441268.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio441268.this.seekBar.setProgress(position);
						Audio441268.this.setCurrentTimeText("0:00");
					}
					if (Audio441268.this.playerService.isPlaying()) {
						// The update reschedules itself every second only while playing. After a
						// pause or stop the loop ends until updatePlaybackUi posts it again.
						Audio441268.this.seekBar.postDelayed(Audio441268.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Named, fixed-file preferences that hold REPEAT_MODE and PLAYLIST_MODE, so every instance and
	 * every launch share the same modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("id.pritafen.lagudangdutoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
		// The playlist or service value is used only when preferences are unavailable. Otherwise
		// the stored value, defaulting to OFF, wins.
		if (repeatMode == null) {
			repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.playerService != null ? this.playerService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then the activity's list, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode playMode = this.getSavedShuffleMode();
		if (playMode == null) {
			playMode = this.playlist != null ? this.playlist.playMode : (this.playerService != null ? this.playerService.getPlayMode() : Playlist.PlayMode.SEQUENTIAL);
		}
		return playMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		// A stored name that matches no enum constant makes valueOf throw
		// IllegalArgumentException.
		return sharedPreferences != null
				? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.PlayMode getSavedShuffleMode() {
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		return sharedPreferences != null
				? Playlist.PlayMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()))
				: null;
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;
		// These values are the RingtoneManager type constants. Any other value throws.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}

	private void restoreListScroll() {
		// These are activity-private preferences, kept separate from the file that stores the
		// repeat and shuffle modes.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		// Reads the row saved by saveListState; with nothing saved the list goes to row 0.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a manual refresh. Besides the first fully visible row, it
	 * stores the playlist's player state and current index in the same activity-private
	 * preferences.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					// commit() writes to disk before returning, so the values are stored before
					// the lifecycle call finishes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Song", album "A" and artist "B" give "Song (A,
	 * B)"; a remote item appends " " and its URI. Without a title, the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Stays empty for a null item or one with neither title nor URI. Even then the result is
		// the listening_to string with an empty argument.
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Missing parts are skipped together with their separators. For example, title
				// "Song" with only artist "B" and year "Y" gives "Song (B, Y)", and with only year
				// "Y" it gives "Song (Y)".
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// Stream items also carry their URI after a space, so the shared text holds a
				// playable link. Other items share only the text.
				nowPlayingText = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when no text was found.
		return this.getString(R.string.listening_to, nowPlayingText);
	}

	private boolean hasPhoneService() {
		// A missing telephony manager is treated as having a phone.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE marks devices without telephony, such as tablets that have only Wi-Fi.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// startSetRingtoneService refuses the request when this is false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Below API 23, WRITE_SETTINGS is granted at install time, so no runtime check exists.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// A null uri is never counted as different.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 matches the settings screen launched in requestWriteSettingsPermission. The
		// grant is read back through canWriteSettings rather than resultCode.
		if (requestCode == 50) {
			// Only the current permission state counts, because the settings screen returns no
			// meaningful result code.
			if (this.canWriteSettings()) {
				// The sound flow resumes only if a choice is still pending. Cancelling the dialog
				// resets both fields to -1.
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					// checkStorageAndSetAudio stores the pending values again and then moves on to
					// the storage permission step.
					this.checkStorageAndSetAudio(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The first step when WRITE_SETTINGS is missing. It stores the choice, explains with a dialog,
	 * and on OK opens the system screen under request code 50. onActivityResult continues from
	 * there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// Any other button drops the pending choice.
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: URI opens this app's own write-settings page instead of the
						// general list.
						intent.setData(Uri.parse("package:id.pritafen.lagudangdutoffline"));
						Audio441268.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio441268.this.pendingRequestCode = -1;
						Audio441268.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Audio441268.this.pendingRequestCode = -1;
				Audio441268.this.pendingTrackIndex = -1;
			}
		};
		this.showPermissionDialog(message, positive, cancel);
	}

	/**
	 * The same listener is attached to both buttons and tells them apart by its `which` argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		// A cancel by back or by touching outside calls onCancel, which clears the pending choice
		// just like the negative button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	private void showToast(String message) {
		// Null or empty messages show nothing and create no Toast.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				// A single Toast is reused, so quick messages replace each other instead of
				// queuing.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, redraws the indicator,
	 * stores the mode and shows the toast. Switching to SHUFFLE reshuffles at once, and switching
	 * back to SEQUENTIAL changes only the mode field.
	 */
	private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.playMode = shuffleMode;
			if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.playerService != null ? this.playerService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playMode = shuffleMode;
			// The service's list is reshuffled only when it does not already share this activity's
			// order, so one shared order is not shuffled twice.
			if (shuffleMode == Playlist.PlayMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Saved preferences override playlist and service values in getShuffleMode, so
				// this write decides the mode on later launches.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through its setRepeatMode method instead of
	 * writing its playlist field. It is then stored under REPEAT_MODE, which getRepeatMode prefers
	 * from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.playerService != null) {
			this.playerService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private boolean isPlaylistPlaying() {
		// True only when this activity and the service hold the same playlist. Most playback
		// controls are gated on this.
		return this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist());
	}

	/**
	 * Redraws the control bar from the service. The seek bar is looked up again each time because
	 * onStop drops the cached reference. Without a service playing this list, every control is
	 * reset to the no-track state.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.playerService != null && this.isPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.playerService.hasCurrentTrack()) {
					// The seek bar's range is the track's duration in the same units that
					// getCurrentPosition and seekTo use, so the thumb and the player stay in step.
					this.seekBar.setMax(this.playerService.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// shown yet or it reads "no track", so error text survives.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTitleText(this.playerService.getNowPlayingText());
					}
					int currentTime = this.playerService.getCurrentPosition();
					String time;
					if (currentTime != -1) {
						this.seekBar.setProgress(currentTime);
						time = TimeFormatter.format(currentTime);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					this.setCurrentTimeText(time);
					int totalTime = this.playerService.getDuration();
					// A duration of -1 from the service is shown as 0:00.
					this.setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					if (this.playerService.isPlaying()) {
						// Starts the once-a-second progress loop, which progressRunnable keeps
						// going while playback continues.
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is attached again on every refresh.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Dragging while another playlist plays only moves the time label, without
						// seeking.
						if (fromUser && Audio441268.this.playerService != null) {
							if (Audio441268.this.isPlaylistPlaying()) {
								Audio441268.this.playerService.seekTo(progress);
							}
							Audio441268.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.playerService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTitleText(this.getString(R.string.no_track));
			this.stopBlinking();
			// Rows are redrawn so that they match the reset controls.
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * These three setters look their view up once and cache it. A missing view turns the call into
	 * a no-op.
	 */
	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setTitleText(String title) {
		// Stored even when the view is missing, so the text still reaches onSaveInstanceState and
		// the no_track checks.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playerIsPlaying) {
		// Pause is shown only for this activity's own playlist, whatever the service reports.
		boolean showPause = playerIsPlaying && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				// GONE, not INVISIBLE, so only one of play and pause takes up space.
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
		// Looked up each time rather than cached, so it still works after onStop dropped other
		// cached views.
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			// Shuffle keeps its current icon. Only the colour marks the mode as active.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.tintColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
	 * differ only in colour: tint for OFF, accent for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.tintColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrUtil.resolveColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			// Applied last, so this colour is the one that stays on the icon.
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks before handing off: external storage mounted, a playlist present, a valid index, not
	 * a live stream, and telephony for ringtones. Each failure shows a long toast and starts
	 * nothing. SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void startSetRingtoneService(int index, int ringtoneType) {
		if (Audio441268.isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The item travels as a Parcelable extra, the same way onSaveInstanceState
					// stores pendingTrackItem.
					intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("id.pritafen.lagudangdutoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Permission step for setting a sound. The request code doubles as the runtime-permission
	 * request code, so onRequestPermissionsResult can map it back to the sound type. The pending
	 * fields keep the choice alive across the dialog and the system prompt.
	 */
	private void checkStorageAndSetAudio(int requestCode, int pendingIndex) {
		// Stored first, so that the rationale dialog's buttons and onRequestPermissionsResult can
		// find the choice later.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingIndex;
		// With WRITE_EXTERNAL_STORAGE already granted, the method goes straight to the switch
		// below.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The system returns true after an earlier denial, so an explanation comes first. Its
			// OK button asks again with pendingRequestCode as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio441268.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio441268.this.pendingRequestCode);
								break;
							}
							default: {
								Audio441268.this.pendingRequestCode = -1;
								Audio441268.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio441268.this.pendingRequestCode = -1;
						Audio441268.this.pendingTrackIndex = -1;
					}
				};
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), positive, cancel);
				return;
			}
			// The answer arrives in onRequestPermissionsResult under this same code, which maps it
			// back to the sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Code 3
		// (alarm) becomes TYPE_ALARM, which is 4, so the two numbering schemes must not be mixed.
		switch (requestCode) {
			case 1:
				this.startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Pending state is cleared once the work has been handed off; any unlisted code is dropped
		// silently.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	private void startBlinking() {
		// BlinkHelper is given the tick Runnable and drives the blinking.
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until the time label has been looked up. It forces the label visible, so
		// stopping during the hidden phase does not leave it blank.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Looked up again because onStop clears the cached seek bar.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void updateModeIndicators() {
		// The modes come from the saved preferences first, so the icons show what the next launch
		// will use.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Moves the activity's cursor first, then starts the service on that index. An index the
	 * adapter cannot resolve still moves the cursor but plays nothing.
	 */
	private void playTrackAt(int index) {
		// The adapter, not the playlist, decides below whether the index is playable.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.playerService != null) {
			// Playing from the list always hands this activity's playlist to the service, taking
			// over from any other screen's list.
			this.playerService.setPlaylist(this.playlist);
			this.playerService.playerType = 0;
			this.playerService.setAutoStart(false);
			// A play action addressed to the service's own class, carrying the index as
			// TRACK_INDEX.
			Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
			intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", index);
			// Starting the service keeps it running after this activity unbinds. Binding only
			// attaches the UI.
			this.startService(intent);
			// Cleared so the title view is looked up again on the next update.
			this.titleView = null;
			// Until the connection arrives, onServiceConnected refreshes the UI instead.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	private void expandPlaylist() {
		// The playlist definition goes through a static handoff, and the intent carries the
		// resource ids of the four parallel track arrays.
		Intent intent = new Intent("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio441268_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio441268/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio441268_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio441268_track_files);
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio441268_track_titles);
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio441268_track_descriptions);
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio441268_track_types);
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Audio441268_playlist.json");
		// The manager is asked to write the expanded list to the same JSON file that
		// loadSavedPlaylist reads later.
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
		// arrives.
		this.startRefreshAnimation();
	}

	/**
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED
	 * triggers an expansion. maxAgeMS is passed through as MAX_AGE_MILLISECS.
	 */
	private void loadSavedPlaylist(long maxAgeMS) {
		Intent intent = new Intent("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.LOAD", null, this, Audio441268_PlaylistManager.class);
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Audio441268_playlist.json");
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		this.startService(intent);
	}

	/**
	 * Creates the adapter on first use and only swaps the list afterwards. It then restores the
	 * scroll position and runs any pending autoplay once both a playlist and a service exist.
	 * Until then the autoplay flags wait for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The activity serves three roles here: context, row click listener and context-menu
			// listener.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio441268));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListScroll();
		if (this.playlist != null && this.playerService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isActualPlaylist = this.playlist.isSameAs(this.playerService.getPlaylist());
				// Autoplay never interrupts playback. It starts only when the player is stopped,
				// or paused on a different playlist.
				if (this.playerService.isStopped() || this.playerService.isPaused() && !isActualPlaylist) {
					this.playTrackAt(this.autoPlayTrack);
				}
				// The requested track is consumed even when it was not played, so it fires at most
				// once.
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayOnStart) {
					return;
				}
				boolean isActualPlaylist = this.playlist.isSameAs(this.playerService.getPlaylist());
				if (this.playerService.isStopped() || this.playerService.isPaused() && !isActualPlaylist) {
					this.playTrackAt(0);
				}
			}
			// Reached after either branch, so plain autoplay is also dropped once an explicit
			// track has been handled.
			this.autoPlayOnStart = false;
		}
	}

	private void startRefreshAnimation() {
		// startProgressWhenActionReady ends up true only while the start is deferred until the menu
		// exists.
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			// Menu not created yet: start once the refresh item exists
			pending = true;
		}
		this.startProgressWhenActionReady = pending;
	}

	private void stopRefreshAnimation() {
		// A null item means the menu was never built or has no refresh action, so only the
		// deferred flag is reset.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Also cancels a deferred start, so a menu created later does not begin spinning.
		this.startProgressWhenActionReady = false;
	}

	private void savePlaylist() {
		// The manager answers with PLAYLIST_SAVED, which the receiver ignores.
		Intent intent = new Intent("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.action.SAVE", null, this, Audio441268_PlaylistManager.class);
		intent.putExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.FILENAME", "Audio441268_playlist.json");
		// The static handoff must be set before the service starts, because the service reads it
		// from there.
		Audio441268_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. The service keeps its player
	 * state and, where it can be found, the track it is playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list, nothing changes.
		if (this.playerService != null && newPlaylist != null) {
			Playlist current = this.playerService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// The receivers assign the new list to this.playlist before calling this method,
				// so this compares the service's list with the new one. Index carry-over runs only
				// when the service holds a separate copy that isSameAs reports as the same list.
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the playing track's position over to the new playlist
					int index = current.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing. Otherwise the item is looked up by equality and then by URI. If
					// both lookups return -1, the new playlist keeps its own current index.
					if (index == -1 || !AudioItem.same(current.getItem(index), this.playerService.getCurrentItem())) {
						// For example, the service plays item X at index 3 while the new list
						// holds X at 5. The stored 3 no longer matches, indexOf finds 5, and the
						// new list's cursor moves to 5.
						AudioItem currentItem = this.playerService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// This runs whenever the service already had a playlist, even when no index was
				// carried over, so row state in the new list matches the player.
				newPlaylist.playerState = this.playerService.getState();
			}
			// Reached unless the service already plays a different playlist, in which case the
			// early return leaves the service with its own list.
			this.playerService.setPlaylist(newPlaylist);
			this.playerService.playerType = 0;
		}
	}

	private void applyThemeColors(int foregroundColor) {
		// -1 means "take the text colour of the toolbar theme". Because -1 is also opaque white,
		// that colour cannot be passed in explicitly. Without a toolbar theme, the default
		// 0xdfffffff stays.
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeAttrUtil.getTextColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme));
				this.accentColor = foregroundColor;
			}
		} else {
			this.accentColor = foregroundColor;
		}
		// tintColor is a dimmed accent used for the inactive shuffle and repeat icons. It equals
		// the accent when there is no toolbar theme.
		this.tintColor = this.accentColor;
		int toolbarTheme = ThemeAttrUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeAttrUtil.getSecondaryColor(ThemeAttrUtil.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		// Play, pause, previous, next, the title and both times take the accent colour. Shuffle
		// and repeat take the tint until their indicator method marks them active.
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.accentColor);
		}
		TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.accentColor);
		}
	}

	/**
	 * Fills the info dialog for items without extracted tags. Artist, album and year are always
	 * cleared, and only stream metadata adds a status block.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Dialog 2 shows only non-empty sections, so the cleared fields hide their rows.
		String shoutcastText;
		// The identity comparison treats the shared empty instance the same as having no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, item title "Radio" and song "Hit" give "Radio", a blank line, then
			// "Hit".
			this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
			// A non-zero metadata status counts as online.
			shoutcastText = new StringBuilder()
					.append(this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio441268_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// The status bar keeps its own colour; the toolbar colour is still used for the control
		// bar.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The superclass uses these class names to resolve this screen's parent.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// Up opens the parent screen instead of just finishing this one.
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this list to the service and resumes from this list's cursor, so pressing
			// it takes over from another screen's playback.
			if (viewId == R.id.play) {
				if (this.playerService != null) {
					this.playerService.setPlaylist(this.playlist);
					this.playerService.playerType = 0;
					Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
					// Without a playlist, playback starts at index 0.
					intent.putExtra("id.pritafen.lagudangdutoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (viewId == R.id.pause) {
				// Pause and stop act on whatever the service is playing, even another screen's
				// list.
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While another playlist (or none) is playing, prev and next only move this list's
				// cursor and redraw the rows.
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				// Uses the same getter as the indicator icon, so a tap always flips what is
				// currently shown.
				if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}
				this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (this.getRepeatMode()) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 marks an item without a track position. Every row item is added with the row position
		// as its item id.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group ids come from onCreateContextMenu: 6 track info, 1 to 3 sound types, 4 share.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.pendingTrackItem = audioItem;
					// The item is stored first because preparing dialog 3 reads pendingTrackItem
					// to start the metadata fetch.
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Each sound type checks WRITE_SETTINGS first. Without it, the choice goes through
				// the system settings screen and resumes in onActivityResult; with it, the storage
				// permission step runs at once. The group number doubles as the request code.
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkStorageAndSetAudio(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkStorageAndSetAudio(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkStorageAndSetAudio(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String text = this.buildNowPlayingText(audioItem);
							// Falls back to the app's name when the built text is empty.
							String intentText = text.length() == 0
									? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", intentText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups return true even when their switch is off, so the click is used up
		// without any action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class has already set the layout and the toolbar, so views can be looked up
		// from here on.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio441268_activity_title);
		// The play, pause and other buttons live in music_controls, so the stub is inflated before
		// any of them is looked up.
		ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so the RecyclerView can skip relayouts
		// when items change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getAppId(this);
		}
		boolean trackInfoPending;
		// After recreation, the track info fields, status text and refresh flags come back from
		// the bundle. A parcelled pending item also counts as track info in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}
			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// -1 when the launch intent names no track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Automatic playback happens only on a fresh launch, not after recreation or when opened
		// from the notification.
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the playlist manager is still loading or expanding, no second request is started.
		// Its broadcast will deliver the list.
		if (!Audio441268_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio441268_track_types, R.array.Audio441268_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// Reuse a saved playlist up to a day old unless track info is being shown
				this.loadSavedPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio441268/playlist_1";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio441268_track_files,
						R.array.Audio441268_track_titles, R.array.Audio441268_track_descriptions,
						R.array.Audio441268_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.playMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				// A playlist that needs no expansion is built at once from the resource arrays and
				// shown without any broadcast.
				this.playlist = loaded.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// After recreation these flags come from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio441268_track_types, R.array.Audio441268_track_files);
			}
			if (Audio441268_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ads load here once and again from onDelayedAdLoad a second later.
		AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The colours first come from the toolbar theme. onToolbarSwatchReady applies them again
		// after onPostCreate, together with the toolbar colour.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The managed dialog ids: 2 is the track info sheet, and 3 is the indeterminate progress
		// dialog shown while metadata loads.
		switch (id) {
			case 2:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel clears the flag, so onPrepareDialog and
						// onSaveInstanceState no longer treat the sheet as open.
						Audio441268.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio441268.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the fetch. Its late callback
						// then finds no pending item.
						if (Audio441268.this.trackInfoTask != null) {
							Audio441268.this.trackInfoTask.cancel(true);
							Audio441268.this.trackInfoTask = null;
							Audio441268.this.pendingTrackItem = null;
							Audio441268.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is forced into the toolbar with its own icon; otherwise it is
		// removed.
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. An animation requested before the
		// menu existed starts here.
		if (this.needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls AndromoActivity's three-argument helper with tinting off, which ends in the
		// platform onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad container is loaded a second time, once the delay has passed.
		AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running fetch and drops the service reference before the base class removes
		// the delayed ad load.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.playerService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only shows a toast and never moves the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistAdapter returns the list
				// to it once the expanded playlist arrives.
				this.saveListState();
				this.expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat items need a playlist. Without one they stay unhandled and fall through
				// to the superclass.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Share prefers the service's now-playing text, then this list's current item,
				// then the app name. For example, a stream titled "Radio" gives the listening_to
				// text for "Radio", a space and the stream URI.
				String shareText = "";
				if (this.playerService != null && this.playerService.hasCurrentTrack()) {
					String title = this.playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, title);
					}
					AudioItem currentAudioItem = this.playerService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isStream()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentAudioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				String intentText = shareText.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : shareText;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", intentText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				// Shuffle items leave handled false, so they are also passed to the superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Stop is handled even without a service, so the menu click is always used up.
				if (this.playerService != null) {
					this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position for restoreListScroll on the next
		// refresh.
		this.saveListState();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each dialog 2 section is filled from its field. A section with empty text has its
		// heading, divider line and text all set to GONE.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead of a blank header.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, Audio441268.this.trackInfoScrollY);
								}
							});
						}
						// Returns early only after the description is set and the scroll position
						// has been scheduled.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingTrackItem: MetadataFetchTask for live streams,
			// AssetMetadataTask for assets and RemoteMetadataTask for everything else. With no
			// pending item, the error runnable is posted instead.
			AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream's metadata is fetched only when its URI differs from
					// lastBadHtml. Otherwise the dialog opens with empty metadata straight away.
					if (this.isDifferentFromLastHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio441268MetadataCallback(this, audioItem));
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					this.showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				this.pendingTrackItem = audioItem;
				// The tag tasks call back on the main thread, so the callback changes the dialogs
				// itself.
				InfoCallback callback = new Audio441268InfoLoadCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					this.trackInfoTask = task;
					// openFd fails for a missing asset or for one stored compressed in the
					// package, and the catch turns that into a plain info dialog.
					try {
						String path = audioItem.uri;
						String folder = this.playlist.folder;
						// Asset paths are relative to the playlist folder. For example, folder
						// "music" and URI "a.mp3" give "music/a.mp3"; an empty or null folder uses
						// the URI alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							// Show what is known about the item without extracted metadata
							this.handler.post(new Audio441268ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is read from its URI.
				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				this.trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// Posted rather than run directly, so the error handling happens after onPrepareDialog
			// has returned.
			if (this.handler != null) {
				this.handler.post(new Audio441268TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked radio items are worked out again every time the menu opens, so they follow
		// changes made with the indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem checkedItem = submenu.findItem(this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// OFF is the default, so any mode not listed checks the off item.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result means the request was interrupted. Pending state is cleared in
				// every case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex was stored by checkStorageAndSetAudio before the system
					// prompt appeared.
					this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Codes this class did not request go to the base class; the pending choice is
				// cleared anyway.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload. An expanded list is expanded again, and a saved list
		// is reused if under a day old (86400000 ms).
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio441268_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Put only when present; onCreate reads a missing key back as null.
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// bindRequested prevents a second bind while the first connection is still pending.
		if (!this.serviceBound && !this.bindRequested) {
			// BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver the
			// START action to onStartCommand.
			this.bindRequested = true;
			Intent intent = new Intent("id.pritafen.lagudangdutoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			// Both receivers use LocalBroadcastManager, so only broadcasts sent inside this app
			// reach them. They are registered once per start and removed in onStop.
			IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// Refreshes from the service reference kept from an earlier bind, if any.
		// onServiceConnected refreshes again once the new connection arrives.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio441268_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving happens on every stop, so the next start can reuse the list through
			// loadSavedPlaylist.
			this.savePlaylist();
		}
		if (this.serviceBound || this.bindRequested) {
			// A bind that is still pending is unbound too, which is why bindRequested also counts.
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so later updates look them up again.
		this.titleView = null;
		// The spinner stops and any deferred start is dropped.
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch colour, so the control bar keeps its background.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		// AndromoActivity always passes -1 as the text colour, so the colours come from the
		// toolbar theme.
		this.applyThemeColors(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * The three steps the track-info callbacks (Audio441268InfoLoadCallback,
	 * Audio441268ShowTrackInfoRunnable) take between removing the progress dialog and showing the
	 * info dialog; none of them touches a view.
	 */
	void clearTrackInfoTask() {
		this.trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		this.pendingTrackItem = null;
	}

	/**
	 * Clears the task and the item at once, then posts the dialog swap: progress dialog 3 is
	 * removed, and dialog 2 is filled and shown scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					Audio441268.this.removeDialog(3);
					Audio441268.this.fillTrackInfo(item, metadata);
					Audio441268.this.trackInfoScrollY = 0;
					Audio441268.this.showingTrackInfo = true;
					Audio441268.this.showDialog(2);
					Audio441268.this.isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions (no adapter position) are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu at all. Every item uses the row position as its item id
		// and the action as its group id.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row actually holds an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is offered only on devices with telephony, which is the same rule
			// startSetRingtoneService enforces.
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. The list itself comes from
	 * Audio441268_PlaylistManager.getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Decides whether the service's list is set again after syncServicePlaylist has run.
			boolean syncService = true;
			if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// The service's list is replaced only when the service is present and either has
				// no playlist or already plays this activity's playlist. Loading never hijacks a
				// different playlist that is playing.
				if (Audio441268.this.playerService == null
						|| Audio441268.this.playerService.getPlaylist() != null && !Audio441268.this.playerService.getPlaylist().isSameAs(Audio441268.this.playlist)) {
					syncService = false;
				}
				// The modes are read before the swap so the user's saved repeat and shuffle
				// settings override whatever the loaded file carried.
				Playlist.RepeatMode currentRepeatMode = Audio441268.this.getRepeatMode();
				Playlist.PlayMode currentShuffleMode = Audio441268.this.getShuffleMode();
				Playlist receivedPlaylist = Audio441268_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					Audio441268.this.playlist = receivedPlaylist;
					Audio441268.this.playlist.repeatMode = currentRepeatMode;
					Audio441268.this.playlist.playMode = currentShuffleMode;
					Audio441268.this.syncServicePlaylist(Audio441268.this.playlist);
					Audio441268.this.refreshPlaylistAdapter();
					Audio441268.this.updateModeIndicators();
					// The loaded list is written back at once, which also stores the repeat and
					// shuffle modes just applied.
					Audio441268.this.savePlaylist();
					if (syncService) {
						Audio441268.this.playerService.setPlaylist(Audio441268.this.playlist);
						Audio441268.this.playerService.playerType = 0;
					}
					// Unlike expansion, loading also refreshes the controls and starts blinking
					// again for a paused track.
					Audio441268.this.updatePlaybackUi();
					if (Audio441268.this.playerService != null && Audio441268.this.isPlaylistPlaying()
							&& Audio441268.this.playerService.getState() == AudioService.PlayerState.Paused) {
						Audio441268.this.startBlinking();
					}
				}
				return;
			}
			if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No saved list was usable, so it is rebuilt from the bundled resource arrays.
				Audio441268.this.expandPlaylist();
				return;
			}
			if ("id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				if (Audio441268.this.playerService == null
						|| Audio441268.this.playerService.getPlaylist() != null && !Audio441268.this.playerService.getPlaylist().isSameAs(Audio441268.this.playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode currentRepeatMode = Audio441268.this.getRepeatMode();
				Playlist.PlayMode currentShuffleMode = Audio441268.this.getShuffleMode();
				Playlist receivedPlaylist = Audio441268_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					Audio441268.this.playlist = receivedPlaylist;
					Audio441268.this.playlist.repeatMode = currentRepeatMode;
					Audio441268.this.playlist.playMode = currentShuffleMode;
					Audio441268.this.syncServicePlaylist(Audio441268.this.playlist);
					Audio441268.this.refreshPlaylistAdapter();
					Audio441268.this.updateModeIndicators();
					if (syncService) {
						Audio441268.this.playerService.setPlaylist(Audio441268.this.playlist);
						Audio441268.this.playerService.playerType = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				Audio441268.this.stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no action; only ERROR is handled. An unknown status string
			// makes valueOf throw IllegalArgumentException.
			if (!"id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "id.pritafen.lagudangdutoffline.Audio441268.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusStr = intent.getStringExtra("id.pritafen.lagudangdutoffline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						Audio441268.this.stopRefreshAnimation();
					}
				}
			}
		}
	}

	/**
	 * Turns service broadcasts into control updates, while isPlaylistPlaying holds.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist. Another screen's playback therefore never changes these controls.
			if (!Audio441268.this.isPlaylistPlaying()) {
				return;
			}
			if ("id.pritafen.lagudangdutoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.STATE");
				intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw, so senders must always include it.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (Audio441268.this.playerService != null) {
							Audio441268.this.setTitleText(Audio441268.this.playerService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause shows while the
						// track loads.
						Audio441268.this.updatePlayPauseButtons(true);
						Audio441268.this.stopBlinking();
						if (Audio441268.this.seekBar != null) {
							Audio441268.this.seekBar.setProgress(0);
						}
						Audio441268.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						Audio441268.this.resetProgress();
						Audio441268.this.updatePlayPauseButtons(false);
						Audio441268.this.stopBlinking();
						// A stop clears a real track title but leaves the "no track" text in
						// place.
						if (Audio441268.this.statusText != null
								&& !Audio441268.this.statusText.equals(Audio441268.this.getString(R.string.no_track))) {
							Audio441268.this.setTitleText("");
						}
						break;
					case Playing:
						// Playing goes through updatePlaybackUi, which restarts the progress loop.
						Audio441268.this.updatePlaybackUi();
						Audio441268.this.updatePlayPauseButtons(true);
						Audio441268.this.stopBlinking();
						break;
					case Paused:
						Audio441268.this.updatePlayPauseButtons(false);
						Audio441268.this.startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, so the list shows the new state.
				RecyclerView.Adapter adapter = Audio441268.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("id.pritafen.lagudangdutoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (Audio441268.this.seekBar != null) {
					// A missing position reads as 0.
					int seekPosition = intent.getIntExtra("id.pritafen.lagudangdutoffline.extra.SEEK_POSITION", 0);
					Audio441268.this.seekBar.setProgress(seekPosition);
					Audio441268.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("id.pritafen.lagudangdutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows "no track". While the player is stopped with a
				// track title on screen, the title is cleared instead, matching the Stopped
				// handling above.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio441268.this.playerService != null && Audio441268.this.playerService.getState() == AudioService.PlayerState.Stopped
							&& Audio441268.this.statusText != null
							&& !Audio441268.this.statusText.equals(Audio441268.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio441268.this.getString(R.string.no_track);
				}
				Audio441268.this.setTitleText(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no action here. Only ERROR replaces the title with its message,
			// and a missing message leaves the title as it is.
			if (!"id.pritafen.lagudangdutoffline.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "id.pritafen.lagudangdutoffline.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("id.pritafen.lagudangdutoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio441268.this.setTitleText(errorMessage);
				}
			}
		}
	}
}
