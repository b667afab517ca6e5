/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel a download and delete the cached copy. The screen binds to AudioService for
 * playback and to AudioCacheService for per-URL cache state and saved positions, which are loaded
 * from and saved to "Podcast25964_cache.dat". Broadcasts from the playback service, the file
 * downloader and the cache service drive the status text, seek bar, progress bar, play/pause
 * buttons and menu items. trackIndex selects the shown item in playlist, and most checks compare
 * that pair with the service's playlist and currentTrackIndex to decide whether the service is
 * working on this track. Bindings and receivers are set up in onStart and released in onStop, so
 * both service fields are null outside that window and every use checks for null first.
 */
package com.mivorio.dev245803.app668938;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app668938.AudioService.PlaybackState;
import com.mivorio.dev245803.app668938.CacheItem.CacheState;

import java.util.Date;

public class Podcast25964_Episode extends MivorioActivity {
   /**
    * One checker shared by all instances; only isParentReachable uses it.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Gates the download entries: while false, onPrepareOptionsMenu hides download, cancel and
    * delete, and the context menu leaves out its two download entries.
    */
   private static boolean downloadEnabled = false;
   /**
    * Stays -1 until onCreate looks the id up by this podcast's class name.
    */
   int podcastIdentifier = -1;
   private int toolbarColor;
   /**
    * Tint for icons and texts until applyToolbarTint resolves one from the theme or the toolbar
    * swatch.
    */
   private int tintColor = 0xdfffffff;
   /**
    * Flipped on each blinker tick to alternate the current time text between visible and
    * invisible.
    */
   private boolean blinkVisible;
   private boolean shareEnabled = false;
   /**
    * Set only once the audio connection delivers a usable service. serviceBindRequested is set as
    * soon as bindService is called, and onStart tests both flags so it never binds twice while a
    * connection is pending.
    */
   private boolean serviceBound;
   private boolean serviceBindRequested;
   /**
    * Same pairing as serviceBound and serviceBindRequested, for the cache service connection.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private Playlist playlist;
   /**
    * Index of the shown item in playlist, or -1 when nothing is shown. It is saved under "Track"
    * and restored in onCreate.
    */
   private int trackIndex = -1;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private TextView statusText;
   private ProgressBar downloadProgress;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private SeekBar seekBar;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * Starts as STREAM and is replaced in onStart with the user's default play mode from
    * PodcastPreferences.
    */
   private PlayMode playMode = PlayMode.STREAM;
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   /**
    * Used only to post the delayed status refresh after a cached file is deleted.
    */
   private final Handler handler = new Handler();
   private PlayClickListener playListener = new PlayClickListener();
   private PauseClickListener pauseListener = new PauseClickListener();
   /**
    * Resolves the service through the binder's serviceRef, then either reconciles this screen's
    * playlist with the one the service holds or, if this screen has none, borrows the service's
    * playlist.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         Podcast25964_Episode.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         if (Podcast25964_Episode.this.audioService != null) {
            Podcast25964_Episode.this.serviceBound = true;
            Podcast25964_Episode.this.syncPlaybackUi();
            // An empty or missing service playlist is replaced with this one. Player type 2 is the
            // value the broadcast receiver and the borrowing branch below test for.
            if (Podcast25964_Episode.this.playlist != null) {
               Playlist activePlaylist = Podcast25964_Episode.this.audioService.getPlaylist();
               if (activePlaylist != null && activePlaylist.size() != 0) {
                  // When the service already holds an equal playlist, this screen adopts the
                  // service's own instance. That way getCurrentIndex() and playbackState reflect what the
                  // service is actually doing, not this screen's separate copy.
                  if (Podcast25964_Episode.this.playlist.isSameAs(activePlaylist)) {
                     Podcast25964_Episode.this.playlist = activePlaylist;
                  } else if (activePlaylist.playbackState != PlaybackState.Preparing && activePlaylist.playbackState != PlaybackState.Playing && activePlaylist.playbackState != PlaybackState.Paused) {
                     Podcast25964_Episode.this.audioService.setPlaylist(Podcast25964_Episode.this.playlist);
                     Podcast25964_Episode.this.audioService.playerType = 2;
                  }
               } else {
                  Podcast25964_Episode.this.audioService.setPlaylist(Podcast25964_Episode.this.playlist);
                  Podcast25964_Episode.this.audioService.playerType = 2;
               }

               // The options menu is rebuilt because the goto-current-track item depends on which
               // playlist the service now holds.
               Podcast25964_Episode.this.supportInvalidateOptionsMenu();
               // When the service is paused on exactly the shown track, the blinker is stopped so
               // the paused position stays on screen.
               if (Podcast25964_Episode.this.audioService != null && Podcast25964_Episode.this.playlist.getCurrentIndex() == Podcast25964_Episode.this.trackIndex && Podcast25964_Episode.this.audioService.playbackState == PlaybackState.Paused) {
                  AudioItem item = Podcast25964_Episode.this.playlist.getCurrentItem();
                  if (item != null && item.isSameAs(Podcast25964_Episode.this.audioService.getCurrentItem())) {
                     Podcast25964_Episode.this.stopBlinking();
                  }
               }
            } else {
               // With no playlist of its own yet, the screen borrows the service's playlist. This
               // needs a non-empty playlist, player type 2, and a class name that equals the
               // playlist's ownerClassName or contains its ownerName. The screen then jumps to the
               // service's current track.
               Playlist activePlaylist = Podcast25964_Episode.this.audioService.getPlaylist();
               if (activePlaylist != null && activePlaylist.size() > 0 && Podcast25964_Episode.this.audioService.getPlayerType() == 2) {
                  String className = Podcast25964_Episode.this.getClass().getName();
                  if (className.equals(activePlaylist.ownerClassName) || className.contains(activePlaylist.ownerName)) {
                     Podcast25964_Episode.this.playlist = activePlaylist;
                     Podcast25964_Episode.this.showTrack(Podcast25964_Episode.this.playlist.getCurrentIndex());
                  }
               }
            }
         }

      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Podcast25964_Episode.this.serviceBound = false;
         Podcast25964_Episode.this.audioService = null;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // cacheBound becomes true even when serviceRef yields null; the null check below then
         // skips all cache work.
         Podcast25964_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Podcast25964_Episode.this.cacheBound = true;
         if (Podcast25964_Episode.this.audioCacheService != null) {
            // The cache file must be loaded before any getStatus, isDownloaded or getSavedPosition
            // call, or those calls would answer from an empty cache.
            Podcast25964_Episode.this.audioCacheService.loadCache("Podcast25964_cache.dat");
            if (Podcast25964_Episode.this.playlist != null) {
               AudioItem item = Podcast25964_Episode.this.playlist.getItem(Podcast25964_Episode.this.trackIndex);
               if (item != null) {
                  Podcast25964_Episode.this.updateCacheStatus(item.uri);
                  if (Podcast25964_Episode.this.audioService != null) {
                     // When the service is on this very track, the saved position is not applied,
                     // because syncPlaybackUi and seekUpdater show the live position instead.
                     boolean trackPlaying = Podcast25964_Episode.this.playlist.isSameAs(Podcast25964_Episode.this.audioService.getPlaylist()) && Podcast25964_Episode.this.audioService.currentTrackIndex == Podcast25964_Episode.this.trackIndex;
                     if (!trackPlaying) {
                        Podcast25964_Episode.this.updateDownloadProgress(item.uri);
                     }
                  } else {
                     Podcast25964_Episode.this.updateDownloadProgress(item.uri);
                  }
               }

               // The menu is refreshed only when a playlist exists, since updateMenuItems needs a
               // shown item to decide anything.
               Podcast25964_Episode.this.updateMenuItems();
            }

         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Podcast25964_Episode.this.cacheBound = false;
         Podcast25964_Episode.this.audioCacheService = null;
      }
   };
   // Toggles the current time text on and off.
   private PeriodicTask blinker = new PeriodicTask(new Runnable() {
      @Override
      public void run() {
         // Does nothing until setCurrentTime or startBlinking has a time view to work with.
         if (Podcast25964_Episode.this.currentTimeText != null) {
            if (Podcast25964_Episode.this.blinkVisible) {
               Podcast25964_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
            } else {
               Podcast25964_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
            }

            Podcast25964_Episode.this.blinkVisible = !Podcast25964_Episode.this.blinkVisible;
         }

      }
   });
   /**
    * Polls the service once a second while it plays. Each run reschedules itself only while
    * isPlaying() holds, so a pause ends the loop and syncPlaybackUi must start it again. While the
    * service is on another track the bar is left alone, but the loop keeps running.
    */
   private Runnable seekUpdater = new Runnable() {
      @Override
      public void run() {
         if (Podcast25964_Episode.this.seekBar != null && Podcast25964_Episode.this.audioService != null && (Podcast25964_Episode.this.audioService.isPlaying() || Podcast25964_Episode.this.audioService.isPaused())) {
            boolean update = Podcast25964_Episode.this.playlist != null && Podcast25964_Episode.this.playlist.isSameAs(Podcast25964_Episode.this.audioService.getPlaylist()) && Podcast25964_Episode.this.audioService.currentTrackIndex == Podcast25964_Episode.this.trackIndex;
            if (update) {
               int position = Podcast25964_Episode.this.audioService.getPosition();
               // Positions are in milliseconds, matching the seek bar maximum set from
               // getDuration(). A position of 0 or below shows "0:00".
               if (position > 0) {
                  Podcast25964_Episode.this.seekBar.setProgress(position);
                  Podcast25964_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
               } else {
                  Podcast25964_Episode.this.seekBar.setProgress(0);
                  Podcast25964_Episode.this.setCurrentTime("0:00");
               }
            }

            if (Podcast25964_Episode.this.audioService.isPlaying()) {
               Podcast25964_Episode.this.seekBar.postDelayed(Podcast25964_Episode.this.seekUpdater, 1000L);
            }
         }

      }
   };

