/*
 * Pairs a display name with an Android package name and opens a URI in that specific app. openUri
 * builds an ACTION_VIEW intent pinned to the package, asks the PackageManager whether any activity
 * resolves it, and only then starts it from the application context.
 */
package core.classes;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import core.managers.CanaryCoreContextManager;

import java.util.List;

public class CCBrowser {
    public String name;
    public String packageName;

    public CCBrowser(String inName, String inPackage){
        name = inName;
        packageName = inPackage;
    }

    public void openUri(Uri inURI){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, inURI);
            intent.setPackage(packageName);
            // NEW_TASK is needed because the intent is started from the application context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager packageManager = CanaryCoreContextManager.kApplicationContext().getPackageManager();

            // If the package is missing or cannot view this URI, the list is empty and nothing
            // starts; exceptions are printed and swallowed, so the caller gets no signal either
            // way.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe)
                CanaryCoreContextManager.kApplicationContext().startActivity(intent);
        } catch(Exception excp) {excp.printStackTrace();}
    }
}
