/*
 * Stand-in for the Sophia school ERP: its XML API (session cookie after /Autenticar) and its JSON
 * API (token after /Autenticacao), answering from a small school of its own.
 */
package evnedor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import evnedor.commons.utils.UrlUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class SophiaStandIn implements HttpHandler {

    static final String USUARIO = "secretaria";
    static final String SENHA = "sophia";

    /** Each student's code, name, occurrences and financial entries (description, value). */
    private static final Map<String, String[]> ALUNOS = Map.of(
            "101", new String[]{"Ana Souza", "Atraso na entrada|Esqueceu o material", "Mensalidade março|850.00"},
            "102", new String[]{"Bruno Lima", "", "Mensalidade março|850.00|Material didático|320.50"});

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sophia".length());
        Map<String, String> query = UrlUtils.getQueryParameters(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/Autenticar") || path.equals("/Autenticacao")) {
                JsonObject login = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
                if (!USUARIO.equals(login.get("usuario").getAsString()) || !SENHA.equals(login.get("senha").getAsString())) {
                    StandInServer.send(exchange, 401, "text/plain", "Usuário ou senha inválidos");
                } else if (path.equals("/Autenticar")) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "SOPHIA=" + session + "; Path=/");
                    StandInServer.send(exchange, 200, "text/xml", "<Autenticacao><Usuario>" + USUARIO + "</Usuario></Autenticacao>");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    StandInServer.send(exchange, 200, "text/plain", token);
                }
            } else if (path.equals("/ListarOcorrencias")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookie == null || !sessions.contains(cookie.replaceAll(".*SOPHIA=([^;]*).*", "$1"))) {
                    StandInServer.send(exchange, 401, "text/plain", "Sessão expirada");
                    return;
                }
                String[] aluno = ALUNOS.get(query.get("codigo"));
                if (aluno == null) {
                    StandInServer.send(exchange, 404, "text/plain", "Aluno não encontrado");
                    return;
                }
                StringBuilder xml = new StringBuilder("<Ocorrencias><Aluno>").append(aluno[0]).append("</Aluno>");
                for (String ocorrencia : aluno[1].isEmpty() ? new String[0] : aluno[1].split("\\|")) {
                    xml.append("<Ocorrencia><Descricao>").append(ocorrencia).append("</Descricao></Ocorrencia>");
                }
                StandInServer.send(exchange, 200, "text/xml", xml.append("</Ocorrencias>").toString());
            } else if (path.matches("/alunos/[^/]+/lancamentos")) {
                if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("token")))) {
                    StandInServer.send(exchange, 401, "text/plain", "Token inválido");
                    return;
                }
                String[] aluno = ALUNOS.get(path.split("/")[2]);
                if (aluno == null) {
                    StandInServer.send(exchange, 404, "text/plain", "Aluno não encontrado");
                    return;
                }
                JsonArray lancamentos = new JsonArray();
                String[] itens = aluno[2].split("\\|");
                for (int i = 0; i + 1 < itens.length; i += 2) {
                    JsonObject lancamento = new JsonObject();
                    lancamento.addProperty("descricao", itens[i]);
                    lancamento.addProperty("valor", Double.parseDouble(itens[i + 1]));
                    lancamentos.add(lancamento);
                }
                StandInServer.send(exchange, 200, "application/json", lancamentos.toString());
            } else {
                StandInServer.send(exchange, 404, "text/plain", "Serviço desconhecido");
            }
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }
}
