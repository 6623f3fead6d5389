// Stand-in for Flutter's activity: hosts the method channels, one handler per channel name, and hands each
// call that the UI sends to its handler.
package support;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    private final Map<String, m1.k> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, m1.k handler) {
        handlers.put(channel, handler);
    }

    public void invokeMethod(String channel, o0.e0_2 call, l1.k result) {
        m1.k handler = handlers.get(channel);
        if (handler == null) {
            result.b();
            return;
        }
        try {
            handler.v(call, result);
        } catch (Exception e) {
            // Any exception becomes an "error" reply with null details, whereas Flutter also
            // attaches the stack trace.
            result.a("error", e.getMessage(), null);
        }
    }
}
