/*
 * Runs SophiaServices (XML) and SophiaJsonServices (JSON) against one StandInServer. The server is
 * started once for the class on a free port and closed after all tests. The XML test logs in and
 * then reads a student's occurrences on the same object. It expects a fresh client on a second
 * thread to be refused with 401, so the session is kept per thread. The JSON test carries the
 * login token explicitly into the next call and expects a wrong password to raise a 401.
 */
package evnedor.commons.sophia;

import com.google.gson.JsonArray;
import evnedor.commons.exception.HttpException;
import evnedor.stubs.server.StandInServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import static org.junit.Assert.*;

public class SophiaServicesTest {

  private static StandInServer server;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port, so every address below is built from getUrl() and
    // never from a fixed number.
    server = StandInServer.start(0);
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  @Test
  public void xmlApiLogsInAndKeepsTheSessionForTheStudentsData() throws Exception {
    SophiaServices sophia = new SophiaServices(server.getUrl() + "sophia", 7, "sophia-test");
    sophia.efetuaLogin("secretaria", "sophia");
    // The assertions expect the server's data for student 101: the name Ana Souza and exactly two
    // Ocorrencia elements.
    Document ocorrencias = sophia.getOcorrencias(101);
    assertEquals("Ana Souza", ocorrencias.getElementsByTagName("Aluno").item(0).getTextContent());
    assertEquals(2, ocorrencias.getElementsByTagName("Ocorrencia").getLength());

    // Another thread has its own cookies, so it has no session.
    HttpException[] error = new HttpException[1];
    Thread other = new Thread(() -> {
      try {
        new SophiaServices(server.getUrl() + "sophia", 7, "sophia-test").getOcorrencias(101);
      } catch (HttpException e) {
        error[0] = e;
      } catch (Exception e) {
        // Any other failure only ends the thread, so error[0] stays null and the assertion below
        // fails with a NullPointerException instead.
        throw new RuntimeException(e);
      }
    });
    other.start();
    // join both waits for the thread and makes its write to error[0] visible here.
    other.join();
    assertEquals(401, error[0].getResponseCode());
  }

  @Test
  public void jsonApiLogsInAndFetchesTheStudentsEntries() throws Exception {
    SophiaJsonServices sophia = new SophiaJsonServices(server.getUrl() + "sophia", "sophia-test");
    String token = sophia.efetuaLogin("secretaria", "sophia");
    JsonArray lancamentos = sophia.getFichaFinanceira("102", token);
    assertEquals(2, lancamentos.size());
    assertEquals("Material didático", lancamentos.get(1).getAsJsonObject().get("descricao").getAsString());

    try {
      sophia.efetuaLogin("secretaria", "errada");
      // fail() throws an AssertionError, which the HttpException catch below does not swallow, so
      // a login that wrongly succeeds fails the test.
      fail();
    } catch (HttpException e) {
      assertEquals(401, e.getResponseCode());
    }
  }
}
