package device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device WebView's service worker controller, which Robolectric lacks: it does nothing. */
@Implements(ServiceWorkerController.class)
public class ServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // The settings come back as null and a client that is set is dropped, unlike the platform
        // controller.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
