package ir.elderex.app.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays React Native's host for AndroidCrossfadeModule, which can't run off a device: it registers
 * the module through AndroidCrossfadePackage and calls its bridge methods as JavaScript would.
 * Robolectric's ShadowMediaPlayer plays the device's decoder. Run: mvn -q test -Dtest=CrossfadeExample
 */
@RunWith(RobolectricTestRunner.class)
public class CrossfadeExample {
  @Test
  public void run() {
    // The device's part: every source lasts a minute and takes 200 ms to prepare.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 200));
    BridgeReactContext host = new BridgeReactContext(RuntimeEnvironment.getApplication());
    AndroidCrossfadeModule player =
      (AndroidCrossfadeModule) new AndroidCrossfadePackage().createNativeModules(host).get(0);
    host.onHostResume(null);

    // These three prepares run before any time passes, so the second replaces the first.
    player.prepare("https://media.example/first.mp3", new JsPromise("prepare(first)").promise);
    player.prepare("https://media.example/second.mp3", new JsPromise("prepare(second)").promise);
    player.prepare("", new JsPromise("prepare('')").promise);
    // 500 ms covers the 200 ms preparation.
    advance(500);
    player.startFadeIn(1_000, 1, new JsPromise("startFadeIn(1000, 1)").promise);
    // Positions are read at 400, 800 and 1200 ms. The 1000 ms fade-in has ended before the last
    // read.
    for (int i = 0; i < 3; i++) {
      advance(400);
      player.getPosition(new JsPromise("getPosition()").promise);
    }
    player.fadeOutAndStop(300, new JsPromise("fadeOutAndStop(300)").promise);
    advance(500);
    // In the background, the prepare below resolves false.
    host.onHostPause();
    player.prepare("https://media.example/first.mp3", new JsPromise("prepare(first) in background").promise);
    advance(100);
  }

  private static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
}
