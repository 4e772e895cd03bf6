package ir.qualalix.app.twa;

import java.net.URI;

final class NativeUrlPolicy {
    /**
     * Returns the value only if it is https on the app host with no user info and port 443 or
     * none; anything else, including input over 2048 characters, yields the home URL.
     */
    static String safe(String value) {
        try {
            if (value == null || value.length() > 2048) return BuildConfig.WEB_ORIGIN + "/";
            URI base = URI.create(BuildConfig.WEB_ORIGIN);
            // A single leading slash is a path on the app host; a double slash would name another
            // host, so it is parsed as a full URI and checked.
            URI target = value.startsWith("/") && !value.startsWith("//") ? base.resolve(value) : URI.create(value);
            if (!"https".equalsIgnoreCase(target.getScheme()) || !base.getHost().equalsIgnoreCase(target.getHost()) || target.getUserInfo() != null || (target.getPort() != -1 && target.getPort() != 443)) return BuildConfig.WEB_ORIGIN + "/";
            return target.toString();
        } catch (Exception exception) {
            return BuildConfig.WEB_ORIGIN + "/";
        }
    }
}
