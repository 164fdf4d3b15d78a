// Sustituto del servidor del foro para probar la app en esta máquina; no es el servidor real.
// Uso, desde la raíz del proyecto: java stubs/ForoServer.java [puerto]   (por defecto 8080)
//   GET  /api/eventos       flujo text/event-stream que queda abierto: "data: <json>" y una línea en blanco
//   POST /api/eventos       reenvía su cuerpo (un objeto JSON) a cada flujo abierto; responde 204
//   GET  /foro-social.html  la página mínima de stubs/foro-social.html

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Keeps every open GET stream in a shared copy-on-write list. A POST collapses the line breaks in
 * its body into one data line and writes it to each stream under that stream's lock, dropping any
 * stream whose write fails.
 */
public class ForoServer {

  private static final List<OutputStream> FLUJOS = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws IOException {
    int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer servidor = HttpServer.create(new InetSocketAddress(puerto), 0);
    servidor.setExecutor(Executors.newCachedThreadPool());

    servidor.createContext("/api/eventos", intercambio -> {
      if ("POST".equals(intercambio.getRequestMethod())) {
        String json = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] evento = ("data: " + json.replaceAll("\\s*\\R\\s*", " ").trim() + "\n\n")
            .getBytes(StandardCharsets.UTF_8);
        for (OutputStream flujo : FLUJOS) {
          try {
            synchronized (flujo) {
              flujo.write(evento);
              flujo.flush();
            }
          } catch (IOException cerrado) {
            FLUJOS.remove(flujo);
          }
        }
        intercambio.sendResponseHeaders(204, -1);
        intercambio.close();
      } else {
        intercambio.getResponseHeaders().set("Content-Type", "text/event-stream");
        intercambio.sendResponseHeaders(200, 0);
        intercambio.getResponseBody().flush();
        FLUJOS.add(intercambio.getResponseBody());
      }
    });

    servidor.createContext("/foro-social.html", intercambio -> {
      byte[] pagina = Files.readAllBytes(Path.of("stubs", "foro-social.html"));
      intercambio.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      intercambio.sendResponseHeaders(200, pagina.length);
      intercambio.getResponseBody().write(pagina);
      intercambio.close();
    });

    servidor.start();
    System.out.println("Foro de prueba en http://127.0.0.1:" + puerto);
  }
}
