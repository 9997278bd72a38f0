/*
 * Singleton that keeps one CCPermission record per Android permission name, each with a fixed
 * request code and a queue of completion blocks. requestPermission queues a block and, unless a
 * request is already in flight, either completes at once when the permission is granted or asks
 * the system through the current activity. didRequestPermissionResult then finds the records by
 * request code and calls their queued blocks with the current grant state.
 */
package core.managers;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import managers.blocks.CompletionBlock;

import objects.CCNullSafety;

public class CanaryCorePermissionsManager extends ActivityCompat
{

    /**
     * As a side effect, this creates the record for the permission on first use, which also uses
     * up a request code.
     */
    synchronized public boolean hasPermission( String permission )
    {
        return getPermission( permission ).granted();
    }


    /**
     * Checks the read-contacts app op rather than the runtime permission; any mode other than
     * MODE_ALLOWED returns false.
     */
    public boolean checkUsagePermissionForReadContact() {
        AppOpsManager appOpsManager = (AppOpsManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_READ_CONTACTS,
                android.os.Process.myUid(), CanaryCoreContextManager.kApplicationContext().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }


    /**
     * Reads a system property by reflection on the hidden SystemProperties class; a non-null
     * result counts as MIUI, and a reflection failure leaves the value null and returns false.
     */
    public boolean isMIUI()
    {
        String misuiVer = null;
        try {
            Class sysClass = Class.forName("android.os.SystemProperties");
            Method getVersion = sysClass.getMethod("get", String.class);
            misuiVer = (String)getVersion.invoke(sysClass, "ro.miui.ui.version.code");
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return misuiVer != null;
    }


    synchronized public void requestPermission( String permission, CompletionBlock completion )
    {
        getPermission(permission).request(completion);
    }


    /**
     * The strings and grantResults arguments are not read; each record with this request code
     * re-checks its own grant state.
     */
    synchronized public void didRequestPermissionResult( int requestCode, String[] strings, int[] grantResults )
    {
        for (CCPermission p : permissions.values())
        {
            if (p.requestCode == requestCode)
            {
                p.didUpdate();
            }
        }
    }



    public static synchronized CanaryCorePermissionsManager kPermissions(){ return Loader.INSTANCE; }

    private static class Loader
    {
        static volatile CanaryCorePermissionsManager INSTANCE = new CanaryCorePermissionsManager();
    }



    /**
     * The first use of a name assigns the next request code, so the first permission gets 1, the
     * second gets 2, and each name keeps its code afterwards.
     */
    private synchronized CCPermission getPermission( String permission )
    {
        if (!permissions.containsKey(permission))
        {
            CCPermission p = new CCPermission(permission, lastRequestCode++);
            permissions.put(permission, p);
        }

        return permissions.get( permission );
    }

    private class CCPermission
    {
        String name;
        int requestCode;
        List<CompletionBlock> completionBlocks;
        boolean isRequesting;

        CCPermission(String name, int code){
            this.name = name;
            this.requestCode = code;
            this.completionBlocks = Collections.synchronizedList( new ArrayList<>() );
        }

        /**
         * Clears the in-flight flag, reads the grant state once and passes that same result to
         * every block that popAll takes from the queue.
         */
        synchronized void didUpdate(){

            isRequesting = false;
            boolean granted = granted();

            for (CompletionBlock block : CCNullSafety.popAll(completionBlocks))
            {
                block.call( granted );
            }
        }

        boolean granted(){
            return ActivityCompat.checkSelfPermission(CanaryCoreContextManager.kApplicationContext(), this.name) == PackageManager.PERMISSION_GRANTED;
        }


        /**
         * The block is queued before the in-flight check, so a caller that arrives during a
         * pending request is completed with that request's result. The system request goes through
         * the current activity and carries this record's code.
         */
        synchronized void request( CompletionBlock block )
        {
            completionBlocks.add(block);

            if (isRequesting)
            {
                // JUST ADD COMPLETION
                return;
            }

            CanaryCorePanesManager.kPanes().withCurrentActivity( activity ->
            {
                if (ContextCompat.checkSelfPermission(CanaryCoreContextManager.kApplicationContext(), name) ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    didUpdate();
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name))
                {
                    isRequesting = true;
                    ActivityCompat.requestPermissions(activity, new String[]{name}, requestCode);
                }
                else
                {
                    isRequesting = true;
                    ActivityCompat.requestPermissions(activity, new String[]{name}, requestCode);
                }
            });
        }
    }


    private int lastRequestCode = 1;
    private ConcurrentHashMap<String, CCPermission> permissions = new ConcurrentHashMap<>();

}
