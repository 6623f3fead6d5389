// Stand-in for the VPN device under Robolectric: VpnService.Builder's String overloads need
// InetAddress.parseNumericAddress, which Robolectric lacks, addDisallowedApplication needs the system's package
// service, and establish() returns null there.
// This shadow takes the addresses as given and hands out the descriptor of a pipe as the TUN interface.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, reads on the returned descriptor hit end of stream at once,
        // unlike a real TUN, which blocks until a packet arrives.
        pipe[1].close();
        return pipe[0];
    }
}
