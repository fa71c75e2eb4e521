package ir.elderex.app.audio;

import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The JavaScript side's promise: records each way the module settles it, as "resolve VALUE" or
 * "reject CODE: MESSAGE", and prints it when given a label.
 */
final class JsPromise {
  /**
   * Entries are kept in call order. A promise settled twice shows two entries, so one-element
   * assertions also prove a single settlement.
   */
  final List<String> settlements = new ArrayList<>();
  final Promise promise;

  JsPromise(String label) {
    promise = (Promise) Proxy.newProxyInstance(
      Promise.class.getClassLoader(),
      new Class<?>[] {Promise.class},
      (proxy, method, args) -> {
        // Every method other than resolve is recorded as reject using its first two arguments.
        String settlement = method.getName().equals("resolve")
          ? "resolve " + args[0]
          : "reject " + args[0] + ": " + args[1];
        settlements.add(settlement);
        if (label != null) System.out.println(label + " -> " + settlement);
        // Promise methods return void.
        return null;
      }
    );
  }
}
