// Arranca la app en Robolectric, su anfitrión Android aquí (no es un test; mvn test lo salta):
//   java stubs/ForoServer.java 8080 &
//   mvn -q test -Dtest=Arranque -Dforo.url=http://127.0.0.1:8080 -Dforo.nombre=Ana
package com.qualetra.foro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches MainActivity under Robolectric with the package's launch intent, then starts by hand
 * the NotifService that the activity asked for. It optionally registers a name through the page's
 * JavaScript bridge, then polls the notification manager for a set time and prints each new
 * notification. If a notification on the personal channel appears, it fires that notification's
 * tap intent and reopens the activity with the captured intent, so the URL that activity loads is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

  /**
   * Runs the activity through setup() with the given intent and prints the last URL the WebView
   * was told to load. It serves both the launch intent and the intent recorded from a notification
   * tap.
   */
  private static WebView abrir(Intent intent) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    WebView web = activity.findViewById(R.id.webview);
    System.out.println("Página cargada: " + shadowOf(web).getLastLoadedUrl());
    return web;
  }

  @Test
  public void arrancar() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    WebView web = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Robolectric solo anota el servicio que MainActivity pidió: aquí se arranca con ese intent.
    Robolectric.buildService(NotifService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // Without -Dforo.nombre no name is stored, and NotifServiceTest shows that personal events are
    // then never notified.
    String nombre = System.getProperty("foro.nombre");
    if (nombre != null) {
      ((WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidNotif")).registrarNombre(nombre);
    }

    NotificationManager nm = app.getSystemService(NotificationManager.class);
    List<Notification> vistas = new ArrayList<>();
    Notification personal = null;
    // foro.segundos defaults to 60, so fin is now + 60000 ms, and the loop polls every 200 ms
    // until then.
    long fin = System.currentTimeMillis() + 1000L * Integer.getInteger("foro.segundos", 60);
    while (System.currentTimeMillis() < fin) {
      for (Notification n : shadowOf(nm).getAllNotifications()) {
        // The shadow returns every notification posted so far on each pass, so vistas keeps
        // already printed ones from being printed again.
        if (vistas.contains(n)) continue;
        vistas.add(n);
        // contentIntent may be null. Otherwise getSavedIntent gives the intent wrapped in the
        // PendingIntent, whose url_destino extra is printed.
        Intent toque = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("Aviso: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT)
            + (toque == null ? "" : " | " + toque.getStringExtra("url_destino")));
        // Only the last notification seen on the personal channel is kept, and notifications on
        // other channels are only printed.
        if ("foro_notificaciones".equals(n.getChannelId())) personal = n;
      }
      Thread.sleep(200);
    }

    // In Robolectric, send() only records the activity start, so the started intent is taken back
    // and a new activity is built with it.
    if (personal != null) {
      personal.contentIntent.send();
      abrir(shadowOf(app).getNextStartedActivity());
    }
  }
}
