/*
 * Builds mail-compose attachments on Android from either a File or a URI string, loading URI
 * content fully into memory. The private URI constructor queries the ContentResolver for display
 * name and size, derives the MIME type, rejects sizes of 25MB or more, then reads the stream into
 * data. newAttachments turns a list of URIs into attachments and reports them through the block,
 * requesting READ_EXTERNAL_STORAGE and retrying once when a SecurityException occurs.
 * getCachedFileUrl writes the in-memory bytes to a cache file on first call and returns the stored
 * path afterwards.
 */
package core.shared;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCorePermissionsManager;

import io.dallelin.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import managers.CanaryCoreUtilitiesManager;

import objects.CCNullSafety;
import objects.exceptions.CCAttachmentFileSizeException;
import objects.search.CCComposeAttachmentsGenerationBlock;

import org.apache.commons.io.IOUtils;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.impls.CCComposeAttachmentImplementation;

/**
 * Android implementation of the file attachment model.
 */

public class CCComposeAttachmentAndroid extends CCComposeAttachmentImplementation
{
	/**
	 * Set by the URI constructor; the File constructor here does not assign it, so getUri yields
	 * null in that case.
	 */
	public Uri uri;

	@Override
	public String getUri()
	{
		return this.uri == null ? null : this.uri.toString();
	}

	// Constructors
	public CCComposeAttachmentAndroid() { }

	public CCComposeAttachmentAndroid(File file, boolean isInline)
	{
		super(file, isInline);
	}

	/**
	 * When the query returns a null cursor, initialise is skipped, so filename, size, MIME type,
	 * isInline and data keep their defaults and no size check runs.
	 */
	private CCComposeAttachmentAndroid(String uriString, boolean isInline) throws CCAttachmentFileSizeException
	{
		// Initialise the attachment
		this.uri = Uri.parse(uriString);
		Cursor cursor = CanaryCoreContextManager.kApplicationContext().getContentResolver().query(this.uri, null, null, null, null);
		if (cursor != null)
			this.initialise(cursor, isInline);
	}

