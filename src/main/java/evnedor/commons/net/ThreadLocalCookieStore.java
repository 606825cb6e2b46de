package evnedor.commons.net;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A CookieStore that keeps a separate set of cookies for each thread, so sessions opened by
 * different threads through the default CookieHandler do not mix.
 */
public class ThreadLocalCookieStore implements CookieStore {

  private static final CookieManager THREADED_COOKIE_MANAGER = new CookieManager(new ThreadLocalCookieStore(), CookiePolicy.ACCEPT_ALL);

  private final ThreadLocal<CookieStore> stores = ThreadLocal.withInitial(() -> new CookieManager().getCookieStore());

  public static CookieManager getThreadedCookieManager() {
    return THREADED_COOKIE_MANAGER;
  }

  @Override
  public void add(URI uri, HttpCookie cookie) {
    stores.get().add(uri, cookie);
  }

  @Override
  public List<HttpCookie> get(URI uri) {
    return stores.get().get(uri);
  }

  @Override
  public List<HttpCookie> getCookies() {
    return stores.get().getCookies();
  }

  @Override
  public List<URI> getURIs() {
    return stores.get().getURIs();
  }

  @Override
  public boolean remove(URI uri, HttpCookie cookie) {
    return stores.get().remove(uri, cookie);
  }

  @Override
  public boolean removeAll() {
    return stores.get().removeAll();
  }
}
