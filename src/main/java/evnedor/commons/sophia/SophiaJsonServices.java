/*
 * Client for a JSON web service. efetuaLogin posts credentials and returns the raw body.
 * getFichaFinanceira sends a token and parses the reply as a JSON array. The two URL getters only
 * build links. Requests go through executeHttp, which retries socket timeouts and records each
 * attempt's request and response text in the logs buffer. That buffer grows across calls and is
 * written only when a salvaLog method runs.
 */
package evnedor.commons.sophia;

import evnedor.commons.exception.HttpException;
import evnedor.commons.net.ThreadLocalCookieStore;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.LogUtils;
import evnedor.commons.utils.UrlUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class SophiaJsonServices {
  
  /**
   * Highest attempt number: attempts 1 to 4 are made, and a timeout on attempt 4 is rethrown.
   */
  private static final int MAX_TENTATIVAS = 4;
  /**
   * 120 * 1000 = 120000, handed to UrlUtils.getConnection as its timeout on every attempt.
   */
  private static final int HTTP_TIMEOUT   = 120 * 1000;
  
  /**
   * Nothing clears this buffer, so each salvaLog call writes everything gathered so far on this
   * instance.
   */
  private final StringBuilder logs = new StringBuilder();

  private final String url;
  private final String logFile;
  
  public SophiaJsonServices(final String url, final String logFile) {
    this.url     = Objects.requireNonNull(url);
    this.logFile = logFile;
  }
  
  public String efetuaLogin(String usuario, String senha) throws IOException, HttpException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    return executeHttp("POST", "/Autenticacao", null, new String[] {"usuario", "senha"}, new Object[] {usuario, senha}, 1);
  }

  public JsonArray getFichaFinanceira(String codAluno, String token) throws IOException, HttpException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    String ficha = executeHttp("GET", "/alunos/" + codAluno + "/lancamentos", token, new String[0], new Object[0], 1);
    // Gson throws if the body is not valid JSON or its top level is not an array.
    return JsonParser.parseString(ficha).getAsJsonArray();
  }
  
  /**
   * Builds the link string only: no request is sent and nothing is logged.
   */
  public String getUrlBoleto(String codAluno, String nossoNumero) {
    return UrlUtils.buildUrl("GET", url, "/alunos/" + codAluno + "/boletos/" + nossoNumero, new String[0], new Object[0]);
  }
  
  public String getUrlBoletim(String codAluno) {
    return UrlUtils.buildUrl("GET", url, "/alunos/" + codAluno + "/Boletins", new String[0], new Object[0]);
  }

  private String executeHttp(final String method, final String service, final String token, final String[] attributes, final Object[] values, final int tentativa) throws InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException, HttpException {
    
    // Set before every request, replacing the JVM-wide default cookie handler.
    CookieHandler.setDefault(ThreadLocalCookieStore.getThreadedCookieManager());
    
    final String uri   = UrlUtils.buildUrl(method, url, service, attributes, values);
    final String param;
    
    StringBuilder log = new StringBuilder();
    
    log.append("------------------------ REQUEST -------------------------\n");
    log.append(uri).append('\n');
    
    try {
      // Only non-GET requests get a JSON body. The logged copy masks the senha value, while param
      // keeps the real one.
      if (!method.equals("GET")) {
        param = JsonUtils.createJsonObject(attributes, values).toString();
        log.append(JsonUtils.createJsonObject(attributes, valoresParaLog(attributes, values)).toString()).append('\n');
      }
      else {
        param = null;
      }
      
      final HttpURLConnection c = UrlUtils.getConnection(uri, method, param, "application/json", token, null, null, HTTP_TIMEOUT);
      
      try {
        final String s = UrlUtils.getContent(c, StandardCharsets.UTF_8);
        
        log.append("------------------------ RESPONSE -------------------------\n");
        log.append(s).append('\n');

        // The finally below still appends this log before the string reaches the caller.
        return s;
      }
      finally {
        c.disconnect();
      }
    }
    catch (SocketTimeoutException ste) {
      // Each retry is a recursive call whose finally runs first. With a timeout on attempt 1 and
      // success on attempt 2, attempt 2's log is appended before attempt 1's. Other exceptions are
      // not retried.
      if (tentativa >= MAX_TENTATIVAS) {
        throw ste;
      }
      
      UrlUtils.doExponentialBackoff(tentativa);
      
      return executeHttp(method, service, token, attributes, values, tentativa +1);
      
    }
    finally {
      // Runs on success and on failure, so failed attempts stay in logs too.
      logs.append(log);
    }
  }
  
  /**
   * A shallow copy in which every value paired with "senha" is masked: {"usuario","senha"} with
   * {"u","p"} gives {"u","******"}. The loop stops at the shorter array.
   */
  private static Object[] valoresParaLog(final String[] attributes, final Object[] values) {
    final Object[] copia = values.clone();
    for (int i = 0; i < attributes.length && i < copia.length; i++) {
      if ("senha".equals(attributes[i])) {
        copia[i] = "******";
      }
    }
    return copia;
  }
  
  /**
   * Writes nothing while no request or message has been recorded.
   */
  public void salvaLog() {
    if (logs.length() > 0) {
      LogUtils.addLog(logFile, logs.toString());
    }
  }
  
  public void salvaLog(String msg, Throwable t) {
    // Unlike salvaLog(), this writes even when the buffer was empty, and the message and stack
    // trace stay in the buffer for later writes.
    logs.append(msg).append('\n').append(ExceptionUtils.getStackTrace(t)).append('\n');
    LogUtils.addLog(logFile, logs.toString());
  }
}
