/*
 * Exposed to the page's JavaScript, it stores a trimmed, non-blank user name in the foro_prefs
 * preferences under foro_nombre, which NotifService reads to pick personal events.
 */
package com.qualetra.foro;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * Puente entre el foro (HTML/JS dentro del WebView) y el servicio
 * nativo de Android que muestra las notificaciones.
 *
 * La web llama a window.AndroidNotif.registrarNombre(nombre) y este guarda
 * el nombre en las preferencias para que NotifService sepa qué notificaciones
 * personales corresponden a este celular.
 */
public class WebAppInterface {

  private static final String PREFS = "foro_prefs";

  private final Context context;

  public WebAppInterface(Context context) {
    // Keeps the application context, so the bridge never holds the activity.
    this.context = context.getApplicationContext();
  }

  @JavascriptInterface
  public void registrarNombre(String nombre) {
    if (nombre == null || nombre.trim().isEmpty()) return;

    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    // apply() writes in the background, so NotifService may briefly still read the old name.
    prefs.edit().putString("foro_nombre", nombre.trim()).apply();
  }
}
