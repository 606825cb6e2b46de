package evnedor.commons.io;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.util.concurrent.BlockingQueue;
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

      Files.writeString(folder.getRoot().toPath().resolve("ignorado.txt"), "x");
      Path csv = folder.getRoot().toPath().resolve("alunos.csv");
      Files.writeString(csv, "1;Ana");
      Files.writeString(csv, "1;Ana\n2;Bruno");

      assertEquals(csv, arrived.poll(30, TimeUnit.SECONDS));
      assertNull(arrived.poll(3, TimeUnit.SECONDS));
    }
  }
}