	private void initialise(Cursor cursor, boolean isInline) throws CCAttachmentFileSizeException
	{
		// Set the data
		if (cursor != null)
		{
			// getColumnIndex gives -1 when the provider lacks a column, which selects the "File"
			// and 0 fallbacks below.
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			// With an empty cursor, filename and filesize are left unassigned.
			if (cursor.moveToFirst())
			{
				this.filename = nameIndex != -1 ? cursor.getString(nameIndex) : "File";
				this.filesize = sizeIndex != -1 ? cursor.getLong(sizeIndex) : 0;
			}
			// The cursor is closed here, so the caller must not read it afterwards.
			cursor.close();
		}
		else
		{
			this.filename = "File";
			this.filesize = 0;
		}

		// Set the MimeType
		this.mimeType = this.getMimeType(this.uri.toString());

		// Set inline
		this.isInline = isInline;

		// Get the file data
		try
		{
			// We limit the maximum size we will load to 25MB
			long maxSize = 1024*1024*25;
			// The limit uses the provider-reported size, not bytes read: 1024*1024*25 =
			// 26,214,400, so a reported 26,214,400 throws while 26,214,399 loads; a reported 0
			// passes and the whole stream is still read.
			long size = this.filesize;
			if (size >= maxSize)
				throw new CCAttachmentFileSizeException();

			// Load the data
			try (InputStream inputStream = CanaryCoreContextManager.kApplicationContext().getContentResolver().openInputStream(this.uri))
			{
				// A null stream raises the same exception type as an oversized file, which
				// newAttachments presents as the too-big alert.
				if (inputStream != null)
					this.data = IOUtils.toByteArray(inputStream);
				else
					throw new CCAttachmentFileSizeException();
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		catch (NetworkOnMainThreadException e)
		{ e.printStackTrace(); }
	}

	@Override
	public CCComposeAttachmentImplementation composeAttachmentWithFile(File fileObject, boolean isInline)
	{ return new CCComposeAttachmentAndroid(fileObject, isInline); }

	/**
	 * The size exception is not propagated; callers receive null instead.
	 */
	@Override
	public CCComposeAttachmentImplementation composeAttachmentWithUri(String uri, boolean isInline)
	{
		try
		{ return new CCComposeAttachmentAndroid(uri, isInline); } catch (CCAttachmentFileSizeException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getCachedFileUrl()
	{
		// Once a cache file has been written its path is reused, so data is written at most once
		// per successful call.
		if (this.filepath != null)
			return this.filepath;

		// Save the media and return
		String cacheFilePath = CanaryCoreUtilitiesManager.kUtils().uniqueCachedPathForFile(this.filename);
		File file = new File(cacheFilePath);
		if (this.data != null)
			try (FileOutputStream stream = new FileOutputStream(file))
			{ stream.write(this.data); }
			catch (Exception e) { e.printStackTrace(); }

		// Success is judged by the file existing afterwards; when data is null no write is
		// attempted.
		File file2 = new File(cacheFilePath);
		if (!file2.exists())
			CCLog.e("[FILES]", "Failed to write file");
		else
			this.filepath = cacheFilePath;
		return this.filepath;
	}

	@Override
	public String getMimeType(String url)
	{
		String type;
		Uri uri = Uri.parse(url);
		// Content URIs ask the provider for the type; others map the lowercased extension, e.g.
		// "photo.JPG" gives "jpg" and then "image/jpeg".
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
		{ type = CanaryCoreContextManager.kApplicationContext().getContentResolver().getType(uri); }
		else
		{
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return type;
	}

	//========================================================
	// region Helper methods
	//========================================================

	private static void showToast(ArrayList<String> uris)
	{
		CanaryCorePanesManager.kPanes().withCurrentActivity(activity ->
		{
			int cantOpenId = R.string.Cant_open;
			if (uris.size() > 0)
			{
				// Only the first URI's path is appended to the message.
				String msg = CCLocalizationManager.STR(cantOpenId) + Uri.parse(uris.get(0)).getPath();
				Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(CanaryCorePanesManager.kPanes().getCurrentActivity(), CCLocalizationManager.STR(cantOpenId), Toast.LENGTH_SHORT).show();
		});
	}

	// endregion Helper Methods

	@Override
	public void newAttachments(ArrayList<String> uris, boolean isInline, CCComposeAttachmentsGenerationBlock block)
	{
		try
		{
			ArrayList<CCComposeAttachmentImplementation> res = new ArrayList<>();
			// The full list is built before the block is called, so one failing URI abandons the
			// whole batch and falls to the handlers below.
			for (String uri : uris)
				CCNullSafety.putList(res, new CCComposeAttachmentAndroid(uri, isInline));
			block.call(null, res);
		}
		catch (SecurityException securityException)
		{
			// The permission is requested only when not yet held; otherwise the failure is
			// reported directly.
			if(!CanaryCorePermissionsManager.kPermissions().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				CanaryCorePermissionsManager.kPermissions().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, granted ->
				{
					if (!granted)
					{
						CCComposeAttachmentAndroid.showToast(uris);
						// A denied request reports a null list, unlike the empty list used by the
						// other failure paths.
						block.call(null, null);
					}
					else
					{
						try
						{
							ArrayList<CCComposeAttachmentImplementation> res = new ArrayList<>();
							for (String uri : uris)
								CCNullSafety.putList(res, new CCComposeAttachmentAndroid(uri, isInline));
							block.call(null, res);
						}
						catch (SecurityException secondException)
						{
							CCComposeAttachmentAndroid.showToast(uris);
							// A second SecurityException after the grant is passed to the block
							// with an empty list; no further request is made.
							block.call(secondException, CCNullSafety.newList(new CCComposeAttachmentImplementation[0]));
						}
						catch (CCAttachmentFileSizeException e)
						{
							CanaryCorePanesManager.kPanes().showAttachmentUploadFailedAlert(CCLocalizationManager.STR(R.string.Attachment_file_is_too_big));
							block.call(e, CCNullSafety.newList(new CCComposeAttachmentImplementation[0]));
						}
					}
				});
			else
			{
				CCComposeAttachmentAndroid.showToast(uris);
				// Permission already held yet access failed: the toast shows and the block gets an
				// empty list with no error.
				block.call(null, CCNullSafety.newList(new CCComposeAttachmentImplementation[0]));
			}
		}
		catch (CCAttachmentFileSizeException e)
		{
			// A size exception from any URI aborts the batch and reports the exception with an
			// empty list.
			CanaryCorePanesManager.kPanes().showAttachmentUploadFailedAlert(CCLocalizationManager.STR(R.string.Attachment_file_is_too_big));
			block.call(e, CCNullSafety.newList(new CCComposeAttachmentImplementation[0]));
		}
	}
}
