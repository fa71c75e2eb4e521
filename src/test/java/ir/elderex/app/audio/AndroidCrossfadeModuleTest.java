/*
 * Drives AndroidCrossfadeModule on Robolectric's main looper as JavaScript would, recording each
 * promise settlement through JsPromise and reading the shadowed MediaPlayers the module creates.
 * The clock only moves inside idle, so a call followed by idle(0) runs posted work without letting
 * a prepare delay or fade time pass. Tests check prepare, the fade ramps, stop, position and the
 * host pause, resume, destroy and invalidate lifecycle.
 */
package ir.elderex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AndroidCrossfadeModuleTest {
  private static final String URL = "https://media.example/a.mp3";
  private static final String OTHER_URL = "https://media.example/b.mp3";

  /**
   * Filled by the create listener in creation order, so index 0 is the first player the module
   * makes, 1 the next.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  private BridgeReactContext host;
  private AndroidCrossfadeModule module;

  @Before
  public void setUp() {
    // Every source lasts 60 000 ms and takes 100 ms to prepare, so prepare's idle(100) is just
    // long enough for a prepare to finish.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 100));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    host = new BridgeReactContext(RuntimeEnvironment.getApplication());
    List<NativeModule> modules = new AndroidCrossfadePackage().createNativeModules(host);
    module = (AndroidCrossfadeModule) modules.get(0);
    // The module starts in the foreground; the pause tests rely on this.
    host.onHostResume(null);
  }

  // Registration

  @Test
  public void packageRegistersTheModuleAndNoViewManagers() {
    List<NativeModule> modules = new AndroidCrossfadePackage().createNativeModules(host);
    assertEquals(1, modules.size());
    assertEquals("AndroidCrossfadePlayer", modules.get(0).getName());
    assertTrue(new AndroidCrossfadePackage().createViewManagers(host).isEmpty());
  }

  // prepare

  @Test
  public void prepareResolvesTrueAndKeepsThePlayerForTheSameUrl() {
    assertEquals(List.of("resolve true"), prepare(URL));
    assertEquals(State.PREPARED, state(0));
    assertEquals(List.of("resolve true"), prepare(URL));
    assertEquals(1, players.size());
  }

  @Test
  public void anotherUrlRejectsThePendingPrepareAndReplacesIt() {
    JsPromise first = new JsPromise(null);
    module.prepare(URL, first.promise);
    // Runs posted work at the same clock time, leaving the first prepare pending when the second
    // URL arrives.
    idle(0);
    assertEquals(List.of("resolve true"), prepare(OTHER_URL));
    assertEquals(List.of("reject prepare_replaced: Crossfade preparation was replaced."), first.settlements);
    assertEquals(State.END, state(0));
    assertEquals(State.PREPARED, state(1));
  }

  @Test
  public void blankOrFailingSourcesAreRejected() {
    assertEquals(List.of("reject invalid_url: A playback URL is required."), prepare(" "));

    // Makes setting this source throw, so the prepare fails before the player's asynchronous
    // prepare starts.
    DataSource failing = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL));
    ShadowMediaPlayer.addException(failing, new IOException("unreadable"));
    assertEquals(List.of("reject prepare_failed: Could not prepare crossfade player."), prepare(URL));

    JsPromise preparing = new JsPromise(null);
    module.prepare(OTHER_URL, preparing.promise);
    idle(0);
    // Fires the player's error listener with what=1 and extra=2, which the rejection message is
    // expected to carry.
    shadowOf(players.get(1)).invokeErrorListener(1, 2);
    assertEquals(
      List.of("reject prepare_failed: Could not prepare crossfade player. what=1 extra=2"),
      preparing.settlements
    );
    assertEquals(State.END, state(1));
  }

  // startFadeIn

  @Test
  public void fadeInRampsFromZeroToTheClampedTarget() {
    prepare(URL);
    JsPromise fadeIn = new JsPromise(null);
    // A target of 1.5 is expected to be clamped to 1.
    module.startFadeIn(1_000, 1.5, fadeIn.promise);
    idle(0);
    assertEquals(State.STARTED, state(0));
    assertEquals(0f, volume(0), 0f);
    idle(500);
    // Halfway through a 1000 ms ramp the volume should be near 0.5; the 0.05 tolerance allows for
    // the ramp moving in steps.
    assertEquals(0.5f, volume(0), 0.05f);
    // The fade-in promise only settles once the ramp ends.
    assertTrue(fadeIn.settlements.isEmpty());
    idle(500);
    assertEquals(1f, volume(0), 0f);
    assertEquals(List.of("resolve true"), fadeIn.settlements);
  }

  @Test
  public void fadeInWithoutAPreparedPlayerOrFailingToStartIsRejected() {
    JsPromise unprepared = new JsPromise(null);
    module.startFadeIn(100, 1, unprepared.promise);
    idle(0);
    assertEquals(List.of("reject not_prepared: No prepared crossfade player is available."), unprepared.settlements);

    prepare(URL);
    // EMULATE makes a call in a wrong state fail as on a device, so start() from END is expected
    // to reject with start_failed.
    shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    shadowOf(players.get(0)).setState(State.END);
    JsPromise failing = new JsPromise(null);
    module.startFadeIn(100, 1, failing.promise);
    idle(0);
    assertEquals(List.of("reject start_failed: Could not start the crossfade player."), failing.settlements);
  }

  @Test
  public void watchdogReleasesThePlayerOneSecondAfterAnAudibleFadeIn() {
    prepare(URL);
    module.startFadeIn(500, 1, new JsPromise(null).promise);
    // The ramp ends at 500 ms; the player must still run at 1400 ms and be released by 1600 ms,
    // about one second after the ramp.
    idle(1_400);
    assertEquals(State.STARTED, state(0));
    idle(200);
    assertEquals(State.END, state(0));

    prepare(OTHER_URL);
    // A target of 0 is inaudible, so no release is expected even after 3 s.
    module.startFadeIn(500, 0, new JsPromise(null).promise);
    idle(3_000);
    assertEquals(State.STARTED, state(1));
  }

  // fadeOutAndStop

  @Test
  public void fadeOutRampsFromFullVolumeAndReleasesThePlayer() {
    // Fading out with no player is expected to resolve true at once.
    assertEquals(List.of("resolve true"), fadeOut(0));
    prepare(URL);
    module.startFadeIn(0, 0.3, new JsPromise(null).promise);
    JsPromise fadeOut = new JsPromise(null);
    module.fadeOutAndStop(400, fadeOut.promise);
    idle(0);
    // The fade-out is expected to start from full volume, not from the 0.3 fade-in target.
    assertEquals(1f, volume(0), 0f);
    idle(400);
    assertEquals(0f, volume(0), 0f);
    assertEquals(State.END, state(0));
    assertEquals(List.of("resolve true"), fadeOut.settlements);
  }

  @Test
  public void aNewerRampResolvesTheOlderOneFalse() {
    prepare(URL);
    JsPromise fadeIn = new JsPromise(null);
    module.startFadeIn(1_000, 1, fadeIn.promise);
    idle(200);
    // A fade-out started 200 ms into a fade-in should settle the fade-in false.
    assertEquals(List.of("resolve true"), fadeOut(200));
    assertEquals(List.of("resolve false"), fadeIn.settlements);
  }

  // stop

  @Test
  public void stopCancelsAPendingPrepareAndResolvesTrue() {
    JsPromise pending = new JsPromise(null);
    module.prepare(URL, pending.promise);
    JsPromise stop = new JsPromise(null);
    // Called before any idle, so the prepare is still pending when stop arrives.
    module.stop(stop.promise);
    idle(0);
    assertEquals(List.of("reject prepare_cancelled: Crossfade preparation was cancelled."), pending.settlements);
    assertEquals(List.of("resolve true"), stop.settlements);
    assertEquals(State.END, state(0));
  }

  // getPosition

  @Test
  public void positionIsThePlayingPositionOrZeroWithoutAPlayer() {
    assertEquals(List.of("resolve 0"), position());
    prepare(URL);
    module.startFadeIn(0, 1, new JsPromise(null).promise);
    idle(300);
    // Playback started at once by the zero-length fade-in, so 300 ms of looper time is expected to
    // read as 300.
    assertEquals(List.of("resolve 300"), position());
  }

  // Host lifecycle

  @Test
  public void pauseRefusesCallsAndReleasesUntilResume() {
    JsPromise pending = new JsPromise(null);
    module.prepare(URL, pending.promise);
    idle(0);
    host.onHostPause();
    idle(0);
    assertEquals(
      List.of("reject prepare_cancelled: Crossfade preparation was cancelled in the background."),
      pending.settlements
    );
    assertEquals(State.END, state(0));
    // While paused, prepare is expected to resolve false instead of rejecting, and no player is
    // created, which is why the next one is index 1.
    assertEquals(List.of("resolve false"), prepare(URL));

    host.onHostResume(null);
    prepare(URL);
    // Destroy is expected to release the player as pause does.
    host.onHostDestroy();
    idle(0);
    assertEquals(State.END, state(1));
  }

  @Test
  public void fadeInWhilePausedResolvesFalseAndDropsThePreparedPlayer() {
    prepare(URL);
    host.onHostPause();
    JsPromise fadeIn = new JsPromise(null);
    module.startFadeIn(100, 1, fadeIn.promise);
    idle(0);
    assertEquals(List.of("resolve false"), fadeIn.settlements);
    assertEquals(State.END, state(0));
  }

  @Test
  public void invalidateUnhooksTheModuleFromTheHost() {
    prepare(URL);
    // After invalidate, resuming the host should no longer reach the module, so prepare still
    // resolves false.
    module.invalidate();
    host.onHostResume(null);
    idle(0);
    assertEquals(State.END, state(0));
    assertEquals(List.of("resolve false"), prepare(URL));
  }

  private List<String> prepare(String url) {
    JsPromise promise = new JsPromise(null);
    module.prepare(url, promise.promise);
    // Waits out the 100 ms preparation delay set in setUp, so a successful prepare has settled by
    // the time its list is returned.
    idle(100);
    return promise.settlements;
  }

  private List<String> fadeOut(long durationMs) {
    JsPromise promise = new JsPromise(null);
    module.fadeOutAndStop(durationMs, promise.promise);
    // Idles exactly the fade duration, so a ramp started here has ended before the settlements are
    // read.
    idle(durationMs);
    return promise.settlements;
  }

  private List<String> position() {
    JsPromise promise = new JsPromise(null);
    module.getPosition(promise.promise);
    idle(0);
    return promise.settlements;
  }

  private void idle(long ms) {
    // Runs main-looper tasks that fall due within the window while advancing the clock by ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private State state(int index) {
    return shadowOf(players.get(index)).getState();
  }

  private float volume(int index) {
    // Reads only the left channel as the player's volume.
    return shadowOf(players.get(index)).getLeftVolume();
  }
}
