/*
 * Scans QR codes with the back camera to import accounts from another device. Once camera
 * permission is granted, it fetches the camera provider asynchronously and binds a preview and a
 * frame analyzer to this fragment's lifecycle. Each frame goes to an ML Kit scanner limited to QR
 * codes, and only the first barcode found is checked against a fixed pattern. A match stops the
 * camera and navigates to the syncing screen with the raw text. A non-match shows a short toast
 * that replaces any earlier one, and every processed frame is closed once scanning completes.
 */
package io.dallelin.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentCcQrCodeScannerBinding;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static core.managers.CanaryCoreContextManager.kApplicationContext;
import static core.managers.CanaryCorePermissionsManager.kPermissions;
import static objects.CCNullSafety.getList;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLog.d;

public class CrossDeviceImportFragment extends CCFragment {

    private String TAG = "[CrossDevice]";
    FragmentCcQrCodeScannerBinding outlets;
    /**
     * Kept so the scan success handler can unbind the camera once a valid code is read.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Assigned in setupCamera before the analyzer is attached, so analyzeImage always finds it
     * set.
     */
    private BarcodeScanner scanner;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Holds the last "Invalid QR code" toast so each new one cancels it instead of queueing behind
     * it.
     */
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentCcQrCodeScannerBinding.inflate(inflater, container, false);
        View root = outlets.getRoot();

        outlets.toolbar.setTitle("Scan QR Code");
        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.toolbar.setNavigationOnClickListener(v -> {
            Activity activity = getActivity();
            activity.onBackPressed();
        });

        kPermissions().requestPermission(Manifest.permission.CAMERA, (granted) -> {
            // If permission is refused, the camera is never started and the preview stays blank.
            if (!granted) {
                return;
            }

            cameraProviderFuture = ProcessCameraProvider.getInstance(kApplicationContext());
            // The listener runs on the main executor after the future has completed, so get()
            // returns at once. A failure is only logged.
            cameraProviderFuture.addListener(() -> {
                try {
                    // Camera Provider
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    setupCamera(cameraProvider);
                } catch (Exception e) {
                    d(TAG, "Getting error on cameraProviderFuture failure " + e);
                }
            }, ContextCompat.getMainExecutor(kApplicationContext()));
        });

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupCamera(ProcessCameraProvider cameraProvider) {

        this.cameraProvider = cameraProvider;
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();

        scanner = BarcodeScanning.getClient(options);

        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(outlets.cameraView.getSurfaceProvider());
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so scanning keeps
        // up with the live view instead of building a backlog.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1080, 1920))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Analysis runs on its own single background thread, off the main thread.
        imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(), this::analyzeImage);

        // Binding to the fragment's lifecycle makes CameraX start and stop the camera with the
        // fragment.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

    }

    private void analyzeImage(ImageProxy image) {
        Image media = image.getImage();
        if (media != null) {
            InputImage inputImage = InputImage.fromMediaImage(media, image.getImageInfo().getRotationDegrees());
            Task<List<Barcode>> result = scanner.process(inputImage)
                    .addOnSuccessListener(barcodes -> {
                        // Only the first detected barcode is considered. The null check skips
                        // frames where none is returned.
                        Barcode barcode = getList(barcodes, 0);
                        if (barcode != null) {
                            String stringResult = barcode.getRawValue();
                            if (validateQRCode(stringResult)) {
                                // Unbinding stops preview and analysis first, so later frames
                                // cannot trigger a second import.
                                this.cameraProvider.unbindAll();
                                importAccWithQRCode(stringResult);
                            } else {
                                if (this.toast != null) this.toast.cancel();
                                Context context = this.getContext();
                                if (context != null) {
                                    this.toast = Toast.makeText(context, "Invalid QR code", Toast.LENGTH_SHORT);
                                    this.toast.show();
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> d(TAG, "Getting error on scanner process failure " + e))
                    .addOnCompleteListener(task -> {
                        media.close();
                        image.close();
                    });
        }
    }

    public boolean validateQRCode(String code) {
        // Requires at least one character before "@firestore.mailvendor.example" and at least one
        // after it. A code that ends right after that text does not match.
        return Pattern.matches("^(.+)@firestore.mailvendor.example(.+)$", code);
    }

    /**
     * The scanned text is passed to the syncing screen under the key "data".
     */
    public void importAccWithQRCode(String code) {
        Bundle bundle = new Bundle();
        bundle.putString("data", code);
        NavController navController = NavHostFragment.findNavController(this);
        // validate if the current fragment is still on the screen
        if (navController.getCurrentDestination().getLabel().equals("fragment_cc_qr_code_scanner")) {
            navigate(R.id.syncingFragment, bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        kAnalytics().trackScreen("CrossDeviceImportFragment", getContext());
    }
}
