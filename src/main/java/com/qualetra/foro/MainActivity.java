/*
 * Hosts the forum page in a full-screen WebView, asking up front for camera, microphone, media and
 * notification permissions and starting NotifService. The WebViewClient keeps links on the same
 * host as URL inside the view and hands every other link to an outside app. The WebChromeClient
 * asks the user before granting a page's capture requests, and it passes chosen files back through
 * filePathCallback, which onShowFileChooser sets and onActivityResult answers under request code
 * 2001. At launch the page is URL, or the url_destino extra that a tapped notification supplies.
 * The Back key walks the WebView history before leaving the activity.
 */
package com.qualetra.foro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    static final String URL = System.getProperty("foro.url", "https://foro.example") + "/foro-social.html";
    private static final int REQUEST_PERMISSIONS = 1001;
    private WebView webView;
    /**
     * Holds the callback of the one open file chooser from onShowFileChooser until
     * onActivityResult, and is null when no chooser is pending.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The request is asynchronous, so the WebView setup below goes on without waiting for the
        // user's answer.
        requestAppPermissions();

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Puente para que la web guarde el nombre del usuario en el
        // teléfono (lo usa el servicio de notificaciones).
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidNotif");

        // Servicio continuo de notificaciones personales (en segundo plano).
        try {
            // Any failure to start the service is swallowed, so the page still loads without
            // background notifications.
            Intent servicio = new Intent(this, NotifService.class);
            androidx.core.content.ContextCompat.startForegroundService(this, servicio);
        } catch (Exception ignored) {}

        // Permitir navegación dentro de la app; otros sitios, en el navegador (sin el puente)
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!Uri.parse(URL).getHost().equals(request.getUrl().getHost())) {
                    try {
                        // If no app can open the link, the exception is ignored, and returning
                        // true still keeps the WebView from loading it.
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (Exception ignored) {}
                    return true;
                }
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });

        // Permitir cámara, micrófono y selección de archivos
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Builds and shows the dialog on the UI thread, because the AlertDialog is created
                // here.
                runOnUiThread(() -> {
                    java.util.List<String> recursos = new java.util.ArrayList<>();

                    for (String r : request.getResources()) {
                        if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                            recursos.add("Cámara");
                        }
                        if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            recursos.add("Micrófono");
                        }
                        if (r.equals(PermissionRequest.RESOURCE_MIDI_SYSEX)) {
                            recursos.add("MIDI");
                        }
                    }

                    // A request for camera and microphone reads "Cámara, Micrófono". A request
                    // holding none of the three known resources falls back to the generic phrase.
                    String lista = recursos.isEmpty()
                        ? "recursos del dispositivo"
                        : String.join(", ", recursos);

                    // Permitir grants the full requested array, including any resources the
                    // message did not name.
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Permiso solicitado")
                        .setMessage("El foro quiere acceder a: " + lista + ".\n¿Permitís?")
                        .setPositiveButton("Permitir", (d, w) -> request.grant(request.getResources()))
                        .setNegativeButton("Denegar", (d, w) -> request.deny())
                        .show();
                });
            }

            @Override
            public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> filePath,
                FileChooserParams params
            ) {
                // Any earlier pending chooser is answered with null first, so the page is never
                // left waiting on a callback that is about to be replaced.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }

                filePathCallback = filePath;

                // Builds the picker intent from the accept types and the multiple-selection
                // setting of the page's file input.
                Intent intent = params.createIntent();

                try {
                    startActivityForResult(intent, 2001);
                    return true;
                } catch (Exception e) {
                    // Returning false tells the WebView that no chooser opened, so the callback
                    // must not stay stored.
                    filePathCallback = null;
                    return false;
                }
            }
        });

        String destino = URL;

        // Si el usuario abrió la app tocando una notificación, ir a esa URL
        if (getIntent() != null && getIntent().hasExtra("url_destino")) {
            String dest = getIntent().getStringExtra("url_destino");
            // A missing or blank extra, such as "  ", keeps the default page.
            if (dest != null && !dest.trim().isEmpty()) {
                destino = dest;
            }
        }

        webView.loadUrl(destino);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseResult gives null when the pick is cancelled, and passing that null on settles the
        // page's file input as empty. Clearing the field afterwards lets the next chooser start
        // fresh.
        if (requestCode == 2001 && filePathCallback != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects only the permissions not yet granted, picking media and notification permissions on
     * Android 13 and later and general storage below it. They are asked in one call, and no call
     * is made when the list is empty.
     */
    private void requestAppPermissions() {
        java.util.List<String> permisos = new java.util.ArrayList<>();

        String[] basePermisos = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        };

        for (String p : basePermisos) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                permisos.add(p);
            }
        }

        // Android 13 o superior: fotos, videos, archivos de audio y notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] mediaPermisos = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            };

            for (String p : mediaPermisos) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    permisos.add(p);
                }
            }

            // Permiso para mostrar notificaciones (necesario en Android 13+)
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permisos.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // Android 12 o inferior: almacenamiento general
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                permisos.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (!permisos.isEmpty()) {
            requestPermissions(permisos.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without WebView history, the default handling runs, which leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
