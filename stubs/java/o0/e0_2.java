// Stand-in for Flutter's method call (minified name o0.e0_2): a method name and its arguments map.
package o0;

import java.util.Map;

public final class e0_2 {
    public final Object d;
    public final Map<String, Object> arguments;

    public e0_2(String method, Map<String, Object> arguments) {
        this.d = method;
        this.arguments = arguments;
    }

    public Object A(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
