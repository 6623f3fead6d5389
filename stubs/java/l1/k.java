// Stand-in for Flutter's method call result (minified name l1.k): the reply to one call.
package l1;

import callback.PermissionCallback;

public interface k extends PermissionCallback {
    void d(Object value);

    void a(String code, String message, Object details);

    void b();

    @Override
    default void onResult(boolean granted) {
        d(granted);
    }
}
