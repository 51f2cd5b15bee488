/*
 * Publishes a fake INetworkStatsService binder through Robolectric's ShadowServiceManager, built
 * from dynamic proxies. Its openSessionForUsageStats returns a session whose
 * getHistoryIntervalForUid answers with a one-hour-bucket NetworkStatsHistory. That history holds
 * the bytes set through setUsage for the template's network and the queried uid, or nothing if
 * none were set. The byte table is static and shared; install clears it, so setUsage calls count
 * only if made after install. Every other method on either proxy returns null.
 */
package com.talvovan.speed.internetspeedmeter.data.usage;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's network statistics service, which Robolectric does not publish: it answers each
 * per-uid query with the bytes set here for that network ("wifi", or a SIM's subscriber id).
 */
public class FakeNetworkStatsService {

    /**
     * Keyed "network:uid", for example "wifi:10101" or "001:10101"; each value is {rxBytes,
     * txBytes}.
     */
    private static final Map<String, long[]> usage = new HashMap<>();

    public static void install() {
        usage.clear();
        final INetworkStatsSession session = (INetworkStatsSession) proxy(INetworkStatsSession.class, (method, args) -> {
            // Every session method but this one returns null.
            if (!method.equals("getHistoryIntervalForUid")) {
                return null;
            }
            NetworkTemplate template = (NetworkTemplate) args[0];
            // A Wi-Fi template maps to "wifi"; any other match rule uses its subscriber ids joined
            // by commas, so a single-SIM template gives just that id, such as "001".
            String network = template.getMatchRule() == NetworkTemplate.MATCH_WIFI ? "wifi"
                    : String.join(",", template.getSubscriberIds());
            // args[1] is taken as the uid, so "001" and 10101 make the key "001:10101".
            long[] bytes = usage.get(network + ":" + args[1]);
            // Buckets span 3600 * 1000 ms, one hour.
            NetworkStatsHistory history = new NetworkStatsHistory(3600 * 1000L);
            if (bytes != null) {
                // Arguments 5 and 6 are taken as the queried interval's start and end, and all the
                // bytes are spread across that span.
                history.recordData((long) args[5], (long) args[6], bytes[0], bytes[1]);
            }
            return history;
        });
        INetworkStatsService service = (INetworkStatsService) proxy(INetworkStatsService.class,
                (method, args) -> method.equals("openSessionForUsageStats") ? session : null);
        // Registered under NETWORK_STATS_SERVICE, so code that looks up that service name gets
        // this proxy.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, service);
    }

    /**
     * A second call for the same network and uid replaces the earlier bytes.
     */
    public static void setUsage(String network, int uid, long rxBytes, long txBytes) {
        usage.put(network + ":" + uid, new long[]{rxBytes, txBytes});
    }

    /**
     * Receives only the method name, so overloads with the same name get the same answer.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * hashCode and equals are handled by identity, so a proxy equals only itself and can sit in
     * hash-based collections; every other call, toString included, goes to the answer.
     */
    private static Object proxy(Class<?> type, Answer answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(self);
            } else if (method.getName().equals("equals")) {
                return self == args[0];
            }
            return answer.answer(method.getName(), args);
        });
    }
}
