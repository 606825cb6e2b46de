/*
 * Tests DirectoryWatchService on a temporary folder. Each test sets the event kinds, a path filter
 * and a listener, then calls start(). The service is closed by try-with-resources. Files are
 * written into the folder, and the paths handed to the listener are collected in a queue and
 * polled with timeouts.
 */
package evnedor.commons.io;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class DirectoryWatchServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void aFileCreatedInTheFolderReachesTheListenerOnce() throws Exception {
    BlockingQueue<Path> arrived = new LinkedBlockingQueue<>();
    try (DirectoryWatchService service = new DirectoryWatchService(folder.getRoot())) {
      service.setEvents(StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
      service.setFilter(file -> file.toString().endsWith(".csv"));
      service.setListener(arrived::add);
      service.start();

      // The .txt file fails the filter, so it must never reach the listener.
      Files.writeString(folder.getRoot().toPath().resolve("ignorado.txt"), "x");
      Path csv = folder.getRoot().toPath().resolve("alunos.csv");
      Files.writeString(csv, "1;Ana");
      // The csv is created and then modified. A single delivery is expected, and the empty second
      // poll proves that no other event was delivered.
      Files.writeString(csv, "1;Ana\n2;Bruno");

      assertEquals(csv, arrived.poll(30, TimeUnit.SECONDS));
      assertNull(arrived.poll(3, TimeUnit.SECONDS));
    }
  }

  @Test
  public void theFolderIsStillWatchedAfterMoreChangesThanTheWatcherHolds() throws Exception {
    BlockingQueue<Path> arrived = new LinkedBlockingQueue<>();
    CountDownLatch release = new CountDownLatch(1);
    try (DirectoryWatchService service = new DirectoryWatchService(folder.getRoot())) {
      service.setEvents(StandardWatchEventKinds.ENTRY_CREATE);
      // Files starting with "lote" are filtered out, so only "primeiro" and the "depois" files can
      // reach the listener.
      service.setFilter(file -> !file.getFileName().toString().startsWith("lote"));
      service.setListener(file -> {
        arrived.add(file);
        // The listener blocks on the latch, so the first delivery keeps the watcher busy until
        // countDown().
        try {
          release.await();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      });
      service.start();

      // While the listener holds the first file, the rest pile up past what the watcher keeps.
      Path first = Files.writeString(folder.getRoot().toPath().resolve("primeiro.csv"), "x");
      assertEquals(first, arrived.poll(30, TimeUnit.SECONDS));
      // Writes 600 files while the listener is blocked.
      for (int i = 0; i < 600; i++) {
        Files.writeString(folder.getRoot().toPath().resolve("lote" + i + ".csv"), "x");
      }
      release.countDown();

      // A file made before the overflow is read folds into it; one made after must arrive.
      Path got = null;
      // A new file is written every second, for up to 30 tries, until one is delivered.
      for (int i = 0; got == null && i < 30; i++) {
        Files.writeString(folder.getRoot().toPath().resolve("depois" + i + ".csv"), "x");
        got = arrived.poll(1, TimeUnit.SECONDS);
      }
      assertNotNull(got);
    }
  }
}
