// The start (not shipped in the app): runs the app under Robolectric with the Host, as the
// README says. Its input file (-Dstart.input) holds a line each: "link URL" (first line only)
// opens that link, a JSON line is posted by the page, and "push key=value ..." (values URL-encoded) is
// delivered as a data message. It prints what Chrome opened, each message the app posts to the page, each
// activity started, each notification shown and, once the queued work has run, what the panel
// API stand-in holds.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private Host host;
    private String opened;
    private int messages;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.input")));
        host = new Host("120.0.6099.144");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!lines.isEmpty() && lines.get(0).startsWith("link ")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lines.remove(0).substring(5).trim()));
        }
        host.launch(intent);
        report();
        for (String line : lines) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.startsWith("push")) {
                Map<String, String> data = new LinkedHashMap<>();
                for (String pair : line.substring(4).trim().split("\\s+")) {
                    int equals = pair.indexOf('=');
                    data.put(pair.substring(0, equals), Uri.decode(pair.substring(equals + 1)));
                }
                host.push(data);
            } else {
                host.chrome.post(line);
                host.settle();
            }
            report();
        }
        System.out.println("panel api holds: " + host.runWork().getState() + " " + host.panel.holds().toString(2));
        host.panel.stop();
    }

    private void report() {
        host.log.forEach(System.out::println);
        host.log.clear();
        if (host.chrome.openedUrl != null && !host.chrome.openedUrl.equals(opened)) {
            opened = host.chrome.openedUrl;
            System.out.println("chrome opened " + opened);
        }
        for (; messages < host.chrome.pageMessages.size(); messages++) {
            System.out.println("page got " + host.chrome.pageMessages.get(messages));
        }
        for (Notification notification : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shown.add(notification)) {
                System.out.println("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" tap "
                    + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
            }
        }
    }
}
