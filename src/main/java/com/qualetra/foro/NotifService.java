/*
 * A foreground service keeps one GET open to /api/eventos and reads it as a server-sent-event
 * stream. Each data: line is parsed as JSON, and a NOTIF_PERSONAL event whose paraNombre matches
 * the name WebAppInterface saved in foro_prefs becomes a high-priority notification that opens
 * MainActivity at the event's url. onCreate creates the channels and then goes foreground.
 * onStartCommand starts a single worker thread running bucleConexion, which reconnects 5 s after
 * each end or failure. onDestroy clears corriendo, interrupts the thread and disconnects conexion
 * to unblock a waiting read.
 */
package com.qualetra.foro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Servicio en segundo plano que mantiene una conexión permanente con el
 * foro y muestra notificaciones tipo app instalada cuando un evento
 * pertenece al usuario (su nombre en foro_prefs coincide con el destino
 * del evento).
 */
public class NotifService extends Service {

  private static final String URL_EVENTOS =
      System.getProperty("foro.url", "https://foro.example") + "/api/eventos";

  private static final String CANAL_CONEXION = "foro_conexion";
  private static final String CANAL_AVISOS = "foro_notificaciones";
  private static final int ID_NOTIF_FIJA = 9001;

  /**
   * Volatile because the main thread writes it and the worker thread reads it.
   */
  private volatile boolean corriendo = true;
  private Thread hilo;
  /**
   * Published by the worker so onDestroy can disconnect it from the main thread.
   */
  private volatile HttpURLConnection conexion;

  @Override
  public void onCreate() {
    super.onCreate();
    crearCanales();
    // The channels must exist before startForeground posts the fixed notification on API 26 and
    // later, which is why crearCanales runs first.
    startForeground(ID_NOTIF_FIJA, notificacionFija());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Repeated start commands reuse a live thread, so only one connection loop ever runs at a
    // time.
    if (hilo == null || !hilo.isAlive()) {
      corriendo = true;
      hilo = new Thread(this::bucleConexion, "NotifServiceSSE");
      hilo.start();
    }

    // START_STICKY asks the system to recreate the service after it is killed. The intent is not
    // read, so a null redelivery does no harm.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    corriendo = false;
    if (hilo != null) hilo.interrupt();
    HttpURLConnection con = conexion;
    if (con != null) con.disconnect();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void crearCanales() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;

    // Each channel is created only when it is missing.
    if (nm.getNotificationChannel(CANAL_CONEXION) == null) {
      NotificationChannel c = new NotificationChannel(
          CANAL_CONEXION,
          "Conexión con el foro",
          NotificationManager.IMPORTANCE_MIN
      );
      c.setDescription("Mantiene activa la recepción de avisos del foro");
      c.setShowBadge(false);
      nm.createNotificationChannel(c);
    }

    if (nm.getNotificationChannel(CANAL_AVISOS) == null) {
      NotificationChannel c = new NotificationChannel(
          CANAL_AVISOS,
          "Avisos del foro",
          NotificationManager.IMPORTANCE_HIGH
      );
      c.setDescription("Regalos de fichas y visitas a tu perfil");
      nm.createNotificationChannel(c);
    }
  }

  private Notification notificacionFija() {
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_CONEXION)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle("Foro Vecinal conectado")
        .setContentText("Recibiendo avisos de regalos y visitas")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true);

    return b.build();
  }

  private void bucleConexion() {
    // Each pass opens one connection and swallows its failures. An interrupt from onDestroy cuts
    // the 5 s sleep short, and the while check then exits.
    while (corriendo) {
      try {
        escucharUnaVez();
      } catch (Exception ignored) {
        // Reintento silencioso más abajo
      }

      if (!corriendo) break;

      try {
        Thread.sleep(5000);
      } catch (InterruptedException ignored) {}
    }
  }

  private void escucharUnaVez() throws Exception {
    URL url = new URL(URL_EVENTOS);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    conexion = con;
    con.setRequestMethod("GET");
    con.setRequestProperty("Accept", "text/event-stream");
    con.setConnectTimeout(15000);
    // A read timeout of 0 waits forever, so only the server closing the stream or disconnect()
    // ends a quiet read.
    con.setReadTimeout(0); // SSE permanece abierto indefinidamente

    try (BufferedReader lector = new BufferedReader(
        new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)
    )) {
      String linea;

      // corriendo is checked only between lines, so a blocked readLine is ended by the disconnect
      // in onDestroy.
      while (corriendo && (linea = lector.readLine()) != null) {
        // Only data: lines count, and each one is handled alone. A line such as "data: {...}"
        // loses its five-character prefix, and trim drops the space that follows.
        if (!linea.startsWith("data:")) continue;

        String json = linea.substring(5).trim();
        if (json.isEmpty()) continue;

        procesarEvento(json);
      }
    } finally {
      con.disconnect();
    }
  }

  private void procesarEvento(String jsonTexto) {
    try {
      JSONObject datos = new JSONObject(jsonTexto);

      // optString returns "" for a missing tipo, so such events are dropped.
      if (!"NOTIF_PERSONAL".equals(datos.optString("tipo"))) return;

      String paraNombre = datos.optString("paraNombre", "");
      String miNombre = getSharedPreferences("foro_prefs", Context.MODE_PRIVATE)
          .getString("foro_nombre", "");

      // Until the page registers a name, no personal notification is shown.
      if (miNombre == null || miNombre.trim().isEmpty()) return;
      // The match is trimmed and ignores case, so "Ana " matches "ana".
      if (!paraNombre.trim().equalsIgnoreCase(miNombre.trim())) return;

      String titulo = datos.optString("title", "Foro Vecinal");
      String cuerpo = datos.optString("body", "");
      String urlDestino = datos.optString("url", MainActivity.URL);

      mostrarNotificacion(titulo, cuerpo, urlDestino);
    } catch (Exception ignored) {}
  }

  private void mostrarNotificacion(String titulo, String cuerpo, String url) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    Intent abrir = new Intent(this, MainActivity.class);
    abrir.putExtra("url_destino", url);
    abrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }

    // The request code comes from the current time, so each notification gets its own
    // PendingIntent with its own url_destino, instead of FLAG_UPDATE_CURRENT rewriting an earlier
    // one.
    PendingIntent pi = PendingIntent.getActivity(
        this, (int) System.currentTimeMillis(), abrir, flags
    );

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_AVISOS)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(titulo)
        .setContentText(cuerpo)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi);

    // The time-based id keeps each notification separate instead of replacing the last one.
    nm.notify((int) System.currentTimeMillis(), b.build());
  }
}
