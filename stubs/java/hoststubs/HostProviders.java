/*
 * Shared piece of the stand-ins for the Android host's content providers that Robolectric does not have
 * (ContactsProvider, MediaProvider): installing one in the running Robolectric host, as Android has it
 * installed on a device, and narrowing a caller's selection to the row a URI names.
 */
package hoststubs;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

final class HostProviders {
    private HostProviders() {
    }

    /** Installs the provider under its authority in the running Robolectric host (the host's part on a device). */
    static void register(ContentProvider provider, String authority) {
        try {
            Context context = (Context) Class.forName("org.robolectric.RuntimeEnvironment")
                    .getMethod("getApplication").invoke(null);
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.exported = true;
            provider.attachInfo(context, info);
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, ContentProvider.class)
                    .invoke(null, authority, provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Robolectric host to register the " + authority + " provider in", e);
        }
    }

    /** Both selections (either may be empty). */
    static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    /** Both argument lists, a's first (either may be null). */
    static String[] concat(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
