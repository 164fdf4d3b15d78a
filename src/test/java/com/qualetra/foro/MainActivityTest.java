/*
 * Unit tests of MainActivity under Robolectric covering: which URL the WebView loads, the
 * JavaScript bridge that stores a trimmed name in shared preferences, link handling and back
 * navigation, page permission requests answered through a dialog, the file chooser flow, and the
 * runtime permissions asked for at start. Each test builds a fresh activity through abrir, which
 * also stores it in the activity field that webView() reads. The shadow registered in @Config
 * supplies FileChooserParams.parseResult, which the chooser result path needs.
 */
package com.qualetra.foro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {

  /**
   * The expected start page is the foro.url property, or the default base, plus /foro-social.html.
   * The link test derives a topic URL from it by replacing the page name with t/3.
   */
  private static final String FORO = System.getProperty("foro.url", "https://foro.example") + "/foro-social.html";

  /** Hace de motor WebView, que Robolectric no tiene: lo que la plataforma documenta. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
    }
  }

  /**
   * Set by every abrir call and read by webView(), so a second abrir in the same test replaces the
   * activity the helpers look at.
   */
  private MainActivity activity;

  private ShadowWebView abrir(String urlDestino) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    // The extra is only added for a non-null argument; the blank-string case is sent as a real
    // extra.
    if (urlDestino != null) intent.putExtra("url_destino", urlDestino);
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    return shadowOf(webView());
  }

  private WebView webView() {
    return activity.findViewById(R.id.webview);
  }

  @Test
  public void abreElForoYLaUrlDeLaNotificacion() {
    assertEquals(FORO, abrir(null).getLastLoadedUrl());
    assertTrue(webView().getSettings().getJavaScriptEnabled());
    assertTrue(webView().getSettings().getDomStorageEnabled());

    assertEquals("https://foro.example/tema/7", abrir("https://foro.example/tema/7").getLastLoadedUrl());
    // A blank url_destino is treated like none: the activity falls back to FORO.
    assertEquals(FORO, abrir("  ").getLastLoadedUrl());
  }

  @Test
  public void registraElNombreRecortadoEIgnoraUnoEnBlanco() {
    // Fetches the object the activity registered under the name AndroidNotif, the name page
    // scripts use to reach it.
    WebAppInterface puente = (WebAppInterface) abrir(null).getJavascriptInterface("AndroidNotif");
    puente.registrarNombre("  Ana  ");
    // The blank call must leave the trimmed "Ana" in place, so a blank name neither overwrites nor
    // clears the stored one.
    puente.registrarNombre("   ");

    assertEquals("Ana", activity.getSharedPreferences("foro_prefs", Context.MODE_PRIVATE)
        .getString("foro_nombre", null));
  }

  @Test
  public void sigueLosEnlacesEnElMismoWebViewYVuelveAtras() {
    ShadowWebView web = abrir(null);
    KeyEvent atras = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // Both the down and the up events are sent, and the main looper is idled so that any work
    // posted by the back handling runs before isFinishing is checked. With no history, back
    // finishes the activity.
    activity.dispatchKeyEvent(atras);
    activity.dispatchKeyEvent(KeyEvent.changeAction(atras, KeyEvent.ACTION_UP));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());

    String tema = FORO.replace("foro-social.html", "t/3");
    // WebResourceRequest is an interface, so a proxy stands in for it: getUrl answers the topic
    // URL and every other method returns null. Any method returning a primitive, such as
    // isForMainFrame, would throw NullPointerException if the client called it.
    WebResourceRequest pedido = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (p, metodo, args) -> metodo.getName().equals("getUrl") ? Uri.parse(tema) : null);
    // Returning true means the client handled the URL itself, and the next assertion shows it
    // loaded the URL in this same WebView.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(), pedido));
    assertEquals(tema, web.getLastLoadedUrl());

    // El motor de la WebView anota cada página cargada en el historial.
    web.pushEntryToHistory(FORO);
    web.pushEntryToHistory(tema);
    // With two history entries the WebView can go back, so the back key is consumed and calls
    // goBack exactly once instead of finishing.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, atras));
    assertEquals(1, web.getGoBackInvocations());
  }

  /**
   * Fake request that records what grant receives and whether deny ran. It asks for video, audio
   * and MIDI sysex, which the dialog message must list as "Cámara, Micrófono, MIDI".
   */
  private static class Pedido extends PermissionRequest {
    static final String[] RECURSOS = {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX};
    String[] concedidos;
    boolean denegado;

    @Override public Uri getOrigin() { return Uri.parse("https://foro.example"); }
    @Override public String[] getResources() { return RECURSOS; }
    @Override public void grant(String[] recursos) { concedidos = recursos; }
    @Override public void deny() { denegado = true; }
  }

  /**
   * Sends the request and idles the looper so the dialog appears, checks its title and message,
   * then clicks the given button. It idles again so the click handler has run before the caller
   * inspects the Pedido.
   */
  private Pedido responder(WebChromeClient cliente, int boton) {
    Pedido pedido = new Pedido();
    cliente.onPermissionRequest(pedido);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Permiso solicitado", shadowOf(dialogo).getTitle().toString());
    assertTrue(shadowOf(dialogo).getMessage().toString().contains("Cámara, Micrófono, MIDI"));
    dialogo.getButton(boton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return pedido;
  }

  @Test
  public void concedeODeniegaLosPermisosQuePideLaPagina() {
    WebChromeClient cliente = abrir(null).getWebChromeClient();
    // The positive button must grant exactly the requested resources, in the same order.
    assertArrayEquals(Pedido.RECURSOS, responder(cliente, DialogInterface.BUTTON_POSITIVE).concedidos);

    Pedido denegado = responder(cliente, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(denegado.denegado);
    // The negative button only denies: grant is never called, so concedidos stays null.
    assertNull(denegado.concedidos);
  }

  private static class Selector extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  }

  @Test
  public void subeArchivosAnulaElSelectorPendienteYFallaSiNoAbre() {
    WebChromeClient cliente = abrir(null).getWebChromeClient();
    List<Uri[]> primero = new ArrayList<>();
    List<Uri[]> segundo = new ArrayList<>();
    // Opening a second chooser while the first is pending must complete the first callback once
    // with null, so the page's first request ends with no files.
    assertTrue(cliente.onShowFileChooser(webView(), primero::add, new Selector()));
    assertTrue(cliente.onShowFileChooser(webView(), segundo::add, new Selector()));
    assertEquals(1, primero.size());
    assertNull(primero.get(0));

    // The first started-for-result intent belongs to the cancelled chooser and is discarded. The
    // second is the live one and must carry request code 2001.
    shadowOf(activity).getNextStartedActivityForResult();
    ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(2001, pedido.requestCode);
    Uri archivo = Uri.parse("content://fotos/1");
    // An OK result with a data Uri passes through parseResult, so the second callback gets exactly
    // one Uri.
    shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(archivo));
    assertArrayEquals(new Uri[] {archivo}, segundo.get(0));

    // From here on, Robolectric refuses to start intents that no registered activity resolves. The
    // chooser start then fails, and onShowFileChooser must return false.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertFalse(cliente.onShowFileChooser(webView(), valor -> { }, new Selector()));
  }

  @Test
  public void pideAlArrancarLosPermisosQueFaltan() {
    // CAMERA is already granted, so it must be missing from the request. The other five are
    // expected in exactly this order.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    abrir(null);

    assertArrayEquals(new String[] {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }
}
