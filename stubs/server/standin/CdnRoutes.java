/*
 * Stand-in server: the CDN requests of the effect engine (see StandInServer). The engine scripts
 * /cdn/assets/lua/ml<N>.lua, answered with the header lines EffectsFile reads for version N, and
 * the effects' resource files /cdn/resources/<name>, served from stubs/server/data/cdn/ (404 for a
 * file that isn't there).
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

class CdnRoutes {
    static void register(StandInServer s) {
        Path dir = Path.of(System.getProperty("standin.data", "stubs/server/data"), "cdn");
        s.route("/cdn/assets/lua/ml", ex -> {
            String version = ex.path.substring("/cdn/assets/lua/ml".length()).replace(".lua", "");
            if (version.matches("\\d+")) {
                ex.send(200, "text/plain", "--VERSION " + version + "\n--VERSION CV 232\n");
            } else {
                ex.send(404, "text/plain", "not found");
            }
        });
        s.route("/cdn/resources/", ex -> {
            Path file = dir.resolve(ex.path.substring("/cdn/resources/".length())).normalize();
            if (file.startsWith(dir) && Files.isRegularFile(file)) {
                ex.send(200, Files.probeContentType(file) == null ? "application/octet-stream" : Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                ex.send(404, "text/plain", "not found");
            }
        });
    }
}
