/*
 * Android side of the attachment cache. It points caller-supplied Intents at downloaded attachment
 * files, opens attachments and plain files in another app through a FileProvider content URI, and
 * serves cached thumbnails. The Object handle parameters carry platform objects: an Intent for the
 * locate and intent-based methods, and a Context for openAttachment. openAttachment downloads
 * first through fetchAttachment and builds the view Intent only after the fetch reports it has
 * finished. thumbnailForAttachment only reads the shared thumbnail cache, and posts an update
 * notification when an entry is missing.
 */
package core.shared;

import android.content.Context;
import android.content.Intent;
import android.media.Image;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import managers.CanaryCoreNotificationService;

import objects.attachments.CCAttachment;

import shared.CCLocalizationManager;
import shared.CCRealm;
import shared.impls.CanaryCoreAttachmentCacheImplementation;

public class CanaryCoreAttachmentCacheAndroid extends CanaryCoreAttachmentCacheImplementation
{
    @Override
    public void locateAttachment (CCAttachment acc, Object dHandle)
    {
        Intent downloadIntent =  (Intent) dHandle;

        // The Intent is left untouched when the file is not on disk yet or no Intent was passed.
        if (acc.isDownloaded() && (null != downloadIntent))
        {
            downloadIntent.setDataAndType(Uri.parse(acc.path()), "resource/folder");
        }
    }

    @Override
    public void locatePath (String path, Object dHandle)
    {
        Intent downloadIntent =  (Intent) dHandle;

        if (null != path)
        {
            try
            {
                // Converting the path to a file URL serves only as a validity check; a
                // MalformedURLException is printed and the Intent is left as it was.
                URL url = new File(path).toURI().toURL();
                if (null != url)
                {
                    downloadIntent.setDataAndType(Uri.parse(path), "resource/folder");
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void openAttachment(CCAttachment attachment, Object dHandle)
    {
        if(attachment == null)
        {
            return;
        }
        // The open time is stamped and persisted before any download starts, so it is recorded
        // even if the fetch later fails.
        attachment.lastOpenTime = System.currentTimeMillis();
        CCRealm.kRealm().indexAttachment(attachment);

        Context activity = (Context) dHandle;

        // A progress dialog stays up until the fetch callback fires; both the finished and
        // unfinished branches dismiss it.
        CanaryCorePanesManager.kPanes().withCurrentActivity(ac -> {
            CanaryCorePanesManager.kPanes().showProgressDialog("Please Wait....", true);
            fetchAttachment(attachment, (v, didFinish) -> {
                if (didFinish)
                {
                    CanaryCorePanesManager.kPanes().dismissProgressWindow();
                    Log.d("Attachments " + v.filename, "Downloaded");
                    File f = new File(v.path());

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // A type containing octet-stream, or no type at all, gives no useful hint, so
                    // the else branch sets only the URI and lets the receiving app work out the
                    // type.
                    if(v.mimeType != null && !v.mimeType.toLowerCase().contains("octet-stream"))
                    {
                        String _mime = v.mimeType.toLowerCase();
                        // Parameters after the first semicolon are dropped, e.g. "Application/PDF;
                        // name=a.pdf" becomes "application/pdf".
                        String[] _subMime = _mime.split(";");


                        String MiMeType = _subMime.length > 0 ? _subMime[0] : _mime;

                        // The content URI uses the "<package>.fileprovider" authority; the
                        // read-grant flag added below lets the viewing app open it without file
                        // access of its own.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", f);
                        intent.setDataAndType(uri, MiMeType);
                    }
                    else
                    {
                        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", f);
                        intent.setData(uri);
                    }
                    // NEW_TASK is needed when the Context passed in is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        // If no default handler could be started, the same Intent is offered again
                        // through a system chooser.
                        Intent chooser = Intent.createChooser(intent, CCLocalizationManager.STR(R.string.Choose_an_application_to_open_with));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooser);
                    }
                }
                else
                {
                    CanaryCorePanesManager.kPanes().dismissProgressWindow();
                }
            });
        });
    }

    @Override
    public void openAttachmentWithIntent (CCAttachment acc, Object dHandle)
    {
        Intent downloadIntent =  (Intent) dHandle;

        if (acc.isDownloaded() && (null != downloadIntent))
        {
            // Unlike openAttachment, this attaches a direct file URI and the stored MIME type as
            // is.
            downloadIntent.setDataAndType(Uri.fromFile(new File(acc.path())), acc.mimeType);
        }
    }

    @Override
    public void openFile(File f)
    {
        if(f == null)
        {
            return;
        }
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri uri = FileProvider.getUriForFile(CanaryCoreContextManager.kApplicationContext(), CanaryCoreContextManager.kApplicationContext().getPackageName() + ".fileprovider", f);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The user is always asked to pick an app; any failure, including the FileProvider not
            // covering the file, shows a short toast with the file's URI instead.
            Intent chooser = Intent.createChooser(intent, CCLocalizationManager.STR(R.string.Choose_an_application_to_open_with));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            CanaryCoreContextManager.kApplicationContext().startActivity(chooser);
        } catch (Exception ex) {
            Toast.makeText(CanaryCoreContextManager.kApplicationContext(), CCLocalizationManager.STR(R.string.Cant_open)+ f.toURI(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Object thumbnailForAttachment (CCAttachment acc, double width, double height)
    {
        // Returns null for attachments that are not downloaded, that are already generating a
        // thumbnail, or that have no URL; a cache hit is the only non-null result.
        if (acc.isDownloaded() && !acc.isGeneratingThumbnail)
        {
            URL file = acc.url();
            if (null == file)
            {
                return null;
            }

            // The cache is keyed by the attachment's file URL.
            Image thumbnail = (Image) thumbnailCache().objectForKey(file);
            if (null != thumbnail)
            {
                return thumbnail;
            }

            // Thumbnail not cached yet
            acc.isGeneratingThumbnail = true;
            // The flag is set before posting, so later calls return null without posting again
            // while generation is pending; observers of AttachmentDownloadUpdated receive the
            // attachment itself.
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, acc);
        }

        return null;
    }
}
