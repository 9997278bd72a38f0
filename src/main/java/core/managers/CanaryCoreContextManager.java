package core.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import async.Executor;

import com.facebook.soloader.SoLoader;
import com.jaredrummler.android.device.DeviceName;

import core.classes.CCBrowser;
import core.objects.CCApplication;

import io.dallelin.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import shared.CCLocalizationManager;
import shared.CCLog;

public class CanaryCoreContextManager
{

    /**
     * openUri(Uri) sets this to true before it picks a browser and clears it for the in-app path,
     * and openUriInApp sets it back to true on failure; while it stays true, the generic
     * ACTION_VIEW intent is started.
     */
    public static boolean openInIntent = false;

    private static Context context;
    /**
     * Double-checked lazy lookup that prefers the application's own context and otherwise stores
     * the application context of the panes manager's current activity; the method returns whatever
     * the field then holds, which can still be null.
     */
    public static Context kApplicationContext(){

        if (context == null)
        {
            synchronized (CanaryCoreContextManager.class)
            {
                if (context == null)
                {
                    if (CCApplication.kApp().getApplicationContext() != null){
                        context = CCApplication.kApp().getApplicationContext();
                        return context;
                    }

                    CanaryCorePanesManager.kPanes().withCurrentActivity(activity ->
                    {
                        if (activity.getApplicationContext() != null)
                        {
                            context = activity.getApplicationContext();
                        }
                    });
                }
            }
        }


        return context;
    }



    /**
     * With events true, only the name eventsdb is passed to deleteDirectory, a failure is logged,
     * and dbFile is dropped so the next getDatabaseFile call rebuilds the path and recreates the
     * directory; with events false, a longer list of names is passed, the result is ignored and
     * the cache is kept.
     */
    synchronized public void cleanDatabase( boolean events )
    {
        if( events )
        {
            if (!CanaryCoreUtilitiesManager.kUtils().deleteDirectory(getDatabaseFile(), "eventsdb"))
            {
                CCLog.e( "[Context]", "Failed to delete databases: ");
            }
            else
            {
                CCLog.d("[Context]", "Wiped CanaryDB");
            }
            dbFile = null;
        }
        else
        {
            CanaryCoreUtilitiesManager.kUtils().deleteDirectory(getDatabaseFile(), "accounts", "defaults", "gpg", "pgp", "eventsdb", "template-attachments");
        }

    }

    synchronized public void updateContext( Context ctx ){
        if (ctx != null)
        {
            context = ctx;
        }
    }


    synchronized public void ensureContext( Context ctx ){
        if (context == null)
        {
            if (ctx != null)
            {
                context = ctx;
            }
        }
    }

    synchronized public boolean isSoLoaderInitialized(){
        return isSoLoaderInit;
    }

    /**
     * Calls SoLoader.init at most once per instance. It reads the static context field directly
     * rather than calling kApplicationContext, so a context should already be cached by then.
     */
    synchronized public void initSoLoader(){

        if (!isSoLoaderInit)
        {
            SoLoader.init(context, false);
            isSoLoaderInit = true;
        }
    }


    public ArrayList<String> getBrowserNames()
    {
       ArrayList<String> items = new ArrayList<>();
       items.add("In-App");

       for(CCBrowser b : getBrowsers() )
       {
           items.add( b.name );
       }

       return items;
    }



    /**
     * Lists the activities that can handle ACTION_VIEW for an http URL under MATCH_DEFAULT_ONLY
     * and wraps each one as a CCBrowser built from its label and package name; the list is empty
     * when nothing matches.
     */
    public ArrayList<CCBrowser> getBrowsers()
    {
        ArrayList<CCBrowser> browsers = new ArrayList<>();

        final PackageManager pm = CanaryCoreContextManager.kApplicationContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.google.com"));

        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for(ResolveInfo i : infos)
        {
            String name = pm.getApplicationLabel(i.activityInfo.applicationInfo).toString();
            CCBrowser browser = new CCBrowser(name, i.activityInfo.packageName);
            browsers.add(browser);
        }

        return browsers;
    }


