/*
 * Client for an XML-returning web service, with one public method per endpoint path. Each public
 * method except getUrlBoleto returns the parsed Document, and getUrlBoleto reads a single text
 * value out of it. executeHttp sends the request, puts an XML declaration in front of the body,
 * parses it into a DOM Document, and retries socket timeouts. The apiVersion given at construction
 * is sent at login and decides which parameters getFichaFinanceira sends. The request and response
 * text of every attempt piles up in logs until a salvaLog method writes it to logFile.
 */
package evnedor.commons.sophia;

import evnedor.commons.exception.HttpException;
import evnedor.commons.net.ThreadLocalCookieStore;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.LogUtils;
import evnedor.commons.utils.UrlUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SophiaServices {
  
  /**
   * Highest attempt number: attempts 1 to 4 are made, and a timeout on attempt 4 is rethrown.
   */
  private static final int MAX_TENTATIVAS = 4;
  /**
   * 120 * 1000 = 120000, passed to UrlUtils.getConnection as its timeout on each attempt.
   */
  private static final int HTTP_TIMEOUT   = 120 * 1000;
  
  /**
   * Shared by every call on this instance and never cleared, so repeated salvaLog calls rewrite
   * earlier entries.
   */
  private final StringBuilder logs = new StringBuilder();

  private final String url;
  /**
   * Sent as versaoAPI at login and compared with 7 in getFichaFinanceira.
   */
  private final int    apiVersion;
  private final String logFile;
  
  public SophiaServices(final String url, final int apiVersion, final String logFile) {
    this.url        = Objects.requireNonNull(url);
    this.apiVersion = apiVersion;
    this.logFile    = logFile; 
  }
  
  public Document efetuaLogin(String usuario, String senha) throws IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    // tokenValidacao and deviceToken go as empty strings and so as 0. Because this is a POST, the
    // logged body shows senha masked.
    return executeHttp("POST", "/Autenticar",                                                        //Serviço
                               new String[] {"usuario", "senha", "tokenValidacao", "deviceToken", "so", "versaoAPI"}, //Atributos
                               new Object[] {usuario,    senha,  "", "", 0, apiVersion}, 1);                                               //Valores
  }

  public Document getOcorrencias(long codigoAluno) throws IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    return executeHttp("GET", "/ListarOcorrencias", new String[] {"codigo"}, new Object[] {codigoAluno}, 1);
  }
  
  public Document getBoletim(long codigoAluno) throws IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    return executeHttp("GET", "/GetTodasEtapasBoletim", new String[] {"codigo"}, new Object[] {codigoAluno}, 1);
  }
  
  public Document getFichaFinanceira(long alunoId, String dataInicial, String dataFinal) throws IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    
    // Below 7 only codigo is sent and the date range is ignored. For example, apiVersion 6 drops
    // dataInicial and dataFinal, while 7 or above sends all three.
    if (apiVersion < 7) {
      return executeHttp("GET", "/GetFichaFinanceira", new String[] {"codigo"}, new Object[] {alunoId}, 1);
    }
    else {
      return executeHttp("GET", "/GetFichaFinanceira", new String[] {"codigo", "dataInicial", "dataFinal"}, new Object[] {alunoId, dataInicial, dataFinal}, 1);
    }
  }
  
  public String getUrlBoleto(long idTitulo) throws IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException, KeyManagementException, DOMException, NoSuchAlgorithmException {
    Document document = executeHttp("GET", "/GetBoleto", new String[] {"IDTitulo"}, new Object[] {idTitulo}, 1);
    // Reads the node value three levels down the first-child chain. Every level must exist,
    // because NodeList.item(0) returns null on an empty list and the next call then throws
    // NullPointerException. The deepest node must be a text node for a non-null value.
    return document.getChildNodes().item(0).getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
  }
  
  public Document getCalendario(long codigo, String ano, String mes) throws KeyManagementException, NoSuchAlgorithmException, IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException {
    return executeHttp("GET", "/GetCalendario", new String[] {"codigo", "dataInicial", "dataFinal"}, new Object[] {codigo, ano, mes}, 1);
  }
  
  public Document getDetalheAula(long idLista) throws KeyManagementException, NoSuchAlgorithmException, IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException {
    return executeHttp("GET", "/GetDetalheAula", new String[] {"idListaChamada"}, new Object[] {idLista}, 1);
  }

  private Document executeHttp(final String method, final String service, final String[] attributes, final Object[] values, final int tentativa) throws IOException, HttpException, SAXException, ParserConfigurationException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
    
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
      
      final HttpURLConnection c = UrlUtils.getConnection(uri, method, param, "application/json", null, null, HTTP_TIMEOUT);
      
      try {
        // The body must not begin with its own XML declaration, because XML allows a declaration
        // only at the very start of a document.
        final String xml = "<?xml version=\"1.0\"?>\n" + UrlUtils.getContent(c, StandardCharsets.UTF_8);
        
        log.append("------------------------ RESPONSE -------------------------\n");
        // The logged response includes the added declaration.
        log.append(xml).append('\n');

        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //Rejeita DOCTYPE para evitar entidades externas (XXE), quando o parser suporta
        try {
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException pce) {
          // Reached only when the parser rejects the feature. DOCTYPEs are then accepted, but
          // entity reference nodes are kept instead of being expanded.
          factory.setExpandEntityReferences(false);
        }

        // The bytes are UTF-8 and the added declaration names no encoding, so the parser falls
        // back to its UTF-8 default and the two agree.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
          // A SAXException from a malformed body is not retried and propagates after the finally
          // blocks append the log.
          return factory.newDocumentBuilder().parse(bais);
        }
      }
      finally {
        c.disconnect();
      }
    }
    catch (SocketTimeoutException ste) {
      // Each retry is a recursive call, so its log is appended before the log of the attempt that
      // timed out. Any other exception leaves at once.
      if (tentativa >= MAX_TENTATIVAS) {
        throw ste;
      }
      
      UrlUtils.doExponentialBackoff(tentativa);
      
      return executeHttp(method, service, attributes, values, tentativa +1);
      
    }
    finally {
      // Runs on success and on failure, so failed attempts are kept too.
      logs.append(log);
    }
  }
  
  /**
   * A shallow copy in which each value whose attribute is "senha" becomes asterisks:
   * {"usuario","senha"} with {"u","p"} gives {"u","******"}. The loop stops at the shorter array.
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
   * Writes nothing until some request or message has been recorded.
   */
  public void salvaLog() {
    if (logs.length() > 0) {
      LogUtils.addLog(logFile, logs.toString());
    }
  }
  
  public void salvaLog(String msg, Throwable t) {
    // Writes even when nothing was logged before, and the message and stack trace stay in the
    // buffer for later writes.
    logs.append(msg).append('\n').append(ExceptionUtils.getStackTrace(t)).append('\n');
    LogUtils.addLog(logFile, logs.toString());
  }
}
