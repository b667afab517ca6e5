/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist at once
 * from resource arrays or asks Podcast25966_PlaylistManager to load or expand it; the manager
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist, a service sync,
 * a list refresh and a save. onStart binds both services and registers four receivers, and onStop
 * undoes each of those, so the two must stay paired. Context menu entries carry the row index as
 * item id and an action code as group id, which onContextItemSelected dispatches on. Ringtone,
 * notification and alarm requests pass through a write-settings check and a storage permission
 * check, and keep their code and row in pendingRequestCode and pendingTrackIndex between the
 * asynchronous callbacks.
 */
package com.mivorio.dev245803.app668938;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app668938.Playlist.FillMode;
import com.mivorio.dev245803.app668938.Playlist.NavigationMode;
import com.mivorio.dev245803.app668938.Playlist.PlaybackOrder;
import com.mivorio.dev245803.app668938.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Podcast25966 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Save state
	private boolean retainedInstance;
	/**
	 * Contents of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog copies them into the inflated
	 * view each time the dialog is shown.
	 */
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoTitle;
	/**
	 * Vertical scroll offset of the info dialog's description. It is read from the live view only
	 * when saving state, and onPrepareDialog applies it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * True when the playlist comes through the manager service rather than being built directly;
	 * it decides whether onRestart reloads, whether onStop saves, and whether the refresh item is
	 * wanted.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setStatusText; saved and restored so the track title view shows it again
	 * after recreation.
	 */
	private String statusText;

	/**
	 * Set when showLoading runs before the refresh menu item exists. onCreateOptionsMenu checks it
	 * after finding the item and shows the spinner then; hideLoading and a successful showLoading
	 * clear it.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	// Playlist data
	private Playlist playlist;
	// Audio handling
	private AudioService audioService;
	/**
	 * Set only in cacheConnection.onServiceConnected. Most cache actions use it directly when it
	 * is non-null and otherwise send an intent to AudioCacheService instead.
	 */
	private AudioCacheService audioCache;
	/**
	 * cacheBound and cacheBinding together stop a second bind: onStart binds only when both are
	 * false, and onStop unbinds when either is true, then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIds.getIndex, and the share paths
	 * pass it to ActivityIds.getName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Metadata fetch currently running for dialog 3. The progress dialog's cancel handler and
	 * onDestroy cancel it; showTrackInfo clears it when a result arrives.
	 */
	Cancelable trackInfoTask;
	/**
	 * Track whose info is being fetched. Context action 6 sets it before showDialog(3),
	 * onPrepareDialog reads it to start the fetch, and it is saved under "GettingTrackInfo" so a
	 * recreated activity resumes the request.
	 */
	AudioItem pendingTrack;
	// Async task to update the cache status from the audio service
	private CacheSyncTask loadTask;
	/**
	 * Kept from onToolbarSwatchReady; a -1 swatch leaves the previous value in place.
	 */
	private int toolbarColor;
	private int statusMask = -536870913;
	private int titleMask = -536870913;
	// Start playback once the playlist and the service are ready
	private boolean pendingPlayback;
	/**
	 * True while dialog 2 should show filled track info; the dialog's OK and cancel handlers clear
	 * it, and the saved value lets onPrepareDialog refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	// Broadcast receivers
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it only when null, and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Preferences
	private PlayMode streamMode = PlayMode.STREAM;
	// Special UI elements
	private SeekBar seekBar;
	/**
	 * Looked up lazily on first use by the progress updater and the position broadcast.
	 */
	private TextView currentTimeView;
	/**
	 * Cached lookup of the track title view; onStop and playTrackAt null it so the next
	 * setStatusText looks it up again.
	 */
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * A single Toast is reused so repeated shuffle or repeat taps replace the shown text instead
	 * of queuing new toasts.
	 */
	private Toast toast = null;
	// Feature flags
	private boolean ringtoneAllowed = false;
	/**
	 * Each feature flag gates one context-menu action; while a flag is false, its menu entry is
	 * not added or its handler does nothing.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareAction = false;

	/** Are we bound to the audio service? */
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when onServiceConnected
	 * runs; startAudioService binds only when both are false.
	 */
	private boolean serviceBinding = false;
	/**
	 * Static, so the value is shared by every instance; it gates the two download entries in the
	 * context menu.
	 */
	private static boolean downloadEnabled = false;

	/** Controls the blinking of the time display. */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, and used to post track info results and
	 * error runnables back onto it.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation
	private int rotation = -1;

	// Code and track index for pending permission request
	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means no permission request is pending; every path that finishes or
	 * abandons a request resets the two together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Static helper shared by all instances; isParentReachable asks it about the "material" theme
	 * for this activity.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Create a status message to display while listening.
	 *
	 * @return The status messages.
	 */
	private String describeTrack(AudioItem track) {
		// Use it to create a custom status message
		String nowPlaying = "";
		// A null track skips all of this and yields the listening_to text formatted with an empty
		// string.
		if (track != null) {
			String title = track.title;
			String album = track.album;
			String artist = track.artist;
			String date = track.date;
			// With a title, the result is the title, then a bracketed list of whichever of album,
			// artist and formatted date are non-empty, then the uri; for example title "Ep 1" and
			// album "A" only gives "Ep 1 (A) " followed by the uri.
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and shown with date only, in
							// abbreviated form, through DateUtils.
							nowPlaying += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasDate) {
							nowPlaying += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						nowPlaying += DateUtils.formatDateTime(this,
								DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}

				// The title is non-empty on this path, so a space is always placed between the
				// text and the uri.
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += track.uri;
			} else {
				// Without a title only the uri is used, and only when it is non-empty.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		// Every path ends here, so the result is always the listening_to text with the built
		// description inserted.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		// The code and row are stored before anything else because the rationale dialog and
		// onRequestPermissionsResult run later and read these fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Check write external storage permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		String msg;
		// Branch taken when storage permission is missing; when it is already granted the
		// requested sound is set straight away below.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							// Any answer other than positive drops the pending request so the menu
							// can be used again.
							case DialogInterface.BUTTON_POSITIVE:
								// Runs after the dialog, so it uses the stored pendingRequestCode;
								// the same value comes back in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Podcast25966.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Perform the requested operation
			switch (requestCode) {
				// Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the
				// context-menu group ids and the cases in onRequestPermissionsResult.
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reset  the state so user can use context menu again
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
			// 50 is the request code that requestWriteSettingsPermission passes to
			// startActivityForResult.
			case 50:
				// Came back from the write settings screen
				if (canWriteSettings()) {
					// Restart a pending request if set
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						// With write-settings now allowed, the stored code and row go on to the
						// storage permission step.
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Cancel the pending request
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View target) {
		if (target != null) {
			switch (target.getId()) {
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or at 0 when there is no playlist; nothing happens while the service is
				// unbound.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						// playerType 2 is written, with a matching PLAYER_TYPE extra, each time
						// this activity hands its playlist to the service.
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
						startService(intent);
					}
				}
				break;
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case R.id.prev: {
					// When the service is playing this playlist the step goes to the service;
					// otherwise only the local cursor moves and the list is redrawn.
					if (isPlayingPlaylist()) {
						// Send an intent to the audio service
						Intent intent = new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Podcast25966.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						// Send an intent to the audio service
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							// MANUAL is passed so the playlist knows the step came from the user.
							playlist.advance(NavigationMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Podcast25966.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// Toggles the order: sequential becomes shuffle, and any other order becomes
					// sequential; the message goes to the shared toast.
					if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
						PlaybackOrder order = PlaybackOrder.SHUFFLE;
						String message = getString(R.string.audio_shuffle_is_on);
						setPlaybackOrder(order, message);
					} else {
						PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
						String message = getString(R.string.audio_shuffle_is_off);
						setPlaybackOrder(order, message);
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
					// the cycle starts from OFF, so the first tap picks ONE_TRACK.
					RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
					switch (mode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean consumed = true;

		// Retrieve the position information from the item
		final int position = item.getItemId();
		if (position != -1) {
			// Perform the clicked on item
			switch (item.getGroupId()) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings access
				// is checked first because canWriteSettings needs Settings.System.canWrite from
				// Android M on; below M it is always true.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// Share builds plain text from describeTrack and hands it to ACTION_SEND;
						// a missing playlist or row shows a toast and sends nothing.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String nowPlaying = describeTrack(track);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ActivityIds.getName(Podcast25966.this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(Podcast25966.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast25966.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						// Get the clicked on track
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							track.type.isLiveStream();
							// onPrepareDialog for dialog 3 reads pendingTrack to start the
							// metadata fetch.
							pendingTrack = track;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						// Get the clicked on track
						AudioItem track = playlist.getItem(position);
						// Download and play applies only to remote, non-live tracks. The bound
						// cache downloads directly; when unbound, an intent with AUTOPLAY true
						// starts the cache service, and AudioCacheServiceReceiver plays the row
						// once a DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
						if (track != null &&
								track.isRemote() && !track.type.isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(track.uri, false, true);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						// Get the clicked on track
						AudioItem track = playlist.getItem(position);
						// Same as group 11, but with autoplay off, so the finished download does
						// not start playback.
						if (track != null &&
								track.isRemote() && !track.type.isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(track.uri, false, false);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache; while it is unbound this choice
					// does nothing.
					if (playlist != null && audioCache != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCache.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
					// Groups 14 (stream) and 15 (play) both start the row through playTrackAt.
					playTrackAt(position);
					break;
				case 15:
					playTrackAt(position);
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track.
						boolean active = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(position);
						if (active) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean active = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(position);
						if (active) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null,
									Podcast25966.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean dataChanged = false;
						// Rewind on the active row seeks the service to 0 and clears the cached
						// position; on any other row only the cached position is cleared, which
						// needs the bound cache.
						boolean active = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(position);
						if (active) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.setPosition(playlist.getUri(position), 0);
							}
							dataChanged = true;
						} else {
							if (audioCache != null) {
								audioCache.setPosition(playlist.getUri(position), 0);
								dataChanged = true;
							}
						}
						// The rows show cache positions, so the list is redrawn after either
						// branch changed one.
						if (dataChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCache != null) {
								// The bound cache deletes directly; otherwise a DELETE intent goes
								// to the cache service, and the DELETED broadcast later shows a
								// toast when the uri is in this playlist.
								audioCache.deleteCachedFile(track.uri);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown group ids go to the superclass, and so do items whose id is -1.
					consumed = super.onContextItemSelected(item);
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Podcast25966_activity_title);

		// Get the list element
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ActivityIds.getIndex(this);
		}

		// The local flag starts from the restored dialog flag and is also set when a fetch was
		// pending; it later chooses a max age of 0 instead of one day for loadPlaylist.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastHtml = bundle.getString("LastBad7Html");
			pendingTrack = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// Restore status text
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Reset action item state
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		pendingPlayback = false;

		// Only when the manager is idle does this instance decide how to get the playlist; while
		// it is busy the manager's later broadcast supplies it.
		if (!Podcast25966_PlaylistManager.isLoadingOrExpanding(Podcast25966.this)) {
			playlistExpandable = Playlist.isExpandable(
					Podcast25966.this, R.array.Podcast25966_track_types,
					R.array.Podcast25966_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// DAY_IN_MILLIS is 86,400,000 and is sent as MAX_AGE_MILLISECS; 0 is sent while
				// track info is being restored.
				loadPlaylist(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Create the playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						Podcast25966.this);
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays and shown at once, so no loading spinner is needed.
				playlistExpander.path = "Podcast25966/podcast_playlist_668938_245803_25966";
				playlistExpander = playlistExpander.fromResources(
						Podcast25966.this, R.array.Podcast25966_track_files,
						R.array.Podcast25966_track_titles,
						R.array.Podcast25966_track_descriptions,
						R.array.Podcast25966_track_types);
				// Set input properties
				playlistExpander.fillMode = FillMode.MANUAL;
				playlistExpander.playbackOrder = getPlaybackOrder();
				playlistExpander.repeatMode = RepeatMode.OFF;
				// Set extra properties
				playlistExpander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25966_Episode";
				// Expand the playlist
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// The manager is already working; on a first creation the expandable check is redone
			// so the refresh item appears when needed.
			if (bundle == null) {
				// First time
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Podcast25966_track_types,
						R.array.Podcast25966_track_files);
				refreshNeeded = playlistExpandable;
			}
			// While the manager is expanding, the spinner is shown, or deferred through
			// progressPending until the menu exists.
			if (Podcast25966_PlaylistManager.isExpanding(Podcast25966.this)) {
				showLoading();
			}
		}

		// Controlling the standard volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAd);

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Rotation stays -1 when no default display is returned.
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
			// fill it each time it is shown; both closing paths clear showingTrackInfo.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dlg = builder.create();
				break;
			}
			// Dialog 3 is the indeterminate progress shown while metadata loads; onPrepareDialog
			// for id 3 starts the actual fetch.
			case 3: {
				ProgressDialog pdlg = new ProgressDialog(Podcast25966.this);
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel acts only while a fetch is running: it stops the task, forgets
						// the track and removes the dialog so the next showDialog(3) builds it
						// again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dlg = pdlg;
				break;
			}
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With shareAction the share item is forced into the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (shareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			// The refresh item is cached for showLoading and hideLoading, and a spinner requested
			// before the menu existed is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showLoading();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running metadata fetch so its result does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		/* Handle item selection */
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlaying = "";
				// While the service is active the text is its now-playing text, skipping empty
				// text and the no_track placeholder, followed by the current item's uri; otherwise
				// the local current track is described; otherwise a fallback names the activity
				// from accentColor.
				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					if (text != null &&
							text.length() > 0 &&
							!text.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to,
								text);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					nowPlaying = describeTrack(track);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ActivityIds.getName(Podcast25966.this, accentColor));
				}

				final Intent intent = new Intent(
						android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// Save the list position
				savePosition();
				// Reload the playlist
				reloadPlaylist();
				consumed = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					// The playlist must be the one being managed by the
					// service to continue
					boolean active = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (active && trackIndex != -1) {
						Intent intent = new Intent(Podcast25966.this,
								Podcast25966_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast25966_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(Podcast25966.this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast25966.this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				PlaybackOrder order = PlaybackOrder.SHUFFLE;
				setPlaybackOrder(order, null);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
				setPlaybackOrder(order, null);
				consumed = true;
				break;
			}
			case R.id.repeat_mode_off:
				// The repeat items are consumed only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(Podcast25966.this, PodcastPreferences.class));
				consumed = true;
				break;
			default:
				break;
		}

		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position and player state every time the activity leaves the foreground.
		savePosition();

		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section below follows one rule: heading, divider line and text are shown when
			// the stored value is non-empty and hidden otherwise, so empty fields leave no blank
			// rows. A missing title shows the track_has_no_title text instead of hiding.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the new description text has
							// been laid out.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts fetching track info while the progress dialog opens. Every path ends in
			// showTrackInfo or a helper that removes dialog 3, so the dialog does not stay open.
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Check for streams
				boolean isStream = track.type.isLiveStream();
				if (isStream) {
					// Live streams are fetched only when the uri differs from lastHtml; otherwise
					// the dialog opens with StreamInfo.empty(), which showTrackInfo treats as
					// having no stream details.
					if (hasHtmlChanged(track.uri)) {
						pendingTrack = track;
						Loader loader = new Loader(new Podcast25966StreamLoadListener(this, track));
						trackInfoTask = loader;
						loader.execute(track.uri);
					} else {
						showTrackInfo(track, StreamInfo.empty());
					}
				} else // is a file
				{
					pendingTrack = track;
					// File or asset?
					final Podcast25966InfoCallback fileInfoListener = new Podcast25966InfoCallback(this, track);

					// Assets are opened through the asset manager, with the playlist folder
					// prepended when set; for example folder "audio" and uri "ep1.mp3" open
					// "audio/ep1.mp3".
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
						trackInfoTask = assetTask;
						try {
							String asset = track.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								asset = audioFolder + "/" + asset;
							}
							AssetFileDescriptor afd = getAssets().openFd(asset);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Podcast25966InfoRunnable(this, track));
							}
						}
					} else {
						// Any track that is not an asset is read over HTTP from its uri.
						HttpInfoTask httpTask = new HttpInfoTask(fileInfoListener);
						trackInfoTask = httpTask;
						httpTask.execute(track.uri);
					}
				}
			} else {
				// No pending track, for example after a cancel, posts the error runnable instead.
				if (handler != null) {
					handler.post(new Podcast25966ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean handled = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Set visibility of the current track menu item
			if (playlist != null && audioService != null) {
				// The playlist must be the one being managed by the
				// service to continue
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (active && trackIndex != -1) {
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
			} else {
				item.setVisible(false);
			}
		}

		boolean supHandled = super.onPrepareOptionsMenu(menu);

		// handled never becomes true here, so the superclass result is returned.
		return handled ? handled : supHandled;
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists react to a restart: an EXPANDED status triggers a fresh
		// expansion, and a SAVED status reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast25966_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Restore the volatile state of the activity.
	 *
	 * @param bundle The bundle to use for restoration.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is kept across a configuration change; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the volatile state of the activity.
	 *
	 * @param outState The bundle to use to save the state.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys match the ones onCreate reads, so renaming one side breaks restoration.
		if (pendingTrack != null) {
			// Save the track being used to get metadata
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// Save last shoutcast hash
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is read again on each start, so preference changes take effect
		// when returning to this screen.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// Bind to the audio cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent cacheIntent = new Intent(
					"com.mivorio.dev245803.app668938.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Cache broadcasts drive row updates, autoplay after a download, error toasts, delete
		// notices and cache syncs.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Register to receive playback info
		if (audioServiceReceiver == null) {
			// Service broadcasts update row states, the seek bar, the time and the status text.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register to receive event broadcasts from the playlist manager
		if (playlistReceiver == null) {
			// Manager broadcasts tell when a load, expansion or save has finished or failed.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A managed playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast25966_PlaylistManager.isSavingOrExpanding(this)) {
			Podcast25966.this.savePlaylist();
		}

		// The running cache sync is cancelled so it does not touch views after the activity stops.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter is detached from the cache before unbinding, so rows stop reading from a
		// service that is going away.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideLoading();
	}

	// Remember the toolbar color
	@Override
	protected void onToolbarSwatchReady(final int rgb, final int headerTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download plays at once only when the AUTOPLAY extra
				// is set and the uri is a row of this playlist; the service gets this playlist and
				// starts at that row.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// If the autoplay flag is set, play now
					int found = playlist != null ?
							playlist.indexOfUri(uri) : -1;
					if (found != -1 && intent.getBooleanExtra(
							"com.mivorio.dev245803.app668938.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}

						// Start playing
						Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null,
								Podcast25966.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", found);
						playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
						startService(playIntent);

						// Makes sure the activity binds to the service it just started, if it is
						// not bound already.
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast25966.this, message,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int found = playlist != null ?
							playlist.indexOfUri(uri) : -1;
					if (found != -1) {
						// An item of this playlist has been deleted
						Toast.makeText(Podcast25966.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
				// Only the LOADED broadcast for this activity's cache file restarts the sync task
				// and redraws the rows.
				if (filename != null &&
						filename.equals("Podcast25966_cache.dat")) {
					// Trigger a sync to ensure all items are still valid
					if (Podcast25966.this.loadTask != null) {
						Podcast25966.this.loadTask.cancel(true);
					}
					Podcast25966.this.loadTask = new CacheSyncTask();
					if (Podcast25966.this.loadTask != null) {
						Podcast25966.this.loadTask.execute();
					}

					// Check UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
					int playerType =
							intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {

					// The seek bar's maximum comes from the service's duration and its progress
					// from the SEEK_POSITION extra; the same value is shown as time through
					// TimeFormatter.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						int current = intent.getIntExtra(
								"com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(current);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(current));
						}
					}
				} else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
					if (message != null) {
						// Service errors replace the status text under the track title.
						Podcast25966.this.setStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app668938.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer is worked out before the field is replaced: it is true when the
				// service has no playlist or holds the one being replaced.
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// The new playlist starts with repeat off and keeps the playback order of the
				// previous playlist.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist list = Podcast25966_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// The service is synced before the list is redrawn so the rows show the
					// service's current track and state.
					syncServicePlaylist(playlist);

					// Reflect the updated playlist contents
					refreshList();

					// Save to ensure current version is always saved
					savePlaylist();

					if (updatePlayer) {
						// Update the playlist in the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The options menu is rebuilt so goto_current_track visibility follows the new
					// playlist.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Now try and expand the list
				reloadPlaylist();
			} else if ("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist list = Podcast25966_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					syncServicePlaylist(playlist);

					// Reflect the updated playlist contents
					refreshList();

					if (updatePlayer) {
						// Update the playlist in the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner is hidden whether or not the manager had a current playlist.
				hideLoading();
			} else if ("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing for now
			} else if ("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// only ERROR_EXPANDING has an effect, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the progress
							hideLoading();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile the cache records with the files on disk and with the
	 * service's playback state, returning whether any record changed so that onPostExecute redraws
	 * the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
		@Override
		protected Boolean doInBackground(final Void... voids) {
			// The service field is copied once so the loop works with one value even if the field
			// changes meanwhile.
			final AudioService audioService = Podcast25966.this.audioService;
			boolean updated = false;
			if (playlist != null && audioCache != null) {
				// When allowStreamSave is false, or a file is missing, records marked downloaded
				// are cleared; when allowStreamRestore is true, queued downloads are resumed.
				boolean allowStreamSave = CachePreferences.canReadStorage();

				boolean allowStreamRestore = CachePreferences.canWriteStorage();

				if (audioService != null) {
					boolean isPlayingMasterList = playlist.isSameAs(audioService.getPlaylist());
					// When the service is playing another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem current = isPlayingMasterList ?
							audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// The loop checks isCancelled on every row so a newer sync can stop it early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (audioCache.contains(audioUri)) {
								CacheItem cacheItem = audioCache.getItem(audioUri);

								// If the item is to be saved, check that the track
								// is still around
								if (cacheItem.downloaded) // If not, remove it
								{
									if (!allowStreamSave ||
											!isCachedFileAvailable(audioUri)) {
										// Mark the item as no longer downloaded
										audioCache.setDownloaded(audioUri, false);
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (allowStreamRestore &&
										state == CacheItem.CacheState.QUEUED) {
									// Resume the queued download
									if (item.isRemote()
											&& !item.type.isLiveStream()) {
										audioCache.download(item.uri, false, false);
									}
								} else {
									// Update the state to ensure
									// consistency
									if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
										// A row left in PLAYING or STREAMING is reset to STOPPED
										// unless it is the service's current track of this
										// playlist.
										if (!isPlayingMasterList || !isCurrent) {
											audioCache.setStatus(
													audioUri,
													CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the record as it is.
							if (isPlayingMasterList && isCurrent) {
								// Update with status from the audio
								// service
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// Streaming
										audioCache
												.setStatus(audioUri,
														CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										// Playing
										audioCache
												.setStatus(audioUri,
														CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (audioService.isPaused()) {
									audioCache.setStatus(audioUri,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the downloaded files are checked, and no
					// playback states are changed.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (audioCache.contains(audioUri)
									&& audioCache.getItem(audioUri).downloaded
									&& (!allowStreamSave || !isCachedFileAvailable(audioUri))) {
								// Mark the item as no longer downloaded
								audioCache.setDownloaded(audioUri, false);
								updated = true;
							}
						}
					}
				}
			}
			return updated
					? (Boolean) true : (Boolean) false;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean changed) {
			// The list is redrawn only for an uncancelled sync that changed something.
			if (!isCancelled() &&
					changed.booleanValue() &&
					recyclerView != null) {
				// Ask the related items to update
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Connection to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// The binder holds the service in serviceRef, and get() fetches it from there.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			serviceBound = true;

			// Set the playlist in the service to match this one
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// An empty service takes this playlist; a service already holding the same list is
				// kept, and the activity adopts the service's instance so rows follow the object
				// the service changes; a different non-empty playlist is left alone.
				if (current == null || current.size() == 0) {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.playerType = 2;
						audioService.setActive(true);

						// Update the adapter with the active playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}

				// Load the cache data
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = new CacheSyncTask();
				if (loadTask != null) {
					loadTask.execute();
				}

				// Playback requested before the service was ready starts now at the first row.
				if (pendingPlayback) {
					playTrackAt(0);
					pendingPlayback = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			// The cache service loads this activity's own cache file, the one
			// AudioCacheServiceReceiver checks for in LOADED broadcasts.
			audioCache.loadCache("Podcast25966_cache.dat");

			// When the service is playing this playlist it is marked active again after the cache
			// comes up.
			if (audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				// Update to reflect cached state
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCache);
			}

			// Load the cache data
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new CacheSyncTask();
			if (loadTask != null) {
				loadTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			nowPlayingInfo = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	// Task to blink the time display
	private PeriodicTask blinker = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible, so repeated runs make it
			// blink.
			if (currentTimeView != null) {
				// Toggle the visibility of the time display.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private CacheSource nowPlayingInfo;

	/**
	 * Set our progress bar to the audio service's progress and continue updating the progress at an appropriate interval until
	 * the service stops playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Setup seek bar for progress updates
			if (audioService != null) {
				// Setup the seek bar
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the time shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
							currentTimeView =
									(TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatMillis(pos));
						}
					} else {
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
							currentTimeView =
									(TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// The runnable posts itself again every 1000 ms while the service plays and
					// stops posting once playback ends.
					if (audioService.isPlaying()) {
						// In milliseconds
						long delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	private void loadPlaylist(final long ageMillisecs) {
		// Start loading it
		Intent intent = new Intent("com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.LOAD",
				null, Podcast25966.this, Podcast25966_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25966_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);

		startService(intent);
	}

	/**
	 * Volatile because it is read from loader callbacks as well as the UI thread; saved and
	 * restored under "LastBad7Html", and compared with a stream uri in hasHtmlChanged.
	 */
	volatile String lastHtml;

	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		// The task and track are cleared at once, since this may run off the UI thread; all dialog
		// work is posted to the handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Show the track info dialog
					String nl = System.getProperty("line.separator");
					// For stream info the title gains the current song after two line breaks, and
					// the stream section lists status, listeners, peak, maximum and bitrate, one
					// per line.
					if (info != null && info != StreamInfo.empty()) {
						boolean hasDescription =
								info.getCurrentSong().length() > 0;
						if (hasDescription) {
							trackInfoTitle = track.title + nl + nl +
									info.getCurrentSong();
						} else {
							trackInfoTitle = track.title;
						}

						// Any non-zero streamStatus is shown as online.
						String status = info.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + nl;
						trackInfoShoutcast += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + nl;
						trackInfoShoutcast += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners) + nl;
						trackInfoShoutcast += getString(
								R.string.metadata_max_listeners,
								info.maxListeners) + nl;
						trackInfoShoutcast += getString(
								R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank from this path, so onPrepareDialog
					// hides those sections; the description comes from the track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasHtmlChanged(track.uri);
				}
			});
		}
	}

	private boolean hasHtmlChanged(final String newHtml) {
		// True for any non-null string that differs from lastHtml, including when lastHtml is
		// still null.
		return newHtml != null && !newHtml.equals(lastHtml);
	}

	private boolean isCachedFileAvailable(final String uri) {
		// The file is checked at the path the cache service reports for the uri; an empty or null
		// uri counts as unavailable.
		return audioCache != null && uri != null && uri.length() > 0
				&& new File(audioCache.getFilePath(uri)).exists();
	}

	private void syncServicePlaylist(final Playlist list) {
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureLoaded();
				// When the service's list differs from this playlist but is the same list, the
				// current track is carried over; an unrelated service playlist makes the method
				// return without touching the service.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(list)) {
						return;
					}
					// The service's saved index is kept when it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by uri. For example, a saved index of 4 whose item moved to
					// row 6 resolves to 6.
					int savedTrack = current.getCurrentIndex();
					// Try the saved track first
					if (savedTrack == -1 ||
							!AudioItem.areSame(current.getItem(savedTrack),
									audioService.getCurrentItem())) {
						// Try based on current audio item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							savedTrack = list.indexOf(currentItem);
							if (savedTrack == -1) {
								savedTrack = list.indexOfUri(currentItem.uri);
							}
						} else {
							savedTrack = -1;
						}
					}
					// An index that is not valid, such as -1, leaves the list's current index
					// unchanged.
					if (list.isValidIndex(savedTrack)) {
						list.setCurrentIndex(savedTrack);
					}
				}
				// Copies the service's state even when the lists were already equal, so context
				// menu choices based on playbackState match the service.
				list.playbackState = audioService.getState();
			}
			// The service always ends up holding the given list, even when it had none before.
			audioService.setPlaylist(list);
			audioService.playerType = 2;
		}
	}

	private void startAudioService() {
		// Binding with BIND_AUTO_CREATE creates the service if needed; the flags stop a second
		// bind while one is in progress.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null,
					Podcast25966.this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// The code and row are kept so onActivityResult can resume the request after the settings
		// screen returns.
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		// Show dialog about permission
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's package; the result arrives
						// with request code 50.
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app668938"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener messageClickedListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons, and callers tell them apart by whichButton; back or
		// outside touch goes to the cancel listener.
		builder = builder
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, messageClickedListener)
				.setNegativeButton(android.R.string.cancel, messageClickedListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void savePosition() {
		// Save current position
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Save player state
					if (playlist != null) {
						// The player state name and current track are saved next to the list
						// position.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound, a playlist exists and the service holds this same
		// list.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean allowed = true;
		// Settings.System.canWrite exists from Android M; earlier versions are treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	@Override
	public void onItemClick(int position) {
		// Open the episode details
		if (position >= 0) {
			// The playlist goes through the manager's static current playlist for the episode
			// screen, and AdManager launches the intent through an AdLauncher.
			final Intent intent = new Intent(this, Podcast25966_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast25966_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.launch(this, new AdLauncher(this, intent));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int viewID) {
		AudioItem selected = null;
		// Entries are added only for a valid row; viewID is used as the item id so
		// onContextItemSelected gets the row back.
		if (playlist != null && playlist.isValidIndex(viewID)) {
			selected = playlist.getItem(viewID);
			if (selected != null) {
				menu.setHeaderTitle(selected.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCache != null) {
				// First branch: remote tracks that are not local files and not yet downloaded get
				// download, cancel, stream and transport entries.
				if (selected != null &&
						selected.isRemote() &&
						!selected.isLocalFile() &&
						!audioCache.isDownloaded(selected.uri)) {
					if (downloadEnabled) {
						String audioUri = selected.uri;
						boolean allowDownload = false;
						if (audioCache != null) {
							CacheItem.CacheState state = audioCache.getStatus(audioUri);
							// Download is offered unless the record is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while the
							// track is streaming.
							allowDownload = state != CacheItem.CacheState.QUEUED
									&& state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED
									&& state != CacheItem.CacheState.PLAYING;
						}
						if (allowDownload) {
							boolean alreadyPlaying =
									audioCache.getStatus(selected.uri) == CacheItem.CacheState.STREAMING;
							if (!alreadyPlaying) {
								menu.add(11,
										viewID,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									viewID,
									0,
									R.string.audio_context_menu_download);
						}
					}

					String uri = selected.uri;
					boolean isDownloading = audioCache != null &&
							audioCache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, viewID, 0,
								R.string.audio_context_menu_cancel_download);
					}

					String audioUri = selected.uri;
					// Stream is offered unless the record is streaming, downloading, downloaded or
					// playing.
					boolean canStream = false;
					if (audioCache != null) {
						CacheItem.CacheState state = audioCache.getStatus(audioUri);
						canStream = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, viewID, 0,
								R.string.audio_context_menu_stream);
					}

					boolean playingThisPlaylist =
							audioService != null &&
									playlist.isSameAs(audioService.getPlaylist());
					// Transport entries act on the active row, the current track of the playlist
					// the service holds.
					boolean active = playingThisPlaylist &&
							playlist.isCurrent(viewID);
					if (active && audioService.isPlaying()) {
						menu.add(16, viewID, 0,
								R.string.audio_context_menu_pause);
					}
					if (active && (audioService.isPlaying() ||
							audioService.isPaused())) {
						menu.add(17, viewID, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, viewID, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// Inactive rows offer rewind only when the cache has a saved position
						// greater than zero.
						if (audioCache.getSavedPosition(selected.uri) > 0) {
							menu.add(18, viewID, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Second branch: local or downloaded tracks. The state comes from
					// playlist.playbackState, which syncServicePlaylist copies from the service.
					boolean playingThisPlaylist =
							audioService != null &&
									playlist.isSameAs(audioService.getPlaylist());
					boolean active = playingThisPlaylist &&
							playlist.isCurrent(viewID);
					AudioService.PlaybackState playerState = playlist.playbackState;
					// Play is offered unless this row is active and already playing.
					if (!active || playerState != AudioService.PlaybackState.Playing) {
						menu.add(15, viewID, 0,
								R.string.audio_context_menu_play);
					}
					if (active) {
						if (playerState == AudioService.PlaybackState.Playing ||
								playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16,
									viewID,
									0,
									R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, viewID, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, viewID, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCache.getSavedPosition(selected.uri) > 0) {
							menu.add(18, viewID, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only for tracks the cache reports as downloaded.
					if (selected != null && audioCache.isDownloaded(selected.uri)) {
						menu.add(19, viewID, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, viewID, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The mode is applied to the service and the playlist, and stored in preferences under
		// REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev245803.app668938.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// The shared toast is created once and its text replaced on later calls.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The playlist's index is set first; the track itself is read from the adapter at the
			// same position.
			playlist.setCurrentIndex(position);

		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playTrack = adapter != null ?
				adapter.getItem(position)
				: null;
		if (playTrack != null && audioService != null) {
			audioService
					.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", position);

			// A saved cache position of 0 or more is sent as SEEK_TO, so playback resumes where it
			// left off.
			if (audioCache != null) {
				int startTime = audioCache.getSavedPosition(playTrack.uri);
				if (startTime >= 0) {
					intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", startTime);
				}
			}
			startService(intent);

			trackTitleView = null;

			// When not yet bound, the play intent also binds the service so later broadcasts and
			// controls reach it.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsSound(int position, int ringtoneType) {
		boolean canWriteExternal = false;
		String state = Environment.getExternalStorageState();
		// External storage must be mounted for reading and writing; otherwise a toast names the
		// requested sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			canWriteExternal = true;
		}

		if (canWriteExternal) {
			AudioItem chosenTrack = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					chosenTrack = playlist.getItem(position);
				}
				if (chosenTrack != null) {
					// Live streams cannot be used as sounds and only produce a toast.
					if (chosenTrack.type.isLiveStream()) {
						String name = soundTypeName(ringtoneType);
						Toast.makeText(
								Podcast25966.this,
								getString(R.string.unable_to_set_live_stream,
										name),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager)
								getSystemService(Context.TELEPHONY_SERVICE);
						// A ringtone is refused when the device has no phone radio; a missing
						// TelephonyManager counts as allowed, and notification and alarm sounds
						// are never refused here.
						boolean allowedNow = tm == null || tm.getPhoneType()
								!= TelephonyManager.PHONE_TYPE_NONE;
						if (!allowedNow && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									Podcast25966.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the track, the playlist folder and the
							// sound type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_ITEM",
									chosenTrack);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app668938.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast25966.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast25966.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String name = soundTypeName(ringtoneType);
			Toast.makeText(Podcast25966.this,
					getString(R.string.unable_to_set_no_external_storage,
							name),
					Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setPlaybackOrder(PlaybackOrder order, String message) {
		if (playlist != null) {
			// The order is stored only in the local playlist; the service is not told here.
			playlist.playbackOrder = order;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private PlaybackOrder getPlaybackOrder() {
		PlaybackOrder playbackOrder =
				null;
		// The local starts as null, so the chain always runs: playlist order, then the service's
		// order, then sequential.
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private void reloadPlaylist() {

		// Reset for the master list
		final Intent intent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast25966_PlaylistManager.class);
		// An empty playlist with the same settings as onCreate's direct build becomes the
		// manager's current playlist before EXPAND, and the resource ids in the extras let the
		// manager fill it.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Podcast25966/podcast_playlist_668938_245803_25966";
		expander.fillMode = FillMode.MANUAL;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailActivityName = "com.mivorio.dev245803.app668938.Podcast25966_Episode";
		Playlist list = expander.build();
		Podcast25966_PlaylistManager.setCurrentPlaylist(list);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast25966_track_files);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast25966_track_titles);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast25966_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast25966_track_types);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25966_playlist.json");
		// The manager is asked to save the result to the same file that loadPlaylist reads.
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The UI should update when a broadcast arrives
		showLoading();
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created on the first call; later calls swap in the new playlist and
			// reattach a bound cache.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						Podcast25966.this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast25966));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCache != null) {
						adapter.setCacheSource(audioCache);
					}
				}
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The stored scroll position is restored after every refresh, defaulting to 0.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlayback && playlist != null && audioService != null) {
				// Check the playlist contents
				boolean updatePlayer = playlist.isSameAs(audioService.getPlaylist());
				// Pending playback starts the first row when the service is stopped, or paused on
				// a different playlist, and the flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !updatePlayer)) {
					// Start playback
					playTrackAt(0);
				}
				pendingPlayback = false;
			}
		}
	}

	private void savePlaylist() {
		// Save this playlist
		final Intent intent = new Intent(
				"com.mivorio.dev245803.app668938.Podcast25966.PlaylistManager.action.SAVE", null,
				Podcast25966.this, Podcast25966_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app668938.PlaylistManager.extra.FILENAME", "Podcast25966_playlist.json");
		// The manager saves whatever is its current playlist, so this one is set there first.
		Podcast25966_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showLoading() {
		// Without a refresh item yet, the request is remembered in progressPending and shown once
		// the menu is created.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideLoading() {
		// Removes the spinner from the refresh item if there is one, and drops any deferred
		// spinner request.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

}