    /**
     * Checks that the directory exists on every call and creates it when it is missing.
     */
    synchronized public File getDatabaseFile()
    {

        if (dbFile == null)
        {
            dbFile = new File(kApplicationContext().getFilesDir(), "CanaryDB");
        }

        if (!dbFile.exists())
        {
            dbFile.mkdir();
        }

        return dbFile;
    }


    /**
     * Tries each source in turn and returns the first non-null value: the device name setting,
     * bluetooth_name from system settings, bluetooth_name from secure settings on SDK S or lower,
     * the lock screen owner info, and then the DeviceName library, with Build.MODEL used only if
     * that library throws. Each lookup has its own try block, so an exception moves on to the next
     * source.
     */
    @SuppressWarnings("unused")
    synchronized public String getDeviceName(){

        try
        {
            String deviceName = Settings.System.getString(CanaryCoreContextManager.kApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
            if (deviceName != null) {
                return deviceName;
            }
        }
        catch (Exception ignored) {}

        try
        {
            String bluetooth = Settings.System.getString(kApplicationContext().getContentResolver(), "bluetooth_name");
            if (bluetooth != null) {
                return bluetooth;
            }
        }
        catch (Exception ignored) {}


        try
        {
           if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S){
               String bluetoothNew = Settings.Secure.getString(kApplicationContext().getContentResolver(), "bluetooth_name");
               if (bluetoothNew != null) {
                   return bluetoothNew;
               }
           }
        }
        catch (Exception ignored) {}


        try
        {
            String ownerInfo = Settings.Secure.getString(kApplicationContext().getContentResolver(), "lock_screen_owner_info");
            if (ownerInfo != null) {
                return ownerInfo;
            }
        }
        catch (Exception ignored) {}

        String deviceName;
        try
        {
            // The flag is set before DeviceName.init runs, so init is attempted at most once per
            // instance even if it throws.
            if (!didInitDeviceLibrary){
                didInitDeviceLibrary = true;
                DeviceName.init(kApplicationContext());
            }
            deviceName = DeviceName.getDeviceName();
        }
        catch (Exception ignored)
        {
            deviceName = android.os.Build.MODEL;
        }

        if ( deviceName != null ) {
            return deviceName;
        }



        return "Android Device";
    }
    private boolean didInitDeviceLibrary = false;


