package evnedor.commons.io;

import evnedor.commons.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Watches one directory on its own thread and reports each file once, even when the same path
 * raises several events in a row.
 */
public class DirectoryWatchService implements AutoCloseable{

  private final Path directory;
  
  private DirectoryWatchThread thread;
  private WatchService watcher;
  private WatchEvent.Kind<?>[] events;
  private PathFilter filter;
  private DirectoryWatchListener listener;
  
  public DirectoryWatchService(File directory) {
    this.directory = directory.toPath();
  }
  
  public void setEvents(WatchEvent.Kind<?>... events) {
    this.events = events;
  }
  
  public void setFilter(PathFilter filter) {
    this.filter = filter;
  }
  
  public void setListener(DirectoryWatchListener listener) {
    this.listener = listener;
  }
  
  /**
   * Call setEvents before start, because registration uses the events array as it is at that
   * moment. The filter and the listener are read on every event and may be null.
   */
  public void start() throws IOException {
    watcher = directory.getFileSystem().newWatchService();
    directory.register(watcher, events);
    thread = new DirectoryWatchThread();
    thread.start();
  }
  
  @Override
  public void close() throws IOException {
    
    // Each step alone ends a blocked take(). Interruption makes run return, and closing the
    // watcher makes take() throw.
    if (thread != null) {
      thread.interrupt();
    }
    
    if (watcher != null) {
      watcher.close();
    }
  }
  
  class DirectoryWatchThread extends Thread {
    
    private Map<String, Date> lastUpdates;
    
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
      
      lastUpdates = new HashMap<>();
      
      while (!isInterrupted()) {

        WatchKey key;

        try {
          key = watcher.take();
        } catch (InterruptedException iEx) {
          iEx.printStackTrace();
          return;
        }

        for (WatchEvent<?> event : key.pollEvents()) {
          // An overflow names no file: the events it stands for are lost, and watching goes on.
          if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
            continue;
          }
          final Path filename = ((WatchEvent<Path>) event).context();
          final Path file     = directory.resolve(filename);
          
          //Após disparar o evento, o arquivo pode ser atualizar diversas vezes (ao receber conteúdo, por exemplo)
          //O evento de um mesmo arquivo pode cair múltiplas vezes, mas queremos disparar apenas uma.
          lastUpdates.compute(file.toString(), (k, v) -> {
            
            // Returning the old date keeps the first timestamp, so a burst of events does not
            // stretch the window in which repeats are ignored.
            if (v == null || DateUtils.expired(v, Calendar.SECOND, 5)) {
              
              if (filter == null || filter.accept(file)) {
                if (listener != null) {
                  listener.onFileAvailable(file);
                }
              }
              
              // The date is stored even when the filter rejects the file, so rejected paths are
              // also deduplicated.
              return new Date();
            }
            return v;
          });
        }
        
        cleanLastUpdates();
        
        // Without reset the key reports no further events and the directory stops being watched.
        key.reset();
      }
      
    }
    
    /**
     * Remove do cache os arquivos que já foram processados há muito tempo, permitindo processar 
     * novamente um arquivo com nome repetido no mesmo diretório observado.
     */
    private void cleanLastUpdates() {
      // Iterates over a copy so that removing from the map inside the loop does not throw
      // ConcurrentModificationException.
      List<Entry<String, Date>> list = new ArrayList<>(lastUpdates.entrySet());
      
      for (Entry<String, Date> e : list) {
        if (DateUtils.expired(e.getValue(), 13, 5)) {
          lastUpdates.remove(e.getKey());
        }
      }
    }
  }
}
