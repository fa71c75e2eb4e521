/*
 * Exposes an Android MediaPlayer to React Native as a single-track player that fades in and out.
 * JavaScript calls prepare, then startFadeIn, and later fadeOutAndStop or stop. Each bridge call
 * is posted to the main looper, so all player fields are read and written on one thread. A player
 * that is still loading sits in a separate preparing slot and becomes the current player only when
 * its prepared callback runs. A counter token makes old volume ramps stop, and a watchdog releases
 * an audible player shortly after its fade duration ends.
 */
package ir.elderex.app.audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;

public class AndroidCrossfadeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private static final String MODULE_NAME = "AndroidCrossfadePlayer";
  /**
   * Added to the fade duration to set the watchdog delay; for example, a 3000 ms fade-in releases
   * the player at 4000 ms if it is still current.
   */
  private static final int PLAYBACK_WATCHDOG_GRACE_MS = 1_000;
  /**
   * At 40 ms a 1000 ms ramp makes about 25 volume updates, and the last one reaches the target
   * exactly because progress is capped at 1.
   */
  private static final int RAMP_STEP_MS = 40;

  private final ReactApplicationContext reactContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Lifecycle callbacks write this flag and posted runnables read it; volatile makes each read see
   * the latest write from another thread.
   */
  private volatile boolean hostResumed;
  /**
   * Holds the player whose prepareAsync is still pending, with the promise it must settle;
   * prepareOnMain releases any earlier one first, so there is at most one.
   */
  private MediaPlayer preparingPlayer;
  private Promise preparingPromise;
  private MediaPlayer player;
  private Promise activeRampPromise;
  private Runnable playbackWatchdog;
  private String preparedUrl;
  /**
   * True only while player is the instance whose prepared callback ran for preparedUrl;
   * releasePlayer clears all three together.
   */
  private boolean prepared;
  // Incremented to invalidate any running volume ramp.
  private int rampToken;

  public AndroidCrossfadeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Taken from the context so a module created while the app is already in the foreground
    // accepts prepare at once.
    hostResumed = reactContext.getLifecycleState() == LifecycleState.RESUMED;
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void prepare(String url, Promise promise) {
    mainHandler.post(() -> prepareOnMain(url, promise));
  }

  @ReactMethod
  public void startFadeIn(double durationMs, double targetVolume, Promise promise) {
    mainHandler.post(() -> {
      // In the background the prepared player is dropped and the call resolves false instead of
      // rejecting, so callers can tell a skipped start from a failure.
      if (!hostResumed) {
        releaseCurrentPlayer();
        promise.resolve(false);
        return;
      }

      if (!prepared || player == null) {
        promise.reject("not_prepared", "No prepared crossfade player is available.");
        return;
      }

      try {
        // Starts silent so the ramp begins at 0 with no audible jump.
        player.setVolume(0f, 0f);
        player.start();
        // The watchdog is set only for audible fades, with the rounded duration; a negative
        // duration counts as 0.
        if (targetVolume > 0) {
          schedulePlaybackWatchdog(player, Math.max(0, Math.round(durationMs)));
        }
      } catch (Exception error) {
        releasePlayer(player);
        promise.reject("start_failed", "Could not start the crossfade player.", error);
        return;
      }

      // The promise resolves true when the ramp reaches its target, or false if another ramp or a
      // release replaces it first.
      rampVolume(
        player,
        0f,
        clampVolume((float) targetVolume),
        Math.max(0, Math.round(durationMs)),
        promise,
        () -> {}
      );
    });
  }

  @ReactMethod
  public void fadeOutAndStop(double durationMs, Promise promise) {
    mainHandler.post(() -> {
      if (player == null) {
        promise.resolve(true);
        return;
      }

      // Captured so the completion step releases this exact player. The ramp always starts from
      // full volume, whatever the level is now.
      MediaPlayer target = player;
      rampVolume(
        target,
        1f,
        0f,
        Math.max(0, Math.round(durationMs)),
        promise,
        () -> releasePlayer(target)
      );
    });
  }

  @ReactMethod
  public void stop(Promise promise) {
    mainHandler.post(() -> {
      // Rejects any pending prepare with prepare_cancelled, then reports success.
      releaseAllPlayers("prepare_cancelled", "Crossfade preparation was cancelled.");
      promise.resolve(true);
    });
  }

  @ReactMethod
  public void getPosition(Promise promise) {
    mainHandler.post(() -> {
      if (player == null) {
        promise.resolve(0);
        return;
      }

      try {
        promise.resolve(player.getCurrentPosition());
      } catch (Exception error) {
        promise.resolve(0);
      }
    });
  }

  @Override
  public void onHostResume() {
    hostResumed = true;
  }

  @Override
  public void onHostPause() {
    // The flag is cleared at once so queued prepare and startFadeIn runnables see it; the release
    // itself runs later on the main looper.
    hostResumed = false;
    mainHandler.post(() ->
      releaseAllPlayers(
        "prepare_cancelled",
        "Crossfade preparation was cancelled in the background."
      )
    );
  }

  @Override
  public void onHostDestroy() {
    hostResumed = false;
    mainHandler.post(() ->
      releaseAllPlayers("prepare_cancelled", "Crossfade preparation was cancelled.")
    );
  }

  @Override
  public void invalidate() {
    hostResumed = false;
    // The listener is removed before the posted release so no later lifecycle callback reaches
    // this module.
    reactContext.removeLifecycleEventListener(this);
    mainHandler.post(() ->
      releaseAllPlayers("prepare_cancelled", "Crossfade preparation was cancelled.")
    );
    super.invalidate();
  }

  private void prepareOnMain(String url, Promise promise) {
    if (!hostResumed) {
      promise.resolve(false);
      return;
    }

    if (url == null || url.trim().isEmpty()) {
      promise.reject("invalid_url", "A playback URL is required.");
      return;
    }

    // The same URL that is already prepared is reused without loading it again.
    if (prepared && player != null && url.equals(preparedUrl)) {
      promise.resolve(true);
      return;
    }

    // Otherwise the current player and any pending preparation are replaced, and the pending
    // promise is rejected with prepare_replaced.
    releaseCurrentPlayer();
    releasePreparingPlayer(
      "prepare_replaced",
      "Crossfade preparation was replaced."
    );

    MediaPlayer target = new MediaPlayer();
    preparingPlayer = target;
    preparingPromise = promise;
    try {
      target.setAudioAttributes(
        new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      );
      target.setVolume(0f, 0f);
      target.setOnPreparedListener(mediaPlayer -> {
        // A callback from a player that was replaced or cancelled only releases that player and
        // leaves the current state alone.
        if (preparingPlayer != mediaPlayer) {
          releasePlayer(mediaPlayer);
          return;
        }

        preparingPlayer = null;
        preparingPromise = null;
        player = mediaPlayer;
        preparedUrl = url;
        prepared = true;
        // Once playback ends or fails, the player is released and the prepared state is cleared,
        // so a later startFadeIn rejects with not_prepared.
        mediaPlayer.setOnCompletionListener(completedPlayer -> releasePlayer(completedPlayer));
        mediaPlayer.setOnErrorListener((errorPlayer, what, extra) -> {
          releasePlayer(errorPlayer);
          return true;
        });
        promise.resolve(true);
      });
      target.setOnErrorListener((mediaPlayer, what, extra) -> {
        if (preparingPlayer != mediaPlayer) {
          releasePlayer(mediaPlayer);
          return true;
        }

        preparingPlayer = null;
        preparingPromise = null;
        releasePlayer(mediaPlayer);
        promise.reject(
          "prepare_failed",
          "Could not prepare crossfade player. what=" + what + " extra=" + extra
        );
        return true;
      });
      target.setDataSource(reactContext.getApplicationContext(), Uri.parse(url));
      target.prepareAsync();
    } catch (Exception error) {
      // The slot is cleared only if it still belongs to this attempt.
      if (preparingPlayer == target) {
        preparingPlayer = null;
        preparingPromise = null;
      }
      releasePlayer(target);
      promise.reject("prepare_failed", "Could not prepare crossfade player.", error);
    }
  }

  private void rampVolume(
    MediaPlayer targetPlayer,
    float fromVolume,
    float toVolume,
    long durationMs,
    Promise promise,
    Runnable onComplete
  ) {
    // Cancelling resolves the earlier ramp's promise false and bumps the token, so that ramp's
    // pending steps exit without effect.
    cancelVolumeRamp();
    int token = rampToken;
    activeRampPromise = promise;

    // With zero or negative duration the volume is set at once and the ramp completes at once.
    if (durationMs <= 0) {
      setPlayerVolume(targetPlayer, toVolume);
      completeVolumeRamp(token, onComplete);
      return;
    }

    long startedAt = SystemClock.uptimeMillis();
    Runnable step = new Runnable() {
      @Override
      public void run() {
        // Stale steps stop quietly, either because the token changed or because this player is no
        // longer current.
        if (token != rampToken || player != targetPlayer) {
          return;
        }

        // Progress comes from elapsed time, not step count, so late steps don't lengthen the fade;
        // going from 0 to 0.8 over 1000 ms gives 0.4 at 500 ms.
        float progress = Math.min(1f, (float) (SystemClock.uptimeMillis() - startedAt) / durationMs);
        float volume = fromVolume + ((toVolume - fromVolume) * progress);
        setPlayerVolume(targetPlayer, volume);

        if (progress >= 1f) {
          completeVolumeRamp(token, onComplete);
          return;
        }
        mainHandler.postDelayed(this, RAMP_STEP_MS);
      }
    };
    mainHandler.post(step);
  }

  private void completeVolumeRamp(int token, Runnable onComplete) {
    // A ramp that has been replaced does not run its completion.
    if (token != rampToken) return;

    Promise promise = activeRampPromise;
    activeRampPromise = null;
    // onComplete runs before the resolve, so fadeOutAndStop releases the player before JavaScript
    // sees true. activeRampPromise is already null, so the cancel inside releasePlayer cannot
    // resolve it a second time.
    onComplete.run();
    if (promise != null) promise.resolve(true);
  }

  private void cancelVolumeRamp() {
    rampToken++;
    Promise promise = activeRampPromise;
    activeRampPromise = null;
    if (promise != null) promise.resolve(false);
  }

  // Releases the player if it is still current shortly after the expected duration.
  private void schedulePlaybackWatchdog(MediaPlayer targetPlayer, long expectedDurationMs) {
    // Only one watchdog is ever pending.
    cancelPlaybackWatchdog();
    playbackWatchdog = () -> {
      // The watchdog does nothing if another player has replaced this one.
      if (player == targetPlayer) {
        releasePlayer(targetPlayer);
      }
    };
    mainHandler.postDelayed(
      playbackWatchdog,
      expectedDurationMs + PLAYBACK_WATCHDOG_GRACE_MS
    );
  }

  private void cancelPlaybackWatchdog() {
    if (playbackWatchdog != null) {
      mainHandler.removeCallbacks(playbackWatchdog);
      playbackWatchdog = null;
    }
  }

  private void releaseCurrentPlayer() {
    if (player != null) releasePlayer(player);
  }

  private void releaseAllPlayers(String cancelReason, String cancelMessage) {
    releaseCurrentPlayer();
    releasePreparingPlayer(cancelReason, cancelMessage);
  }

  private void releasePreparingPlayer(String reason, String message) {
    if (preparingPlayer == null) return;

    MediaPlayer preparing = preparingPlayer;
    Promise promise = preparingPromise;
    preparingPlayer = null;
    preparingPromise = null;
    releasePlayer(preparing);
    if (promise != null) promise.reject(reason, message);
  }

  private void releasePlayer(MediaPlayer playerToRelease) {
    // Ramps and the watchdog belong only to the current player, so they are cancelled only when
    // that player is released.
    if (player == playerToRelease) {
      cancelVolumeRamp();
      cancelPlaybackWatchdog();
    }
    try {
      // Listeners are detached first so a released player's callbacks no longer reach this module.
      playerToRelease.setOnPreparedListener(null);
      playerToRelease.setOnErrorListener(null);
      playerToRelease.setOnCompletionListener(null);
      // stop and release are caught separately so release still runs when stop throws, as it does
      // on a player that has not been prepared.
      playerToRelease.stop();
    } catch (Exception ignored) {
    }

    try {
      playerToRelease.release();
    } catch (Exception ignored) {
    }

    if (player == playerToRelease) {
      player = null;
      preparedUrl = null;
      prepared = false;
    }

    // The preparing slot is cleared here without settling its promise; releasePreparingPlayer
    // rejects that promise when a rejection is needed.
    if (preparingPlayer == playerToRelease) {
      preparingPlayer = null;
      preparingPromise = null;
    }
  }

  private void setPlayerVolume(MediaPlayer playerToVolume, float volume) {
    try {
      // Values are limited to 0 to 1, so 1.3 becomes 1 and -0.2 becomes 0.
      float clamped = clampVolume(volume);
      playerToVolume.setVolume(clamped, clamped);
    } catch (Exception ignored) {
    }
  }

  private float clampVolume(float volume) {
    return Math.max(0f, Math.min(1f, volume));
  }
}
