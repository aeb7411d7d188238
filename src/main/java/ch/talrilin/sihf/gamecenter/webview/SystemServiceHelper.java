/*
 * Looks up a system service by class on behalf of MessagingService and returns it untyped for the
 * caller to cast.
 */
package ch.talrilin.sihf.gamecenter.webview;

import ch.talrilin.sihf.gamecenter.messaging.MessagingService;

public final class SystemServiceHelper {

    public static Object getService(MessagingService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

}
