// Stand-in for Flutter's method call handler (minified name m1.k): answers the calls of one channel.
package m1;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public interface k {
    void v(o0.e0_2 call, l1.k result)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException;
}
