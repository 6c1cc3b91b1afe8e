/*
 * Stand-in server: the notification server's device registration (see StandInServer). It keeps one
 * record per app and device token, with the app-in-device id (aid) it gave and the device's
 * current push token (reg_id), and answers from them. Sending pushes is the push service's part,
 * not rebuilt.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

class NotificationRoutes {

    /** A registered app on a device. */
    static final class Device {
        final int aid;
        String regId;

        Device(int aid, String regId) {
            this.aid = aid;
            this.regId = regId;
        }
    }

    static void register(StandInServer s) {
        Map<String, Device> devices = new HashMap<>();

        // /devices/create_mobile/1?device_token=..&device=..&platform=..&app_id=..&version=..&lang=..&reg_id=..
        // answers "aid<n>"; a device already known keeps its aid and takes the new reg_id.
        s.route("/devices/create_mobile/", ex -> {
            String token = ex.query.get("device_token");
            String regId = ex.query.get("reg_id");
            if (token == null || token.isEmpty() || regId == null || regId.isEmpty() || regId.equals("null")) {
                ex.send(200, "text/plain", "error: device_token and reg_id are required");
                return;
            }
            Device d;
            synchronized (devices) {
                String key = ex.query.get("app_id") + "/" + token;
                d = devices.get(key);
                if (d == null) {
                    d = new Device(devices.size() + 1, regId);
                    devices.put(key, d);
                }
                d.regId = regId;
            }
            ex.send(200, "text/plain", "aid" + d.aid);
        });

        // /devices/is_registered/<reg_id>/<device_token> answers {"found":true|false}
        s.route("/devices/is_registered/", ex -> {
            String[] parts = ex.path.substring("/devices/is_registered/".length()).split("/");
            boolean found = false;
            if (parts.length == 2) {
                synchronized (devices) {
                    for (Map.Entry<String, Device> e : devices.entrySet()) {
                        if (e.getKey().endsWith("/" + parts[1]) && e.getValue().regId.equals(parts[0])) {
                            found = true;
                        }
                    }
                }
            }
            ex.json("{\"found\":" + found + "}");
        });
    }
}
