/*
 * Preference row that draws a QR code built from the Firestore sync username and password, and can
 * save that image as a PNG into a folder the user picks. Each bind looks up the image view and
 * calls validateQRCode, which hides the view when sync is off, or else renders a 300 by 300 bitmap
 * and keeps it in the bitmap field. saveBitmapToDirectory writes that stored bitmap, so it has
 * something to save only after a bind with sync on; openDirectoryPicker only asks the current
 * activity to start the folder picker.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.io.OutputStream;

import managers.CanaryCoreFirestoreManager;
import managers.preferences.CanaryCorePreferencesManager;

public class CCPreferenceQRCode extends Preference {
    public ImageView qrCodeImageView;
    /**
     * Set only by validateQRCode; stays null until an encode succeeds, and keeps the last image if
     * a later encode fails.
     */
    private Bitmap bitmap;

    public CCPreferenceQRCode(@NonNull Context context) {
        super(context);
        initialize();
    }

    public CCPreferenceQRCode(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CCPreferenceQRCode(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CCPreferenceQRCode(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public void initialize() {
        setLayoutResource(R.layout.view_qr_code);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        qrCodeImageView = (ImageView) holder.itemView.findViewById(R.id.qr_code);
        validateQRCode();
    }

    public void openDirectoryPicker() {
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The chosen tree Uri comes back to the activity's result callback under request code
            // 1008, not to this preference.
            activity.startActivityForResult(intent, 1008);
        });
    }

    /**
     * Each failure path shows a short toast and returns without throwing; exceptions from the
     * resolver or the stream are caught and reported the same way.
     */
    public void saveBitmapToDirectory(Uri treeUri) {
        if (bitmap == null || treeUri == null) {
            Toast.makeText(getContext(), "Invalid Bitmap or Directory", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Validate directory access
            DocumentFile directory = DocumentFile.fromTreeUri(getContext(), treeUri);
            if (directory == null || !directory.canWrite()) {
                Toast.makeText(getContext(), "Cannot write to the selected directory", Toast.LENGTH_SHORT).show();
                return;
            }

            // Create file
            DocumentFile file = directory.createFile("image/png", "CanarySyncQR_" + System.currentTimeMillis() + ".png");
            if (file == null) {
                Toast.makeText(getContext(), "Error creating file in the directory", Toast.LENGTH_SHORT).show();
                return;
            }

            // Write to file
            try (OutputStream os = getContext().getContentResolver().openOutputStream(file.getUri())) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    Toast.makeText(getContext(), "QR Code saved successfully!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Failed to save QR Code", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error saving QR Code: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void validateQRCode() {
        if (qrCodeImageView != null) {
            if(!CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC)) {
                qrCodeImageView.setVisibility(View.GONE);
            } else {
                // The text has the form username<password>.
                String encodedText = CanaryCoreFirestoreManager.kFirestore().firebaseUsername() + "<" + CanaryCoreFirestoreManager.kFirestore().firebasePassword() + ">";
                MultiFormatWriter writer = new MultiFormatWriter();
                try {
                    BitMatrix matrix = writer.encode(encodedText, BarcodeFormat.QR_CODE, 300, 300);
                    BarcodeEncoder encoder = new BarcodeEncoder();
                    bitmap = encoder.createBitmap(matrix);
                    qrCodeImageView.setVisibility(View.VISIBLE);
                    qrCodeImageView.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    // On an encode error the view's visibility and image are left as they were.
                    e.printStackTrace();
                }
            }
        }
    }

}
