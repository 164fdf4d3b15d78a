/*
 * Tests NotifService against an in-process HTTP server started in the static block, which
 * publishes its port through foro.url before any test creates the service. Each connection to the
 * server gets the lines in flujo at that moment and is then closed, releasing one permit on
 * CONEXIONES. Tests swap flujo between connections and wait on the semaphore to know a connection
 * was fully served. One test checks the channels and the foreground notification. The other checks
 * that only NOTIF_PERSONAL events for the registered name become notifications, with a tap intent
 * carrying the event URL.
 */
package com.qualetra.foro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest {

  /** El foro de la prueba: cada conexión recibe el flujo del momento y se corta. */
  private static final Semaphore CONEXIONES = new Semaphore(0);
  /**
   * volatile because the server thread reads it while the test thread replaces it. The for-each
   * loop reads the reference once, so a swap never alters a connection already being served.
   */
  private static volatile String[] flujo = {};

  static {
    try {
      // Port 0 lets the system pick a free port, and the server listens on loopback only.
      HttpServer foro = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      foro.createContext("/api/eventos", intercambio -> {
        // Length 0 makes the response chunked with no fixed size. It ends when try-with-resources
        // closes the body, which is the cut the service sees.
        intercambio.sendResponseHeaders(200, 0);
        try (OutputStream cuerpo = intercambio.getResponseBody()) {
          for (String linea : flujo) {
            cuerpo.write(linea.getBytes(UTF_8));
            cuerpo.flush();
            Thread.sleep(20); // NotifService numera los avisos con la hora en milisegundos
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // Released after the body is closed, even after an interrupt, so each finished connection
        // gives exactly one permit.
        CONEXIONES.release();
      });
      foro.start();
      // Set during class initialization, before any test builds the service, so the service
      // connects to this server.
      System.setProperty("foro.url", "http://127.0.0.1:" + foro.getAddress().getPort());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static NotificationManager notificaciones() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  @Test
  public void mainActivityArrancaElServicioConectadoEnPrimerPlano() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Robolectric only records the service start the activity asked for, so the service is then
    // built by hand from that intent.
    Intent pedido = shadowOf(activity).getNextStartedService();
    assertEquals(NotifService.class.getName(), pedido.getComponent().getClassName());

    // create() alone, with no startCommand, must already have made both channels and the
    // foreground notification.
    NotifService servicio = Robolectric.buildService(NotifService.class, pedido).create().get();
    assertNotNull(notificaciones().getNotificationChannel("foro_conexion"));
    assertNotNull(notificaciones().getNotificationChannel("foro_notificaciones"));
    Notification fija = shadowOf(servicio).getLastForegroundNotification();
    assertEquals("Foro Vecinal conectado", fija.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((fija.flags & Notification.FLAG_ONGOING_EVENT) != 0);
  }

  /**
   * Builds one SSE frame: "data: " plus a JSON object and a blank line, with a fixed body and url.
   * For example, ("MENSAJE","Ana","Otro") gives data:
   * {"tipo":"MENSAJE","paraNombre":"Ana","title":"Otro",...}. Nothing is escaped, so the arguments
   * must not contain quotes.
   */
  private static String evento(String tipo, String paraNombre, String titulo) {
    return "data: {\"tipo\":\"" + tipo + "\",\"paraNombre\":\"" + paraNombre + "\",\"title\":\"" + titulo
        + "\",\"body\":\"Te regalaron 5 fichas\",\"url\":\"http://foro/perfil/ana\"}\n\n";
  }

  /**
   * Drops the foreground connection notice, keeping only notifications on the personal channel.
   */
  private static List<Notification> avisos() {
    return shadowOf(notificaciones()).getAllNotifications().stream()
        .filter(n -> "foro_notificaciones".equals(n.getChannelId()))
        .collect(Collectors.toList());
  }

  @Test
  public void avisaSoloLosEventosPersonalesDelNombreRegistrado() throws Exception {
    // No name is registered yet, so neither the event for Ana nor the one for a blank name may
    // produce a notice.
    flujo = new String[] {evento("NOTIF_PERSONAL", "Ana", "Otro"), evento("NOTIF_PERSONAL", " ", "Otro")};
    ServiceController<NotifService> servicio =
        Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
    try {
      // Waits for the first connection to end, then empties flujo so the reconnection delivers
      // nothing new.
      assertTrue(CONEXIONES.tryAcquire(10, SECONDS));
      flujo = new String[0];
      // La reconexión, 5 s después del corte, llega con el primer flujo ya leído.
      assertTrue(CONEXIONES.tryAcquire(10, SECONDS));
      assertEquals(0, avisos().size());

      // A new bridge instance stores " Ana " for the application, and the already running service
      // must pick it up.
      new WebAppInterface(RuntimeEnvironment.getApplication()).registrarNombre(" Ana ");
      // The decoys are a wrong recipient, a wrong type, a "dato:" prefix and a truncated JSON
      // line. The last event targets " aNA ", so the match must trim spaces and ignore case.
      flujo = new String[] {evento("NOTIF_PERSONAL", "Beto", "Otro"), evento("MENSAJE", "Ana", "Otro"),
          evento("NOTIF_PERSONAL", "Ana", "Otro").replace("data: ", "dato:"), "data: {\"tipo\":\n",
          evento("NOTIF_PERSONAL", " aNA ", "Regalo")};
      // El evento de Ana va último: cuando llega su aviso, los demás ya se leyeron.
      for (int i = 0; i < 200 && avisos().stream()
          .noneMatch(n -> "Regalo".equals(n.extras.getString(Notification.EXTRA_TITLE))); i++) {
        // Polls at most 200 times 50 ms, that is 10 s, for the Regalo notice.
        Thread.sleep(50);
      }

      List<Notification> avisos = avisos();
      // Exactly one notice means every decoy before it was skipped.
      assertEquals(1, avisos.size());
      assertEquals("Regalo", avisos.get(0).extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Te regalaron 5 fichas", avisos.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      // The tap intent must open MainActivity with url_destino set to the event's url, which
      // MainActivityTest shows the activity loads.
      Intent toque = shadowOf(avisos.get(0).contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
      assertEquals("http://foro/perfil/ana", toque.getStringExtra("url_destino"));
    } finally {
      // Runs even when an assertion fails, so this service instance is always destroyed at the end
      // of the test.
      servicio.destroy();
    }
  }
}