    /**
     * Starts the intent from the application context only when at least one activity resolves it,
     * and otherwise does nothing; the caller must supply flags such as FLAG_ACTIVITY_NEW_TASK,
     * which starting from a non-activity context needs.
     */
    public void startActivityForIntent(Intent i )
    {
        PackageManager packageManager = kApplicationContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);
        if (list.size() > 0)
        {
            kApplicationContext().startActivity(i);
        }
    }



    /**
     * Parses the given string and opens it as a URI; logs an error if that fails.
     */
    public void openUri( String urlString )
    {
        // A null string is ignored; exceptions from parsing, or from the Uri overload, are logged
        // instead of being passed on.
        if( urlString == null ) { return; }

        try
        {
            openUri( Uri.parse( urlString ) );
        }
        catch( Exception e ) {
            CCLog.e( "[Context]", "Could not open uri: " + urlString);
        }
    }


    public void openUri( Uri url )
    {
        if (url != null){

            if( url.toString().startsWith( "mailto") )
            {
                Executor.executeOnMainThread( () -> CanaryCorePanesManager.kPanes().showComposePaneForMailToUrl( url ) );
            }
            else if( url.toString().startsWith( "canary://send_now") )
            {
                // The message_id parameter holds an md5 that the relations manager maps back to a
                // message id; if the parameter is missing or empty, nothing is sent.
                String md5 = url.getQueryParameter( "message_id" );
                if( !CCNullSafety.nullOrEmpty( md5 ) )
                {
                    String mid = CanaryCoreRelationsManager.kRelations().midForMd5( md5 );
                    CanaryCorePanesManager.kPanes().sendNowForMid( mid );
                }
            }
            else
            {
                // Example: with the preference In-App, the flag is cleared and a custom tab is
                // tried; if that launch throws, openUriInApp sets the flag back to true and the
                // intent below opens the URL. A null preference skips both branches and goes
                // straight to the intent.
                openInIntent = true;
                String prefferedBrowser = CanaryCorePreferencesManager.kPreferences().stringForKey( CanaryCorePreferencesManager.KEY_PREFS_BROWSER );

                if (prefferedBrowser != null && prefferedBrowser.equals("In-App")){
                    openInIntent = false;
                    openUriInApp( url );
                }

                // Matches by label text against the names from getBrowsers; if no installed
                // browser carries the preferred label, nothing here clears openInIntent and the
                // intent below handles the URL.
                if (prefferedBrowser != null && !prefferedBrowser.equals("In-App")){
                    for(CCBrowser browser : getBrowsers()){
                        if (browser.name != null && browser.name.equals( prefferedBrowser )){
                            browser.openUri(url);
                            break;
                        }
                    }
                }

                if (openInIntent)
                {

                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, url);
                    urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        kApplicationContext().startActivity(urlIntent);
                    }
                    catch( Exception e )
                    {
                        // When no activity can open this one URL, it is retried as an https link
                        // through the string overload, and the method returns without a toast.
                        if (url.toString().equals("twitter://post?message=@DalleLinApp%20")){
                            openUri( "https://x.com/intent/post?text=%40DalleLinApp" );
                            return;
                        }
                        e.printStackTrace();
                        CanaryCorePanesManager.kPanes().withCurrentActivity( currentActivity ->
                        {
                            Toast.makeText(currentActivity, CCLocalizationManager.STR(R.string.Cant_open) + url.getPath(), Toast.LENGTH_SHORT).show();
                        } );
                    }
                }
            }
        }
    }



    /**
     * Launches the URL in a custom tab from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is set, and FLAG_ACTIVITY_NO_HISTORY keeps the tab off the back
     * stack. On any failure other than the one retried URL, it sets openInIntent to true, so
     * openUri(Uri) falls through to its plain intent, and shows a toast.
     */
    public void openUriInApp( Uri url )
    {
        try
        {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.launchUrl( kApplicationContext(), url );
        }
        catch( Exception e )
        {
            if (url.toString().equals("twitter://post?message=@DalleLinApp%20")){
                openUri( "https://x.com/intent/post?text=%40DalleLinApp" );
                return;
            }

            e.printStackTrace();
            openInIntent = true;
            CanaryCorePanesManager.kPanes().withCurrentActivity( currentActivity ->
            {
                Toast.makeText(currentActivity, CCLocalizationManager.STR(R.string.Cant_open) + " " + CCLocalizationManager.STR(R.string.In_App) + " " + url.getPath(), Toast.LENGTH_SHORT).show();
            } );

        }
    }



    /**
     * Opens URL in Intent
     */
    public void openUriInIntent( String urlString )
    {
        // Skips the prefix routing and the browser preference and starts a plain ACTION_VIEW
        // intent; if that throws, the string goes through openUri instead. A null string is
        // ignored.
        if( urlString == null ) { return; }

        try
        {
            Uri url = Uri.parse(urlString);
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, url);
            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            kApplicationContext().startActivity(urlIntent);
        }
        catch( Exception e )
        {
            openUri(urlString);
            e.printStackTrace();
        }
    }






    private boolean isSoLoaderInit = false;

    public static synchronized CanaryCoreContextManager kContext(){ return Loader.INSTANCE; }

    private static class Loader
    {
        static volatile CanaryCoreContextManager INSTANCE = new CanaryCoreContextManager();
    }


    private static File dbFile = null;
}
