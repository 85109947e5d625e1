/*
 * Opens a fixed web link in an app that can view it. It first collects the packages able to handle
 * one VIEW intent, then checks the handlers of a second, identical intent against that set. If
 * exactly one handler falls outside the set, the intent is pinned to that package; otherwise the
 * package is cleared and the system chooses. The intent is started only if some activity resolves
 * it.
 */
package taltanor.ru.lite.analytics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;

public class TelegramLauncher {

    public static void openTelegram(Activity activity) {

        Intent targetShareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
        HashSet<String> intentPackages = new HashSet<>();
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(targetShareIntent, 0);
        for (ResolveInfo resInfo : appsList) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName != null) {
                intentPackages.add(packageName);
            }
        }
        Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
        List<ResolveInfo> otherShareInfo = activity.getPackageManager().queryIntentActivities(mainIntent, 0);
        if (!otherShareInfo.isEmpty()) {
            int nonDuplicates = 0;
            for (ResolveInfo otherResInfo : otherShareInfo) {
                String packageName = otherResInfo.activityInfo.packageName;
                if (packageName != null && !intentPackages.contains(packageName)) {
                    nonDuplicates++;
                    // Keeps the last package not already in the set; it is used only if the count
                    // ends at exactly one.
                    mainIntent.setPackage(otherResInfo.activityInfo.packageName);
                }
            }
            if (nonDuplicates != 1) {
                mainIntent.setPackage(null);
            }
        }
        // Without a resolving activity, startActivity would throw ActivityNotFoundException, so in
        // that case the call is skipped silently.
        if (mainIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mainIntent);
        }
    }
}
