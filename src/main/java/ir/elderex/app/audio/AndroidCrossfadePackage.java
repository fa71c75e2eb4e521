/*
 * Gives React Native's host one native module, a fresh AndroidCrossfadeModule bound to the passed
 * context, and no view managers.
 */
package ir.elderex.app.audio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers AndroidCrossfadeModule with React Native's host; it has no view managers. */
public class AndroidCrossfadePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new module, so every host context gets its own instance.
    return Collections.singletonList(new AndroidCrossfadeModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
