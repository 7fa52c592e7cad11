/*
 * Full-screen barcode scanner that loads the qrcode_scanner layout and hands decoding to a
 * journeyapps CaptureManager configured from the launching intent. The lifecycle, permission,
 * save-state and key callbacks are forwarded to that manager and view, so the camera starts,
 * pauses and is released along with the activity.
 */
package com.talvaro.wstoolkit.js;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.talvaro.wstoolkit.R;

public class QrCodeScannerActivity extends Activity {
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view must exist before the CaptureManager, which is built on it and set up from the
        // intent and any saved state before decode() starts scanning.
        barcodeScannerView = initializeContent();
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.qrcode_scanner);
        findViewById(R.id.close_barcode_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button ends the screen with result code 6, which differs from both
                // RESULT_OK and RESULT_CANCELED.
                setResult(6);
                finish();
            }
        });
        // The generic findViewById casts to the declared return type, so barcode_view must be a
        // DecoratedBarcodeView.
        return findViewById(R.id.barcode_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not handle fall through to the
        // default Activity behavior.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