   /**
    * Looks the seek bar up on first use. onStop clears the field, so it is found again after a
    * restart.
    */
   private SeekBar getSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   /**
    * Recomputes only the goto-current-track item. The item shows when the service holds this
    * screen's playlist and that playlist's current index is a different track. The menu is
    * invalidated only when the visibility really changed.
    */
   private void updateMenuVisibility() {
      boolean dirty = false;
      boolean currentVisible;
      boolean newVisible;
      if (this.gotoCurrentTrackItem != null) {
         currentVisible = this.gotoCurrentTrackItem.isVisible();
         newVisible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);
         if (currentVisible != newVisible) {
            this.gotoCurrentTrackItem.setVisible(newVisible);
            dirty = true;
         }
      }

      if (dirty) {
         this.supportInvalidateOptionsMenu();
      }

   }

   /**
    * Recomputes download, cancel and delete visibility from the cache state of the shown item's
    * URL. Download needs a remote, uncached item whose state allows a new download. Cancel needs
    * state DOWNLOADING. Delete needs a remote item that is already cached. Without the cache
    * service or a playlist all three are hidden. A change triggers invalidation, and
    * onPrepareOptionsMenu then applies its own rules, including downloadEnabled.
    */
   private void updateMenuItems() {
      boolean dirty = false;
      if (this.audioCacheService != null && this.playlist != null) {
         String url = this.getCurrentFileUrl();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean showMenuItems = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(url);
         boolean visible;
         boolean show;
         if (this.downloadItem != null) {
            visible = this.downloadItem.isVisible();
            show = showMenuItems && this.isDownloadable(url);
            if (visible != show) {
               this.downloadItem.setVisible(show);
               dirty = true;
            }
         }

         if (this.cancelDownloadItem != null) {
            visible = this.cancelDownloadItem.isVisible();
            show = showMenuItems && this.audioCacheService != null && this.audioCacheService.getStatus(url) == CacheState.DOWNLOADING;
            if (visible != show) {
               this.cancelDownloadItem.setVisible(show);
               dirty = true;
            }
         }

         if (this.deleteItem != null) {
            visible = this.deleteItem.isVisible();
            show = item != null && item.isRemote() && this.audioCacheService.isDownloaded(url);
            if (visible != show) {
               this.deleteItem.setVisible(show);
               dirty = true;
            }
         }
      } else {
         if (this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            dirty = true;
         }

         if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            dirty = true;
         }

         if (this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            dirty = true;
         }
      }

      if (dirty) {
         this.supportInvalidateOptionsMenu();
      }

   }

   /**
    * Skips an id the menu already holds, so repeated calls never add duplicates.
    */
   private static void addContextMenuItem(ContextMenu menu, int menuItemIndex, int resourceId) {
      if (menu.findItem(menuItemIndex) == null) {
         menu.add(Menu.NONE, menuItemIndex, Menu.NONE, resourceId);
      }

   }

   /**
    * Null and empty URLs never match. This matters because getCurrentFileUrl returns "" when no
    * item is shown.
    */
   private boolean isCurrentFile(String url) {
      return url != null && url.length() > 0 && url.equals(this.getCurrentFileUrl());
   }

   /**
    * Returns "" when there is no playlist or trackIndex names no item. Every caller compares or
    * looks up this value, so "" simply matches nothing real.
    */
   private String getCurrentFileUrl() {
      AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
      return item != null ? item.uri : "";
   }

   /**
    * True when the service holds this screen's playlist, whichever track it is on.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Stricter than isPlaylistActive: the service must also be on the shown track. Despite the name
    * it does not require the service to be playing.
    */
   private boolean isCurrentTrackPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
   }

   /**
    * Without the cache service this reports false, so the cancel entries stay hidden.
    */
   private boolean isQueuedOrDownloading(String url) {
      boolean result = false;
      if (this.audioCacheService != null) {
         CacheState state = this.audioCacheService.getStatus(url);
         result = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
      }

      return result;
   }

   /**
    * Any state outside the four listed counts as downloadable, for example NONE, CANCELLED, ERROR
    * or PAUSED. Without the cache service the answer is false.
    */
   private boolean isDownloadable(String url) {
      boolean result = false;
      if (this.audioCacheService != null) {
         CacheState state = this.audioCacheService.getStatus(url);
         result = state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
      }

      return result;
   }

   /**
    * Acts only when the service is on the shown track. The cache entry is marked PAUSED before the
    * PAUSE intent goes out, so the stored state already agrees when the service's state broadcast
    * arrives.
    */
   private void pausePlayback() {
      if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
         if (this.audioCacheService != null) {
            this.audioCacheService.setStatus(this.getCurrentFileUrl(), CacheState.PAUSED);
         }

         Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
         this.startService(intent);
      }

   }

   /**
    * Local files and assets are played at once. A remote item plays from the cache when it is
    * downloaded, is streamed in STREAM mode, and otherwise gets a download with autoplay that
    * AudioCacheServiceReceiver turns into playback when DOWNLOADED arrives. Unsupported remote
    * items, and items that are neither local, asset nor remote, do nothing. A bound service is
    * first given this playlist and activated, so the TRACK_INDEX in the PLAY intent refers to it.
    */
   private void playWithMode(PlayMode mode) {
      if (this.playlist != null) {
         if (this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 2;
               this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
               int seekTo;
               if (!item.isLocalFile() && !item.isAsset()) {
                  if (!item.isUnsupported() && item.isRemote()) {
                     if (this.audioCacheService != null) {
                        Intent intent;
                        if (this.audioCacheService.isDownloaded(item.uri)) {
                           intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                           intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", this.trackIndex);
                           intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                           // The seek bar position is stored in the cache and sent as SEEK_TO, so
                           // playback starts where the bar stands. For example, a bar at 60000
                           // starts a minute in.
                           seekTo = this.getSeekPosition();
                           intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
                           this.audioCacheService.setPosition(item.uri, seekTo);
                           // The status shows STREAMING when the service is already streaming this
                           // same file, so pressing play again does not relabel a stream as local
                           // playback.
                           if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                              this.setStatusText(CacheState.STREAMING);
                           } else {
                              this.setStatusText(CacheState.PLAYING);
                           }

                           this.startAudioService(intent);
                        } else if (mode == PlayMode.STREAM) {
                           intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                           intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", this.trackIndex);
                           intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                           seekTo = this.getSeekPosition();
                           intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
                           this.audioCacheService.setPosition(item.uri, seekTo);
                           // Mirror of the downloaded branch: PLAYING is shown only when the
                           // service is already playing this file from a local copy.
                           if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                              this.setStatusText(CacheState.PLAYING);
                           } else {
                              this.setStatusText(CacheState.STREAMING);
                           }

                           this.startAudioService(intent);
                        } else if (this.isDownloadable(item.uri)) {
                           String url = item.uri;
                           if (url != null && url.length() > 0) {
                              // Downloads need external storage. Without it, the user gets a toast
                              // and nothing is queued.
                              if (CachePreferences.isExternalStorageAvailable()) {
                                 this.audioCacheService.setPosition(item.uri, this.getSeekPosition());
                                 // A false return from download is reported as a toast. The first
                                 // two arguments are the same ones the context menu's
                                 // download-and-play entry passes.
                                 if (!this.audioCacheService.download(url, false, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                 }
                              } else {
                                 Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                              }
                           }
                        }
                     } else {
                        // A remote item can be neither checked nor downloaded without the cache
                        // service, so nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                     }

                  }
               } else {
                  // Local files and assets skip every cache check. Their position is still stored
                  // so the cache keeps the resume point.
                  Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                  intent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", this.trackIndex);
                  intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                  seekTo = this.getSeekPosition();
                  intent.putExtra("com.mivorio.dev245803.app668938.extra.SEEK_TO", seekTo);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setPosition(item.uri, seekTo);
                  }
                  this.setStatusText(CacheState.PLAYING);
                  this.startAudioService(intent);
               }

            }
         }
      }
   }

   /**
    * Returns the seek bar progress, which is in the same units as the positions passed to SEEK_TO
    * and setPosition. Returns 0 when the layout has no seek bar.
    */
   private int getSeekPosition() {
      return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
   }

   /**
    * Used when playback stops. The bar goes to 0 and the time text to "0:00", while the bar
    * maximum is left as it was.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Shows the item at index and makes it the current track. An index with no item changes
    * nothing, trackIndex included. After the texts are filled in, it restores the cache status and
    * saved position, refreshes both menus, and matches buttons, blinking and status to the service
    * state when the service is on this track.
    */
   private void showTrack(int index) {
      if (this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            this.trackIndex = index;
            String title = item.title;
            String subtitle = item.description;
            String date = "";
            if (item.date != null && item.date.length() > 0) {
               Date itemDate = DateParser.parse(item.date);
               Date now = new Date();
               if (itemDate != null) {
                  // The date shows as a relative span from now with one-minute resolution. A
                  // date that DateParser cannot read is shown as written.
                  date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  date = item.date;
               }
            }

            TextView textView = (TextView)this.findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(title);
            }

            textView = (TextView)this.findViewById(R.id.track_text);
            String trackString;
            if (this.trackIndex != -1 && this.playlist != null) {
               // The track label is 1-based. For example, trackIndex 2 in a 10-item playlist
               // passes 3 and 10 to the x_of_y string.
               trackString = this.getString(R.string.x_of_y, new Object[]{this.trackIndex + 1, this.playlist.size()});
               if (textView != null) {
                  textView.setText(trackString);
                  textView.setVisibility(View.VISIBLE);
               }
            } else if (textView != null) {
               textView.setVisibility(View.GONE);
            }

            textView = (TextView)this.findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
               if (textView != null) {
                  textView.setText(date);
                  textView.setVisibility(View.VISIBLE);
               }
            } else if (textView != null) {
               textView.setVisibility(View.GONE);
            }

            textView = (TextView)this.findViewById(R.id.description_text);
            if (textView != null) {
               if (subtitle != null) {
                  textView.setText(subtitle);
               } else {
                  textView.setText(this.getString(R.string.no_description));
               }
            }

            textView = (TextView)this.findViewById(R.id.artist_heading);
            View line = this.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.findViewById(R.id.artist_text);
            // The artist heading, separator line and text are shown or hidden together. An empty
            // or null artist hides all three.
            trackString = item.artist != null ? item.artist : "";
            if (trackString.length() > 0) {
               if (textView != null) {
                  textView.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(trackString);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            this.updateCacheStatus(item.uri);
            // item.duration is in seconds, while the seek bar works in milliseconds. For example,
            // 1800 sets the maximum to 1800000. A duration of 0 keeps the previous maximum until
            // syncPlaybackUi reads it from the service.
            if (item.duration > 0) {
               this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
               if (this.getSeekBar() != null) {
                  this.seekBar.setMax(item.duration * 1000);
               }
            }
            this.updateDownloadProgress(item.uri);

            this.updateMenuVisibility();
            this.updateMenuItems();
            // When the service is on another track, state stays null, so only the blinker starts
            // and the status from updateCacheStatus remains.
            if (this.audioService != null) {
               boolean isCurrent = this.isCurrentTrackPlaying();
               this.updateControlButtons(isCurrent && this.audioService.isPlaying());
               PlaybackState state = isCurrent ? this.audioService.getState() : null;
               if (!isCurrent) {
                  this.startBlinking();
               }
               if (state == PlaybackState.Playing) {
                  this.syncPlaybackUi();
                  this.startBlinking();
                  // While playing, a cache state such as DOWNLOADED wins over PLAYING; PLAYING is
                  // used only when the cache has no entry.
                  this.setStatusText(this.resolveCacheState(this.getCurrentFileUrl(), CacheState.PLAYING));
               } else if (state == PlaybackState.Paused) {
                  this.stopBlinking();
                  this.setStatusText(CacheState.PAUSED);
               } else if (state == PlaybackState.Stopped) {
                  this.resetProgress();
                  this.startBlinking();
                  this.setStatusText(this.resolveCacheState(this.getCurrentFileUrl(), CacheState.STOPPED));
               } else if (state == PlaybackState.Preparing) {
                  this.startBlinking();
                  if (this.playlist != null) {
                     AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                     // "Buffering" appears only for remote items that are not cached, because
                     // those are the ones being streamed while preparing.
                     if (currentItem != null && currentItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(currentItem.uri))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                     }
                  }
               }
            }

            new StringBuilder("Podcast (").append(ActivityIds.getName(this, this.podcastIdentifier)).append(")");
         }
      }
   }

   /**
    * A tint of -1 means the text color of the toolbar theme is used; if the theme attribute is
    * missing, the previous tintColor stays. The color is applied to both button icons with SRC_IN,
    * and to the current time, status, total time, track and date texts.
    */
   private void applyToolbarTint(int tint) {
      if (tint == -1) {
         int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
         }
      } else {
         this.tintColor = tint;
      }

      ImageView iconImage = (ImageView)this.findViewById(R.id.play);
      if (iconImage != null) {
         iconImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      iconImage = (ImageView)this.findViewById(R.id.pause);
      if (iconImage != null) {
         iconImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.status_text);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.track_text);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.date_text);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

   }

   /**
    * Looks the seek bar up again each time and fills it from one of two sources. When the service
    * is prepared on this track, the bar uses the live duration and position, and the once-a-second
    * updater starts if the service is playing. Otherwise the bar shows the position saved in the
    * cache, or 0. The seek listener is installed on every call, and the play/pause buttons are set
    * last.
    */
   private void syncPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null && this.audioService != null) {
         boolean showPlaying = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
         int millis;
         if (this.audioService.isPrepared() && showPlaying) {
            this.seekBar.setMax(this.audioService.getDuration());
            millis = this.audioService.getPosition();
            if (millis > 0) {
               this.seekBar.setProgress(millis);
               this.setCurrentTime(TimeFormatter.formatMillis(millis));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }

            millis = this.audioService.getDuration();
            if (millis > 0) {
               this.setTotalTime(TimeFormatter.formatMillis(millis));
            } else {
               this.setTotalTime("0:00");
            }

            if (this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.seekUpdater, 1000L);
            }
         } else {
            AudioItem item = null;
            if (this.playlist != null) {
               item = this.playlist.getItem(this.trackIndex);
            }

            if (this.audioCacheService != null && item != null) {
               millis = this.audioCacheService.getSavedPosition(item.uri);
               if (millis > 0) {
                  this.seekBar.setProgress(millis);
                  this.setCurrentTime(TimeFormatter.formatMillis(millis));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            } else {
               this.seekBar.setProgress(0);
            }
         }

         // A user drag seeks the service only when it is on this track. The time text and the
         // cached position are updated either way, so a later play starts from the dragged point.
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if (fromUser && Podcast25964_Episode.this.audioService != null) {
                  boolean sameTrack = Podcast25964_Episode.this.playlist != null && Podcast25964_Episode.this.playlist.isSameAs(Podcast25964_Episode.this.audioService.getPlaylist()) && Podcast25964_Episode.this.audioService.currentTrackIndex == Podcast25964_Episode.this.trackIndex;
                  if (sameTrack) {
                     Podcast25964_Episode.this.audioService.seekTo(progress);
                  }

                  Podcast25964_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                  if (Podcast25964_Episode.this.audioCacheService != null) {
                     Podcast25964_Episode.this.audioCacheService.setPosition(Podcast25964_Episode.this.getCurrentFileUrl(), progress);
                  }
               }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         });
         this.updateControlButtons(this.audioService.isPlaying() && showPlaying);
      }

   }

   /**
    * The view is looked up lazily and kept, which also gives startBlinking the view it needs.
    */
   private void setCurrentTime(String time) {
      if (this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeText != null) {
         this.currentTimeText.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if (this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeText != null) {
         this.totalTimeText.setText(time);
      }

   }

   /**
    * startService delivers the intent. If the service is not bound yet, it is also bound, and
    * onServiceConnected then syncs the screen. If it is already bound, the screen syncs at once.
    */
   private void startAudioService(Intent intent) {
      this.startService(intent);
      if (!this.serviceBound) {
         this.serviceBindRequested = true;
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         this.syncPlaybackUi();
      }

   }

   /**
    * Exactly one of play and pause is visible. The click listener on the buttons container follows
    * the same choice, so a tap anywhere in it toggles.
    */
   private void updateControlButtons(boolean showPause) {
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.buttonsView.setOnClickListener(showPause ? this.pauseListener : this.playListener);
      }

      if (this.playButton != null) {
         this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * Returns the cache's state for the file unless that state is NONE or there is no cache
    * service. In those cases it returns fallbackState. For example, a cached file that is playing
    * shows DOWNLOADED rather than PLAYING.
    */
   private CacheState resolveCacheState(String filePath, CacheState fallbackState) {
      CacheState result = this.audioCacheService != null ? this.audioCacheService.getStatus(filePath) : CacheState.NONE;
      if (result == CacheState.NONE) {
         result = fallbackState;
      }

      return result;
   }

   /**
    * STOPPED and READY clear the status text. Every other state shows its own label.
    */
   private void setStatusText(CacheState state) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         if (state != CacheState.STOPPED && state != CacheState.READY) {
            this.statusText.setText(state.getLabel(this));
         } else {
            this.statusText.setText("");
         }
      }

   }

   /**
    * Shows free text such as progress or error messages in the same view that setStatusText uses.
    */
   private void setStatusMessage(String message) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         this.statusText.setText(message);
      }

   }

   /**
    * Without the cache service, the status text is left unchanged.
    */
   private void updateCacheStatus(String filePath) {
      if (this.audioCacheService != null) {
         CacheState state = this.audioCacheService.getStatus(filePath);
         this.setStatusText(state);
      }

   }

   /**
    * Moves the seek bar and time text to the position saved in the cache for the file. A saved
    * position of 0 or less leaves both unchanged.
    */
   private void updateDownloadProgress(String filePath) {
      if (this.audioCacheService != null) {
         int savedPosition = this.audioCacheService.getSavedPosition(filePath);
         if (savedPosition > 0 && this.getSeekBar() != null) {
            this.seekBar.setProgress(savedPosition);
            this.setCurrentTime(TimeFormatter.formatMillis(savedPosition));
         }
      }

   }

   /**
    * Needs the time view to exist, and makes it visible at once so the blink starts from a shown
    * state.
    */
   private void startBlinking() {
      if (this.blinker != null && this.currentTimeText != null) {
         this.blinker.start();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   private void stopBlinking() {
      if (this.blinker != null) {
         this.blinker.stop();
      }

   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Returns whatever parentChecker.isReachable gives for this screen with the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   /**
    * An rgbColor of -1 leaves the control and header backgrounds alone. textColor goes on to
    * applyToolbarTint, where -1 means the theme's text color is used.
    */
   @Override
   protected void onToolbarSwatchReady(int rgbColor, int textColor) {
      if (rgbColor != -1) {
         this.toolbarColor = rgbColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }

         LinearLayout header = (LinearLayout)this.findViewById(R.id.episode_header);
         if (header != null) {
            header.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTint(textColor);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_episode_main);
   }

   /**
    * Wires the play and pause buttons and registers them and their container for the context menu,
    * so a long press opens onCreateContextMenu. showTrack runs here only when a playlist is
    * already set. Otherwise onStart loads the playlist and shows the restored or requested track.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Podcast25964_activity_title);
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this.playListener);
         this.registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.registerForContextMenu(this.buttonsView);
      }

      if (this.podcastIdentifier == -1) {
         this.podcastIdentifier = ActivityIds.getId(this, "com.mivorio.dev245803.app668938.Podcast25964");
      }

      if (savedInstanceState != null) {
         // getInt returns 0 when "Track" is missing, so a bundle without it restores the first
         // track rather than -1.
         this.trackIndex = savedInstanceState.getInt("Track");
         if (this.playlist != null && this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         }
      }

      if (this.playlist != null && this.trackIndex == -1) {
         Intent intent = this.getIntent();
         if (intent != null) {
            int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast25964_PlaylistManager.getCurrentPlaylist();
            this.showTrack(trackIdx);
         }
      }

      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a color.
      this.applyToolbarTint(-1);
   }

   /**
    * Keeps references to the four dynamic items so updateMenuVisibility and updateMenuItems can
    * change them without inflating again. The share item is removed unless shareEnabled is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);

      MenuItem shareItem;
      if (this.shareEnabled) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Cases that break out of the switch return true. Ids not listed are passed to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      case R.id.preferences:
         Intent prefIntent = new Intent(this, PodcastPreferences.class);
         this.startActivity(prefIntent);
         return handled;
      // Jumps to the playlist's current index, or shows a toast when there is none (-1) or there
      // is no playlist.
      case R.id.goto_current_track:
         if (this.playlist != null) {
            int currentIndex = this.playlist.getCurrentIndex();
            if (currentIndex != -1) {
               this.showTrack(currentIndex);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         break;
      case R.id.stop:
         // Stop is sent only when the service holds this screen's playlist, so this screen never
         // stops playback that another playlist owns.
         if (this.isPlaylistActive()) {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }
         break;
      case R.id.rewind:
         // Rewind seeks the service to 0 and zeroes the saved position of the playlist's current
         // item. The bar is reset only when the service is on the shown track.
         if (this.isPlaylistActive()) {
            this.audioService.seekTo(0);
            AudioItem currentItem;
            if (this.audioCacheService != null && this.playlist != null) {
               currentItem = this.playlist.getCurrentItem();
               if (currentItem != null) {
                  this.audioCacheService.setPosition(currentItem.uri, 0);
               }
            }

            if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }
         }
         break;
      case R.id.download:
         // A download without autoplay. Without a bound cache service, the same request goes out
         // as a DOWNLOAD intent with AUTOPLAY false.
         if (this.audioCacheService != null) {
            this.audioCacheService.download(this.getCurrentFileUrl(), false, false);
         } else {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", this.getCurrentFileUrl());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
            this.startService(intent);
         }
         break;
      case R.id.cancel_download:
         if (this.audioCacheService != null) {
            this.audioCacheService.cancelDownload(this.getCurrentFileUrl());
         }
         break;
      case R.id.delete:
         if (this.audioCacheService != null) {
            this.audioCacheService.deleteCachedFile(this.getCurrentFileUrl());
         } else {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", this.getCurrentFileUrl());
            this.startService(intent);
         }
         break;
      case R.id.share:
         // The share text is "title (details) uri", wrapped in the listening_to string. Details
         // are artist, album and date, joined by ", ". For example, artist A with a readable date
         // and no album gives "T (A, formatted date) uri". A date DateParser cannot read adds
         // nothing. Without a playlist, the body is the activity title.
         String body = "";
         String activityTitle = this.getTitle().toString();
         if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
               String songTitle = currentItem.title;
               String artistName = currentItem.artist;
               String albumTitle = currentItem.album;
               String dateText = currentItem.date;
               boolean hasArtist = artistName != null && artistName.length() > 0;
               boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
               boolean hasDate = dateText != null && dateText.length() > 0;
               if (hasArtist || hasAlbum || hasDate) {
                  String recommendation = songTitle + " (";
                  if (hasArtist) {
                     recommendation = recommendation + artistName;
                     if (hasAlbum) {
                        recommendation = recommendation + ", " + albumTitle;
                     }

                     if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        if (date != null) {
                           recommendation = recommendation + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                  } else if (hasAlbum) {
                     recommendation = recommendation + albumTitle;
                     if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        if (date != null) {
                           recommendation = recommendation + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                  } else if (hasDate) {
                     Date date = DateParser.parse(dateText);
                     if (date != null) {
                        recommendation = recommendation + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }

                  songTitle = recommendation + ")";
               }

               body = songTitle + " " + currentItem.uri;
            }
         } else {
            body = activityTitle;
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{body}));
         this.startActivity(shareIntent);
         break;
      default:
         return super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Runs after each invalidation and sets the final visibility. Goto-current-track shows when the
    * service holds this playlist and its current index is neither -1 nor the shown track. The
    * download items follow the same rules as updateMenuItems, with two differences: they are all
    * hidden while downloadEnabled is false, and cancel also shows for QUEUED.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (this.gotoCurrentTrackItem != null) {
         if (this.playlist != null && this.audioService != null) {
            boolean valid = this.playlist.isSameAs(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            boolean visible = valid && currentIndex != -1 && currentIndex != this.trackIndex;
            this.gotoCurrentTrackItem.setVisible(visible);
         } else {
            this.gotoCurrentTrackItem.setVisible(false);
         }
      }

      if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
         String fileName = this.getCurrentFileUrl();
         AudioItem currentItem = this.playlist.getItem(this.trackIndex);
         boolean showMenuItems = currentItem != null && currentItem.isRemote() && !this.audioCacheService.isDownloaded(fileName);
         if (this.downloadItem != null) {
            boolean visible = showMenuItems && this.isDownloadable(fileName);
            this.downloadItem.setVisible(visible);
         }

         if (this.cancelDownloadItem != null) {
            boolean visible = showMenuItems && this.isQueuedOrDownloading(fileName);
            this.cancelDownloadItem.setVisible(visible);
         }

         if (this.deleteItem != null) {
            boolean visible = currentItem != null && currentItem.isRemote() && this.audioCacheService.isDownloaded(fileName);
            this.deleteItem.setVisible(visible);
         }
      } else {
         if (this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the ids 11 to 19 that onCreateContextMenu adds. 11 downloads with autoplay, 12
    * downloads only, 13 cancels, 14 streams whatever the preferred mode is, 15 plays in the
    * preferred mode, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      case 11:
         if (this.audioCacheService != null) {
            // The third argument true asks for autoplay, matching AUTOPLAY true in the fallback
            // intent. The DOWNLOADED broadcast then starts playback.
            this.audioCacheService.download(this.getCurrentFileUrl(), false, true);
         } else {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", this.getCurrentFileUrl());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", true);
            this.startService(intent);
         }
         break;
      case 12:
         if (this.audioCacheService != null) {
            this.audioCacheService.download(this.getCurrentFileUrl(), false, false);
         } else {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", this.getCurrentFileUrl());
            intent.putExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
            this.startService(intent);
         }
         break;
      case 13:
         if (this.audioCacheService != null) {
            this.audioCacheService.cancelDownload(this.getCurrentFileUrl());
         }
         break;
      case 14:
         this.playWithMode(PlayMode.STREAM);
         break;
      case 15:
         this.playWithMode(this.playMode);
         break;
      case 16:
         if (this.isCurrentTrackPlaying()) {
            this.pausePlayback();
         }
         break;
      case 17:
         if (this.isPlaylistActive()) {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }
         break;
      case 18:
         if (this.isPlaylistActive()) {
            this.audioService.seekTo(0);
            AudioItem currentItem;
            if (this.audioCacheService != null && this.playlist != null) {
               currentItem = this.playlist.getCurrentItem();
               if (currentItem != null) {
                  this.audioCacheService.setPosition(currentItem.uri, 0);
               }
            }

            if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }
         }
         break;
      case 19:
         if (this.audioCacheService != null) {
            this.audioCacheService.deleteCachedFile(this.getCurrentFileUrl());
         } else {
            Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app668938.extra.FROM_URI", this.getCurrentFileUrl());
            this.startService(intent);
         }
         break;
      default:
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The value read back in onCreate. It is -1 when no track was shown.
      outState.putInt("Track", this.trackIndex);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   /**
    * Loads the playlist from Podcast25964_PlaylistManager if this screen has none, then shows the
    * restored track or the intent's TRACK_INDEX. It also reads the preferred play mode, binds both
    * services at most once each, and registers the three receivers. The final syncPlaybackUi does
    * little until the audio service connects, because it needs audioService.
    */
   @Override
   protected void onStart() {
      super.onStart();
      if (this.playlist == null) {
         this.playlist = Podcast25964_PlaylistManager.getCurrentPlaylist();
         this.playlist = Podcast25964_PlaylistManager.getCurrentPlaylist();
      }

      if (this.playlist != null) {
         int trackIndex;
         if (this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         } else {
            Intent intent = this.getIntent();
            if (intent != null) {
               trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (trackIndex != -1) {
                  this.showTrack(trackIndex);
               }
            }
         }
      }

      this.playMode = PodcastPreferences.getDefaultPlayMode(this);
      if (!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         // The START action with player type 2 binds, and BIND_AUTO_CREATE creates the service if
         // needed. Playback starts only later, through PLAY intents.
         Intent intent = new Intent("com.mivorio.dev245803.app668938.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheBound && !this.cacheBindRequested) {
         this.cacheBindRequested = true;
         Intent cacheIntent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and clears the field, so every start registers it exactly once.
      if (this.audioReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev245803.app668938.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.fileDownloaderReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev245803.app668938.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.fileDownloaderReceiver = new FileDownloaderReceiver();
         if (this.fileDownloaderReceiver != null) {
            this.registerReceiver(this.fileDownloaderReceiver, filter);
         }
      }

      if (this.audioCacheReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheReceiver = new AudioCacheServiceReceiver();
         if (this.audioCacheReceiver != null) {
            this.registerReceiver(this.audioCacheReceiver, filter);
         }
      }

      this.syncPlaybackUi();
   }

   /**
    * Saves the cache file through the bound service, or through a SAVE_CACHE intent when the
    * service is not bound. It then unbinds, unregisters and resets every flag and field, so the
    * next onStart binds and registers again. The cached status and seek bar views are dropped so
    * that they are looked up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.audioCacheService != null) {
         this.audioCacheService.saveCache("Podcast25964_cache.dat");
      } else {
         Intent intent = new Intent("com.mivorio.dev245803.app668938.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.mivorio.dev245803.app668938.extra.FILENAME", "Podcast25964_cache.dat");
         this.startService(intent);
      }

      // Unbinding also covers a bind that was requested but has not connected yet, because
      // serviceBindRequested is tested as well.
      if (this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
         this.audioService = null;
      }

      if (this.cacheBound || this.cacheBindRequested) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheBindRequested = false;
         this.audioCacheService = null;
      }

      if (this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.fileDownloaderReceiver != null) {
         this.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }

      if (this.audioCacheReceiver != null) {
         this.unregisterReceiver(this.audioCacheReceiver);
         this.audioCacheReceiver = null;
      }

      this.statusText = null;
      this.seekBar = null;
   }

   @Override
   protected void onDestroy() {
      // Stops the blinker so it no longer changes the time view after the screen is gone.
      this.stopBlinking();
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      this.finish();
      super.onBackPressed();
   }

   /**
    * Replaces the stored intent so later getIntent calls see the new TRACK_INDEX. The playlist is
    * refreshed from the manager when one exists, and the requested track is shown unless the
    * intent carries -1.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      if (intent != null) {
         this.setIntent(intent);
         Playlist savedPlaylist = Podcast25964_PlaylistManager.getCurrentPlaylist();
         if (savedPlaylist != null) {
            this.playlist = savedPlaylist;
         }

         int updatedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (updatedTrackIndex != -1) {
            this.showTrack(updatedTrackIndex);
         }
      }

   }

   /**
    * Builds entries from the shown item's cache state, which requires the cache service and a
    * playlist. A remote, uncached item gets download, cancel and stream entries, plus pause and
    * stop when the service is on this track. A local or cached item gets play, pause and stop.
    * Rewind appears when the bar is past 0, and delete when the file is cached.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(this.getCurrentFileUrl())) {
               if (downloadEnabled && this.isDownloadable(this.getCurrentFileUrl())) {
                  addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
               }

               if (this.isQueuedOrDownloading(this.getCurrentFileUrl())) {
                  addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               String url = this.getCurrentFileUrl();
               CacheState state;
               // Streaming is offered only when the item is not already streaming, downloading,
               // cached, playing or paused.
               boolean canStream = this.audioCacheService != null && (state = this.audioCacheService.getStatus(url)) != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
               if (canStream) {
                  addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
               }

               if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                  addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } else if (this.audioService != null) {
               if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                  addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
               }

               if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                  addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } else if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
               addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
               addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.audioCacheService.isDownloaded(this.getCurrentFileUrl())) {
               addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }

   }

   /**
    * Routes a click on the pause button or the container to pausePlayback.
    */
   private final class PauseClickListener implements View.OnClickListener {
      private PauseClickListener() {
      }

      @Override
      public void onClick(View v) {
         Podcast25964_Episode.this.pausePlayback();
      }
   }

   /**
    * Plays the shown track in the user's preferred mode.
    */
   private final class PlayClickListener implements View.OnClickListener {
      private PlayClickListener() {
      }

      @Override
      public void onClick(View v) {
         Podcast25964_Episode.this.playWithMode(Podcast25964_Episode.this.playMode);
      }
   }

   /**
    * Updates the screen from playback broadcasts. A STATE_CHANGED broadcast applies only when the
    * player type is 2, the playlist's current index is the shown track and the broadcast item
    * matches the current item. Any other STATE_CHANGED resets the bar, shows play and starts
    * blinking. Position changes are mirrored into the bar and the cache, a track change shows the
    * new track, and an error sets the ERROR status while the service is bound.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev245803.app668938.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 0);
            AudioItem broadcastItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app668938.extra.CURRENT_ITEM");
            boolean localTrack = playerType == 2 && Podcast25964_Episode.this.playlist != null && broadcastItem != null && Podcast25964_Episode.this.playlist.getCurrentIndex() == Podcast25964_Episode.this.trackIndex && broadcastItem.isSameAs(Podcast25964_Episode.this.playlist.getCurrentItem());
            if (localTrack) {
               PlaybackState state = PlaybackState.valueOf(stateText);
               Podcast25964_Episode.this.updateControlButtons(state == PlaybackState.Playing);
               if (state == PlaybackState.Playing) {
                  Podcast25964_Episode.this.syncPlaybackUi();
                  Podcast25964_Episode.this.startBlinking();
                  Podcast25964_Episode.this.setStatusText(Podcast25964_Episode.this.resolveCacheState(Podcast25964_Episode.this.getCurrentFileUrl(), CacheState.PLAYING));
               } else if (state == PlaybackState.Paused) {
                  Podcast25964_Episode.this.stopBlinking();
                  Podcast25964_Episode.this.setStatusText(CacheState.PAUSED);
               } else if (state == PlaybackState.Stopped) {
                  Podcast25964_Episode.this.resetProgress();
                  Podcast25964_Episode.this.startBlinking();
                  Podcast25964_Episode.this.setStatusText(Podcast25964_Episode.this.resolveCacheState(Podcast25964_Episode.this.getCurrentFileUrl(), CacheState.STOPPED));
               } else if (state == PlaybackState.Preparing) {
                  Podcast25964_Episode.this.startBlinking();
                  if (Podcast25964_Episode.this.playlist != null) {
                     AudioItem currentItem = Podcast25964_Episode.this.playlist.getItem(Podcast25964_Episode.this.trackIndex);
                     if (currentItem != null && currentItem.isRemote() && (Podcast25964_Episode.this.audioCacheService == null || !Podcast25964_Episode.this.audioCacheService.isDownloaded(currentItem.uri))) {
                        Podcast25964_Episode.this.setStatusMessage(Podcast25964_Episode.this.getString(R.string.buffering));
                     }
                  }
               }

               // The goto item is rechecked only after a Playing state, because that is when the
               // playlist's current index may differ from the shown track.
               if (PlaybackState.valueOf(stateText) == PlaybackState.Playing) {
                  Podcast25964_Episode.this.updateMenuVisibility();
               }
            } else {
               Podcast25964_Episode.this.resetProgress();
               Podcast25964_Episode.this.updateControlButtons(false);
               Podcast25964_Episode.this.startBlinking();
            }
         } else if ("com.mivorio.dev245803.app668938.broadcast.POSITION_CHANGED".equals(action)) {
            String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
            // Only positions for the shown file move the bar. Each accepted position is also
            // stored in the cache so the resume point follows playback.
            if (Podcast25964_Episode.this.isCurrentFile(filePath)) {
               int position = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.SEEK_POSITION", 0);
               if (Podcast25964_Episode.this.getSeekBar() != null) {
                  Podcast25964_Episode.this.seekBar.setProgress(position);
                  Podcast25964_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
               }

               if (Podcast25964_Episode.this.audioCacheService != null) {
                  Podcast25964_Episode.this.audioCacheService.setPosition(filePath, position);
               }
            }
         } else if (!"com.mivorio.dev245803.app668938.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.mivorio.dev245803.app668938.broadcast.TRACK_CHANGED".equals(action)) {
               int newIndex = intent.getIntExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", -1);
               // showTrack runs only for a different index, so repeated TRACK_CHANGED broadcasts
               // for the shown track do not redraw it.
               if (newIndex != Podcast25964_Episode.this.trackIndex) {
                  Podcast25964_Episode.this.showTrack(newIndex);
               }
            } else if ("com.mivorio.dev245803.app668938.broadcast.ERROR".equals(action) && Podcast25964_Episode.this.audioService != null) {
               Podcast25964_Episode.this.setStatusText(CacheState.ERROR);
            }
         }

      }
   }

   /**
    * Reacts to downloader broadcasts whose FROM_URI equals the shown file. Progress, cancel and
    * error update the status text, the download progress bar and the menu items.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
            if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
               long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app668938.extra.TOTAL_BYTES", 0L);
               // With a known total, the bar and the "x of y" text are shown, and the bar hides
               // once progress reaches max. A total of 0 shows only the downloaded byte count.
               if (totalBytes > 0L) {
                  Podcast25964_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                  // Both byte counts pass through the same toProgressValue conversion before they
                  // reach the int-based ProgressBar.
                  int progress = TimeFormatter.toProgressValue(progressBytes);
                  int max = TimeFormatter.toProgressValue(totalBytes);
                  if (Podcast25964_Episode.this.downloadProgress == null) {
                     Podcast25964_Episode.this.downloadProgress = (ProgressBar)Podcast25964_Episode.this.findViewById(R.id.download_progress);
                  }

                  if (Podcast25964_Episode.this.downloadProgress != null) {
                     Podcast25964_Episode.this.downloadProgress.setMax(max);
                     Podcast25964_Episode.this.downloadProgress.setProgress(progress);
                     Podcast25964_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                  }
               } else {
                  Podcast25964_Episode.this.setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }

               Podcast25964_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
            if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
               Podcast25964_Episode.this.setStatusText(CacheState.CANCELLED);
               if (Podcast25964_Episode.this.downloadProgress == null) {
                  Podcast25964_Episode.this.downloadProgress = (ProgressBar)Podcast25964_Episode.this.findViewById(R.id.download_progress);
               }

               if (Podcast25964_Episode.this.downloadProgress != null) {
                  Podcast25964_Episode.this.downloadProgress.setVisibility(View.GONE);
               }

               Podcast25964_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev245803.app668938.FileDownloader.broadcast.ERROR".equals(action)) {
            String filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
            if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
               // A non-empty error message is shown in the error_message format. Otherwise the
               // plain ERROR label is used.
               if (errorMessage != null && errorMessage.length() > 0) {
                  Podcast25964_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
               } else {
                  Podcast25964_Episode.this.setStatusText(CacheState.ERROR);
               }

               if (Podcast25964_Episode.this.downloadProgress == null) {
                  Podcast25964_Episode.this.downloadProgress = (ProgressBar)Podcast25964_Episode.this.findViewById(R.id.download_progress);
               }

               if (Podcast25964_Episode.this.downloadProgress != null) {
                  Podcast25964_Episode.this.downloadProgress.setVisibility(View.GONE);
               }

               Podcast25964_Episode.this.updateMenuItems();
            }
         }

      }
   }

   /**
    * Reacts to cache service broadcasts. LOADED counts only for this screen's cache file. All
    * other broadcasts count only when their URL equals the shown file; STATUS_CHANGE reads the URL
    * from FILE, the rest from FROM_URI. Each refreshes the status text and menu items, and a
    * completed download may also start playback.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.LOADED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILENAME");
            if (cacheFile != null && cacheFile.equals("Podcast25964_cache.dat")) {
               Podcast25964_Episode.this.updateMenuItems();
            }
         } else {
            String filePath;
            // DOWNLOADING only changes which download and cancel entries are visible.
            if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADING".equals(action)) {
               filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
               if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
                  Podcast25964_Episode.this.updateMenuItems();
               }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app668938.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
               filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
               if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
                  if (Podcast25964_Episode.this.downloadProgress == null) {
                     Podcast25964_Episode.this.downloadProgress = (ProgressBar)Podcast25964_Episode.this.findViewById(R.id.download_progress);
                  }

                  if (Podcast25964_Episode.this.downloadProgress != null) {
                     Podcast25964_Episode.this.downloadProgress.setVisibility(View.GONE);
                  }

                  Podcast25964_Episode.this.updateMenuItems();
                  // With autoplay, the cache entry is marked PLAYING, together with the service
                  // position when the service is playing or paused on this track, and the shown
                  // track is played. Without autoplay it is marked DOWNLOADED instead.
                  boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app668938.extra.AUTOPLAY", false);
                  if (autoplay) {
                     // The PLAY intent carries only the track index and player type, with no
                     // SEEK_TO.
                     Intent playIntent = new Intent("com.mivorio.dev245803.app668938.audio.action.PLAY", null, Podcast25964_Episode.this.getApplicationContext(), AudioService.class);
                     Podcast25964_Episode.this.setStatusText(CacheState.PLAYING);
                     if (Podcast25964_Episode.this.audioCacheService != null && Podcast25964_Episode.this.playlist != null) {
                        // -1 means the service is not playing or paused on this track. Then the
                        // state is updated without a position.
                        int position = -1;
                        if (Podcast25964_Episode.this.isCurrentTrackPlaying() && Podcast25964_Episode.this.audioService.isPrepared()) {
                           position = Podcast25964_Episode.this.audioService.getPosition();
                        }

                        if (position != -1) {
                           Podcast25964_Episode.this.audioCacheService.setPositionAndState(filePath, position, CacheState.PLAYING);
                        } else {
                           Podcast25964_Episode.this.audioCacheService.setStatus(filePath, CacheState.PLAYING);
                        }
                     }

                     playIntent.putExtra("com.mivorio.dev245803.app668938.extra.TRACK_INDEX", Podcast25964_Episode.this.trackIndex);
                     playIntent.putExtra("com.mivorio.dev245803.app668938.extra.PLAYER_TYPE", 2);
                     Podcast25964_Episode.this.startAudioService(playIntent);
                  } else {
                     Podcast25964_Episode.this.setStatusText(CacheState.DOWNLOADED);
                     if (Podcast25964_Episode.this.audioCacheService != null && Podcast25964_Episode.this.playlist != null) {
                        int position = -1;
                        if (Podcast25964_Episode.this.isCurrentTrackPlaying() && Podcast25964_Episode.this.audioService.isPrepared()) {
                           // The live position is kept only when the service is prepared on this
                           // track, so the cached resume point matches what is playing.
                           position = Podcast25964_Episode.this.audioService.getPosition();
                        }

                        if (position != -1) {
                           Podcast25964_Episode.this.audioCacheService.setPositionAndState(filePath, position, CacheState.DOWNLOADED);
                        } else {
                           Podcast25964_Episode.this.audioCacheService.setStatus(filePath, CacheState.DOWNLOADED);
                        }
                     }
                  }
               }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.DELETED".equals(action)) {
               filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
               if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
                  // "Deleted" shows for 4500 ms. The status is then rebuilt from the service
                  // (playing or paused) or from the cache state, and the menus are refreshed.
                  Podcast25964_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                  if (Podcast25964_Episode.this.handler != null) {
                     Podcast25964_Episode.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           if (Podcast25964_Episode.this.audioService != null) {
                              if (Podcast25964_Episode.this.audioService.isPlaying()) {
                                 Podcast25964_Episode.this.setStatusText(CacheState.PLAYING);
                              } else if (Podcast25964_Episode.this.audioService.isPaused()) {
                                 Podcast25964_Episode.this.setStatusText(CacheState.PAUSED);
                              } else if (Podcast25964_Episode.this.audioCacheService != null) {
                                 Podcast25964_Episode.this.setStatusText(Podcast25964_Episode.this.audioCacheService.getStatus(Podcast25964_Episode.this.getCurrentFileUrl()));
                              }
                           } else if (Podcast25964_Episode.this.audioCacheService != null) {
                              Podcast25964_Episode.this.setStatusText(Podcast25964_Episode.this.audioCacheService.getStatus(Podcast25964_Episode.this.getCurrentFileUrl()));
                           }

                           Podcast25964_Episode.this.updateMenuItems();
                        }
                     }, 4500L);
                  }

                  Toast.makeText(Podcast25964_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.CANCELLED".equals(action)) {
               filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
               if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
                  Podcast25964_Episode.this.setStatusText(CacheState.CANCELLED);
                  Podcast25964_Episode.this.updateMenuItems();
               }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.ERROR".equals(action)) {
               filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FROM_URI");
               if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
                  String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                     Podcast25964_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                  } else {
                     Podcast25964_Episode.this.setStatusText(CacheState.ERROR);
                  }

                  Podcast25964_Episode.this.updateMenuItems();
               }
            } else if ("com.mivorio.dev245803.app668938.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
               // The new state name is turned into a CacheState and shown. A broadcast without a
               // STATUS extra is ignored.
               filePath = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.FILE");
               if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast25964_Episode.this.getCurrentFileUrl())) {
                  String stateText = intent.getStringExtra("com.mivorio.dev245803.app668938.extra.STATUS");
                  if (stateText != null) {
                     CacheState state = CacheState.valueOf(stateText);
                     Podcast25964_Episode.this.setStatusText(state);
                     Podcast25964_Episode.this.updateMenuItems();
                  }
               }
            }
         }

      }
   }
}
