/*
 * Builds and merges an import payload kept in Gson arrays: unit objects holding class and course
 * arrays (and optionally students), plus lists of students, guardians, third parties and staff.
 * Lookups scan an array linearly by one field; guardians are matched by code, then exact name,
 * then a similarity score above 95, and a match is merged by filling only its blank fields instead
 * of adding a duplicate. Code builders turn raw identifiers into optionally prefixed codes,
 * shortening prefixed codes to fit 32 characters, and getTurno maps shift text to 0–3 or -1. All
 * state lives in the caller's arrays; the two add paths synchronize on the target array.
 */
package evnedor.commons.utils;

import evnedor.commons.exception.IntegracaoException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.util.Locale;

public class ImporterUtils {

    /**
     * Cut-off for indexOfSimilar: the best score must be strictly greater than this, so a score of
     * exactly 95 is rejected.
     */
    private final static int SIMILAR_MIN_VALUE = 95;
    /**
     * Length cap for class codes in adicionarTurma and the budget that getNomeAsCodigo fits
     * "prefix-code" into.
     */
    private final static int TAMANHO_ID = 32;

    /**
     * The unit lookup uses case-sensitive equals, unlike indexOfField. A new unit is appended to
     * unidades before it is returned, so a second call with the same code finds it instead of
     * creating another. Its "alunos" array exists only when possuiAlunos is true, and "nome" only
     * when it is non-null.
     */
    public static JsonObject getOrCreateUnidade(final JsonArray unidades, final String unidade, final String nome, final boolean possuiAlunos) {
        for (int i = 0; i < unidades.size(); i++) {
            final JsonObject elem = unidades.get(i).getAsJsonObject();
            if (getString(elem, "unidade").equals(unidade)) {
                return elem;
            }
        }
        final JsonObject uniJson = new JsonObject();
        uniJson.addProperty("unidade", unidade);
        if (nome != null) {
            uniJson.addProperty("nome", nome);
        }
        uniJson.add("turmas", new JsonArray());
        uniJson.add("cursos", new JsonArray());
        if (possuiAlunos) {
            uniJson.add("alunos", new JsonArray());
        }
        unidades.add(uniJson);
        return uniJson;
    }

    /**
     * Returns the first index whose field matches case-insensitively through
     * StringUtils.equalsIgnoreCase, or -1 when nothing matches.
     */
    public static int indexOfField(final JsonArray alunos, final String valor, final String fieldName) {

        for (int i = 0; i < alunos.size(); i++) {
            final JsonObject elem = alunos.get(i).getAsJsonObject();
            if (StringUtils.equalsIgnoreCase(getString(elem, fieldName), valor)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Numeric variant: compares the member read with getAsLong for exact equality and returns the
     * first matching index, or -1.
     */
    public static int indexOfField(final JsonArray alunos, final long valor, final String fieldName) {

        for (int i = 0; i < alunos.size(); i++) {
            final JsonObject elem = alunos.get(i).getAsJsonObject();
            if (elem.get(fieldName).getAsLong() == valor) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Keeps the index of the highest score. Ties keep the earlier element because the test is a
     * strict >. For example, scores 80, 97, 97 give index 1, and scores 90, 95 give -1 because 95
     * does not exceed the cut-off.
     */
    private static int indexOfSimilar(final JsonArray array, final String cod, final String field) {
        int maxValue = 0;
        int maxIdx = -1;
        for (int i = 0; i < array.size(); i++) {
            final int value = StringUtils.similarity(getString(array.get(i).getAsJsonObject(), field), cod);
            if (value > maxValue) {
                maxIdx = i;
                maxValue = value;
            }
        }
        return (maxValue > SIMILAR_MIN_VALUE) ? maxIdx : -1;
    }

    /**
     * The runtime type of id picks the key: a Long goes under "id" and a String under "codigo".
     * Any other type, including null, throws. Null strings become JSON null through addProperty,
     * so getString later reads them as null. The photo is stored as hex text. "tipo_resp_fin" and
     * "relacao" are written only when given.
     */
    private static JsonObject addPessoa(final JsonArray pessoas, final Object id, final String nome,
                                        final String phone, final String email, final String cpf,
                                        final byte[] foto, final String carteirinha, final TipoResponsavelFinanceiro tipoRespFin,
                                        final String relacao) {
        final JsonObject pessoa = new JsonObject();
        if (id instanceof Long) {
            pessoa.addProperty("id", (Long)id);
        } else if (id instanceof String) {
            pessoa.addProperty("codigo", (String)id);
        } else {
            throw new RuntimeException("Tipo não suportado: " + id);
        }
        pessoa.addProperty("nome", nome);
        pessoa.addProperty("telefone", phone);
        pessoa.addProperty("email", email);
        pessoa.addProperty("cpf", cpf);
        pessoa.addProperty("foto",  StringUtils.binToHex(foto));
        pessoa.addProperty("carteirinha", carteirinha);
        if (tipoRespFin != null) {
            pessoa.add("tipo_resp_fin", tipoRespFin.toJsonObject());
        }
        if (relacao != null) {
            pessoa.addProperty("relacao", relacao);
        }
        // Synchronizing on the array serializes concurrent appends to the same list. The returned
        // object is the instance now held in the array, so callers can keep editing it.
        synchronized (pessoas) {
            pessoas.add(pessoa);
            return pessoa;
        }
    }

    /**
     * The long id is boxed to Long, so the student is stored under "id".
     */
    public static JsonObject addAluno(final JsonArray alunos, final long id, final String nome,
                                      final String phone, final String email, final String cpf,
                                      final byte[] foto, final String carteirinha, final TipoResponsavelFinanceiro tipoRespFin) {
        return addPessoa(alunos, id, nome, phone, email, cpf, foto, carteirinha, tipoRespFin, null);
    }

    /**
     * The String code makes addPessoa store the student under "codigo".
     */
    public static JsonObject addAluno(final JsonArray alunos, final String codigoAluno, final String nome,
                                      final String phone, final String email, final String cpf,
                                      final byte[] foto, final String carteirinha, final TipoResponsavelFinanceiro tipoRespFin) {
        return addPessoa(alunos, codigoAluno, nome, phone, email, cpf, foto, carteirinha, tipoRespFin, null);
    }

    /**
     * Throws when a student with the same code (case-insensitive) already exists under a different
     * name. An unknown code, or the same name in any case, passes silently. Only the first element
     * with that code is checked. arqOr appears only in the error message.
     */
    public static void verificaDuplicidadeCodigo(final String analisa, final String arqOr, final JsonArray alunos, final String nomeAluno)
        throws IntegracaoException {
        final int p = indexOfField(alunos, analisa, "codigo");
        if (p >= 0) {
            final JsonObject elem = alunos.get(p).getAsJsonObject();
            if (!StringUtils.equalsIgnoreCase(nomeAluno, getString(elem, "nome"))) {
                throw new IntegracaoException("Conflito, alunos diferentes com mesmo código (" + arqOr + "): \n [" + getString(elem, "nome") + "] \n [" + nomeAluno + "]");
            }
        }
    }

    /**
     * Staff records store the phone under "phone", not "telefone", so the "telefone" lookups in
     * this class never match them. Nothing is checked before appending, so repeated calls add
     * duplicates.
     */
    public static JsonObject addColaborador(final JsonArray colab, final String codColab, final String nome,
                                            final String phone, final String email, final String cpf,
                                            final String gmail, final byte[] foto) {
        final JsonObject pessoa = new JsonObject();
        pessoa.addProperty("codigo", codColab);
        pessoa.addProperty("nome", nome);
        pessoa.addProperty("phone", phone);
        pessoa.addProperty("email", email);
        pessoa.addProperty("gmail", gmail);
        pessoa.addProperty("cpf", cpf);
        pessoa.addProperty("foto",  StringUtils.binToHex(foto));
        synchronized (colab) {
            colab.add(pessoa);
            return pessoa;
        }
    }

    /**
     * turmas here is a flat array of class-code strings used as a seen-set, separate from the
     * unit's "turmas" objects. Only the first sighting of a code reaches adicionarTurmas.
     */
    public static void adicionarTurma(final JsonObject uni, final JsonArray turmas,
                                      final String codCurso, final String nomeCurso,
                                      String codTurma, final String nomeTurma,
                                      final int turno) {
        // The code is shortened before the membership test, so the shortened form is both the one
        // deduplicated and the one stored.
        if (codTurma.length() > TAMANHO_ID) {
            System.err.println("Tamanho excedido: " + codTurma);
            codTurma = StringUtils.trim(codTurma, TAMANHO_ID);
        }
        // JsonArray.contains uses element equality, so this string comparison is exact and
        // case-sensitive.
        if (!turmas.contains(new JsonPrimitive(codTurma))) {
            turmas.add(codTurma);
            adicionarTurmas(uni, codCurso, nomeCurso, codTurma, nomeTurma, turno);
        }
    }

    /**
     * Requires uni to carry "turmas" and "cursos" arrays, as getOrCreateUnidade creates. The
     * course step runs even when the class already exists, so a known class still registers a
     * course that has not been seen yet.
     */
    public static void adicionarTurmas(final JsonObject uni, final String codCurso, final String nomeCurso,
                                       final String codTurma, final String nomeTurma,
                                       final int turno) {
        final JsonArray turmas = uni.getAsJsonArray("turmas");
        final int idx = indexOfField(turmas, codTurma, "codigo");
        if (idx < 0) {
            /* Adiciona a turma caso não exista */
            final JsonObject turma = new JsonObject();
            turma.addProperty("codigo", codTurma);
            turma.addProperty("nome", nomeTurma);
            turma.addProperty("curso", codCurso);
            turma.addProperty("turno", turno);
            turmas.add(turma);
        }
        /* Adiciona o curso */
        adicionarCurso(uni.getAsJsonArray("cursos"), codCurso, nomeCurso, turno);
    }

    /**
     * The first class that introduces a course fixes the course's name and turno; later calls with
     * other values leave them unchanged.
     */
    private static void adicionarCurso(final JsonArray cursos,
                                       final String codCurso, final String nome, final int turno) {
        final int idx = indexOfField(cursos, codCurso, "codigo");
        if (idx < 0) {
            /* Adiciona o curso caso não exista */
            final JsonObject curso = new JsonObject();
            curso.addProperty("codigo", codCurso);
            curso.addProperty("nome", nome);
            curso.addProperty("turno", turno);
            cursos.add(curso);
        }
    }

    /**
     * Same matching cascade as adicionarResponsavel but without the phone or CPF fallbacks. It
     * records relacao on new entries and fills relacao on matched ones only when it is blank.
     */
    public static void adicionarTerceiro(final JsonArray responsaveis, final String codigo, final String nome,
                                         final String telefone, final String email, final String cpf,
                                         final byte[] foto, final String relacao) {
        // Skips rows with a blank code, or a name that is blank, exactly ".", or similar to a
        // placeholder such as "o aluno", "os pais" or "não consta", so these never become people.
        if (!StringUtils.isBlank(codigo) && !StringUtils.isBlank(nome) && !StringUtils.similar(nome, "o aluno")
                && !StringUtils.similar(nome, "os pais") && !StringUtils.similar(nome, "não consta")
                && !StringUtils.equals(nome, ".")) {
            // Order matters: a code match wins even if the names differ, and the fuzzy name search
            // runs only when neither code nor exact name matched.
            int idx = indexOfField(responsaveis, codigo, "codigo");
            if (idx < 0) {
                idx = indexOfField(responsaveis, nome, "nome");
                if (idx < 0) {
                    idx = indexOfSimilar(responsaveis, nome, "nome");
                }
            }
            if (idx < 0) {
                addPessoa(responsaveis, codigo, nome, telefone, email, cpf, foto, null, null, relacao);
            } else {
                // Atualiza nome, telefone e email se for necessário
                mesclarTerceiro(responsaveis.get(idx).getAsJsonObject(), nome, telefone, email, cpf, foto, relacao);
            }
        }
    }

    /**
     * Convenience form with both the phone and the CPF fallbacks turned off.
     */
    public static void adicionarResponsavel(final JsonArray responsaveis, final String codigo, final String nome,
                                            final String telefone, final String email, final String cpf,
                                            final byte[] foto, final TipoResponsavelFinanceiro tipoResponsavelFinanceiro) {

        adicionarResponsavel(responsaveis, codigo, nome, telefone, email, cpf, foto, tipoResponsavelFinanceiro, false, false);
    }

    public static void adicionarResponsavel(final JsonArray responsaveis, final String codigo, final String nome,
                                            final String telefone, final String email, final String cpf,
                                            final byte[] foto, final TipoResponsavelFinanceiro tipoResponsavelFinanceiro,
                                            final boolean verifFone, final boolean verifCpf) {

        if (!StringUtils.isBlank(codigo) && !StringUtils.isBlank(nome) && !StringUtils.similar(nome, "o aluno")
                && !StringUtils.similar(nome, "os pais") && !StringUtils.similar(nome, "não consta")
                && !StringUtils.equals(nome, ".")) {
            int idx = indexOfField(responsaveis, codigo, "codigo");
            if (idx < 0) {
                idx = indexOfField(responsaveis, nome, "nome");
                if (idx < 0) {
                    idx = indexOfSimilar(responsaveis, nome, "nome");
                }
            }
            // The phone and CPF fallbacks run only while nothing has matched and the value is
            // non-blank. For example, a guardian whose code and name are new but whose phone
            // equals an existing entry's "telefone" is merged into that entry instead of being
            // added.
            if (idx < 0 && verifFone && StringUtils.isNotBlank(telefone)) {
                idx = indexOfField(responsaveis, telefone, "telefone");
            }
            if (idx < 0 && verifCpf && StringUtils.isNotBlank(cpf)) {
                idx = indexOfField(responsaveis, cpf, "cpf");
            }
            if (idx < 0) {
                addPessoa(responsaveis, codigo, nome, telefone, email, cpf, foto, null, tipoResponsavelFinanceiro, null);
            } else {
                // Atualiza nome, telefone e email se for necessário
                mesclarResponsavel(responsaveis.get(idx).getAsJsonObject(), nome, telefone, email, cpf, foto, tipoResponsavelFinanceiro);
            }
        }
    }

    private static void mesclarTerceiro(final JsonObject responsavel, final String nome, final String telefone,
                                        final String email, final String cpf, final byte[] foto, final String relacao) {
        // Passing null for the type means merging a third party never adds "tipo_resp_fin".
        mesclarResponsavel(responsavel, nome, telefone, email, cpf, foto, null);
        final String relacaoAtual = getString(responsavel, "relacao");
        // The first non-blank relacao recorded stays; later values only fill a blank one.
        if (StringUtils.isBlank(relacaoAtual)) {
            responsavel.addProperty("relacao", relacao);
        }
    }

    /**
     * Fills gaps without overwriting: for each of phone, email, CPF and photo, the first non-blank
     * value stored wins, and the financial type is added only when the key is absent.
     */
    private static void mesclarResponsavel(final JsonObject responsavel, final String nome, final String telefone,
                                           final String email, final String cpf, final byte[] foto, final TipoResponsavelFinanceiro tipoRespFin) {
        // Atualiza nome, phone e email se for necessário
        if (nome.length() > getString(responsavel, "nome").length()) {
            responsavel.addProperty("nome", nome);
        }
        final String phoneAtual = getString(responsavel, "telefone");
        if (StringUtils.isBlank(phoneAtual)) {
            // Value do phone desta unidade
            responsavel.addProperty("telefone", telefone);
        }
        final String emailAtual = getString(responsavel, "email");
        if (StringUtils.isBlank(emailAtual)) {
            // Value do email desta unidade
            responsavel.addProperty("email", email);
        }
        final String cpfAtual = getString(responsavel, "cpf");
        if (StringUtils.isBlank(cpfAtual)) {
            // Value do cpf desta unidade
            responsavel.addProperty("cpf", cpf);
        }
        // The photo is compared in its stored hex form, so an existing photo is never replaced by
        // a new one.
        final String fotoAtual = getString(responsavel, "foto");
        if (StringUtils.isBlank(fotoAtual)) {
            // Value da foto desta unidade
            responsavel.addProperty("foto",  StringUtils.binToHex(foto));
        }
        if ((tipoRespFin != null) && !responsavel.has("tipo_resp_fin")) {
            // Value do tipo responsável definido nesta unidade
            responsavel.add("tipo_resp_fin", tipoRespFin.toJsonObject());
        }
    }

    // Retorna 0 (manhã), 1 (tarde), 2 (noite), 3 (integral) ou -1 se não identificado
    public static int getTurno(String turno, final String complemento) {
        // The switch looks only at the first letter of the cleaned, upper-cased text. For example,
        // "Vespertino" starts with 'V' and gives 1, "Noite" gives 2, "Matutino" gives 0, and B, I,
        // L, R and S all give 3.
        if (turno != null) {
            turno = StringUtils.filtraCaracteres(StringUtils.removeAcentos(turno.trim()));
            if (turno.length() > 0) {
                turno = turno.toUpperCase();
                if (turno.equalsIgnoreCase("M/T/N")) {
                    return 3;
                }
                switch (turno.charAt(0)) {
                    case 'B': case 'I':
                        return 3;
                    case 'T': case 'V':
                        return 1;
                    case 'N':
                        return 2;
                    case 'M':
                        return 0;
                    case 'L':
                        return 3;
                    case 'R': case 'S':
                        return 3;
                }
            }
        }
        // Reached when the first letter is not listed or the text is null or empty. The checks
        // look at both the normalized turno and the raw complemento in a fixed order, TARDE, then
        // MANHA, then INTEGRAL, so text mentioning both tarde and integral yields 1.
        if (StringUtils.containsIgnoreCase(turno, "TARDE") || StringUtils.containsIgnoreCase(complemento, "TARDE")) {
            return 1;
        }
        if (StringUtils.containsIgnoreCase(turno, "MANHA") || StringUtils.containsIgnoreCase(complemento, "MANHA")) {
            return 0;
        }
        if (StringUtils.containsIgnoreCase(turno, "INTEGRAL") || StringUtils.containsIgnoreCase(complemento, "INTEGRAL")) {
            return 3;
        }
        return -1;
    }

    public static String getCpf(final String cpf, final Locale locale) {
        return CpfUtils.getCpf(cpf, locale);
    }

    /**
     * Exact, case-sensitive match that succeeds only when exactly one element matches. For
     * example, values A, B, A searched for A give -1, because the second hit cancels the first.
     */
    public static int indexOfFieldUnique(final JsonArray alunos, final String valor, final String fieldName) {

        int idx = -1;
        for (int i = 0; i < alunos.size(); i++) {
            final JsonObject elem = alunos.get(i).getAsJsonObject();
            if (getString(elem, fieldName).equals(valor)) {
                if (idx >= 0) {
                    return -1;
                }
                idx = i;
            }
        }

        return idx;
    }

    /**
     * Both tests run on each element in turn, so an earlier element matching only by phone wins
     * over a later element matching by code. A null phone disables the phone test.
     */
    protected static int indexOf(final JsonArray responsaveis, final String codigo, final String phone) {

        for (int i = 0; i < responsaveis.size(); i++) {
            final JsonObject elem = responsaveis.get(i).getAsJsonObject();
            if (getString(elem, "codigo").equals(codigo)) {
                return i;
            }
            if (phone != null) {
                if (StringUtils.equals(phone, getString(elem, "telefone"))) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Names are capped at 128 characters by StringUtils.trim.
     */
    public static String getNome(final String field) {
        return StringUtils.trim(field, 128);
    }

    public static String getCodigoTurma(final String codigoCurso, final String nomeTurma) {
        return getNomeAsCodigo(codigoCurso, nomeTurma);
    }
    public static String getCodigoCurso(final String codSistema, final String nomeCurso) {
        return getNomeAsCodigo(codSistema, nomeCurso);
    }

    /**
     * Returns null when field is null or cleans down to nothing, and the cleaned code alone when
     * there is no prefix. Otherwise it returns "prefix-code", shortening only when the total
     * exceeds 32.
     */
    public static String getNomeAsCodigo(final String prefixo, final String field) {
        if (field != null) {
            String cod = StringUtils.filtraLetrasNumeros(StringUtils.acertaCampoDolar(field));
            if (StringUtils.isNotBlank(cod)) {
                if (prefixo != null) {
                    // Each part is shortened on its own: a prefix over 16 characters keeps its
                    // first 8 and last 8, and a code over 15 keeps its first 7 and last 8. With a
                    // 20-character prefix and a 20-character code the total is 41, which becomes
                    // 16 + 1 + 15 = 32. With a 10-character prefix and a 30-character code it
                    // becomes 10 + 1 + 15 = 26.
                    if (prefixo.length() + cod.length() + 1 > TAMANHO_ID) {
                        // Pega o início e o final do prefixo
                        String txCant = prefixo;
                        if (txCant.length() > 16) {
                            txCant = txCant.substring(0, 8) + txCant.substring(txCant.length() - 8);
                        }
                        // Pega o início e o final do campo
                        String cpAsArr = cod;
                        if (cpAsArr.length() > 15) {
                            cpAsArr = cpAsArr.substring(0, 7) + cpAsArr.substring(cpAsArr.length() - 8);
                        }
                        return txCant + "-" + cpAsArr;
                    }
                    return prefixo + "-" + cod;
                }
                else {
                    return cod;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the trimmed text before the first '/'. For example, " 123/2 " gives "123"; text
     * without a slash is returned trimmed and whole.
     */
    public static String getCarteirinhaAluno(final String carteirinha) {
        if (carteirinha != null) {
            final String valor = StringUtils.trim(carteirinha);
            // Considera apenas o trecho antes da barra
            final int idx = valor.indexOf('/');
            return idx >= 0 ? valor.substring(0, idx) : valor;
        }
        return null;
    }

    /**
     * The two-argument form always strips leading zeros.
     */
    public static String getCodigo(final String cod, final boolean semZerosIniciaisEFinais) {
        return getCodigo(cod, semZerosIniciaisEFinais, true);
    }

    public static String getCodigo(final String cod, final boolean semZerosIniciaisEFinais, final boolean semZerosIniciais) {
        // When the first flag is set, only digits are kept. Dashes are then removed, and leading
        // zeros are stripped only if semZerosIniciais is true. For example, "00-123" with false
        // and true becomes "00123" and then "123".
        final String id = StringUtils.remove(semZerosIniciaisEFinais ? StringUtils.filtraNumeros(cod) : cod, '-');
        return semZerosIniciais ? StringUtils.stripStart(id, "0") : id;
    }

    public static String getCodigoAluno(final String codSistema, final String codigo, final boolean usarCodSistema, final boolean semZerosIniciaisEFinais) {
        return getCodigoAluno(codSistema, codigo, usarCodSistema, semZerosIniciaisEFinais, true);
    }

    /**
     * A blank code gives null. Otherwise the code is trimmed, normalized by getCodigo, and
     * optionally prefixed. For example, "SYS" and " 0042 " with usarCodSistema true and flags
     * false and true give "SYS-42".
     */
    public static String getCodigoAluno(final String codSistema, final String codigo, final boolean usarCodSistema, final boolean semZerosIniciaisEFinais, final boolean semZerosIniciais) {
        if (StringUtils.isNotBlank(codigo)) {
            return  (usarCodSistema ? (codSistema + "-") : "") + getCodigo(codigo.trim(), semZerosIniciaisEFinais, semZerosIniciais);
        }
        return null;
    }

    public static String getCodigoColaborador(final String codSistema, final String codigo, final boolean usarCodSistema) {
        if (StringUtils.isNotBlank(codigo)) {
            // Unlike student codes, the staff code is not trimmed first. Digits are not filtered,
            // but dashes are removed and leading zeros are stripped.
            return (usarCodSistema ? (codSistema + "-") : "") + getCodigo(codigo, false);
        }
        return null;
    }

    public static boolean isLink(final String operadoras) {
        return operadoras != null && (StringUtils.startsWithIgnoreCase(operadoras, "http://") || StringUtils.startsWithIgnoreCase(operadoras, "https://"));
    }

    /**
     * Joins the [inicio, fim) slice of each space-separated word and upper-cases the result. For
     * example, "joão da silva" with 0 and 1 gives "JDS".
     */
    public static String getSigla(final String campoNome, final int inicio, final int fim) {
        final String[] split = StringUtils.split(campoNome, " ");
        String sigla = "";
        for (final String s : split) {
            sigla = sigla.concat(StringUtils.substring(s, inicio, fim));
        }
        return StringUtils.upperCase(sigla);
    }

    /**
     * After lower-casing and trimming, "true", "x", "1", "sim" or "s" select PADRAO; for example,
     * " X " qualifies. Any other value, or null, gives null, and the add methods then omit
     * "tipo_resp_fin".
     */
    public static TipoResponsavelFinanceiro getTipoResponsavelFinanceiro(final String file) {
        if (file != null) {
            // Aceita X maiusculo ou minusculo para indicar responsável financeiro
            if (StringUtils.equalsAny(file.toLowerCase().trim(), "true", "x", "1", "sim", "s")) {
                return TipoResponsavelFinanceiro.PADRAO;
            }
        }
        return null;
    }

    /**
     * Unlike getOrCreateUnidade, a newly created key object is returned without being added to
     * chaves. A later call with the same name will not find it unless the caller adds it to the
     * array.
     */
    public static JsonObject getOrCreateChave(final JsonArray chaves, final String nome) {
        for (int i = 0; i < chaves.size(); i++) {
            final JsonObject elem = chaves.get(i).getAsJsonObject();
            if (getString(elem, "chave").equals(nome)) {
                return elem;
            }
        }
        final JsonObject chaveJson = new JsonObject();
        chaveJson.addProperty("chave", nome);
        return chaveJson;
    }

    /**
     * Immutable code and description pair, written into person objects under "tipo_resp_fin".
     * PADRAO is the type that getTipoResponsavelFinanceiro returns for affirmative marks.
     */
    public static class TipoResponsavelFinanceiro implements Serializable {
        private static final long serialVersionUID = 5202909594802115387L;

        public final static TipoResponsavelFinanceiro PADRAO = new TipoResponsavelFinanceiro("_PADRAO_", "Padrão");

        private final String codigo;
        private final String descricao;

        public TipoResponsavelFinanceiro(final String codigo, final String descricao) {
            this.codigo = codigo;
            this.descricao = descricao;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        /**
         * Builds a new JsonObject on each call, so every person gets its own object rather than a
         * shared one.
         */
        public JsonObject toJsonObject() {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("codigo", codigo);
            jsonObject.addProperty("descricao", descricao);
            return jsonObject;
        }

        @Override
        public String toString() {
            // Joins the two parts with a dash; PADRAO prints as "_PADRAO_-Padrão".
            return codigo + "-" + descricao;
        }
    }


    /**
     * The member's text, or null when the member is missing or JSON null.
     */
    private static String getString(final JsonObject json, final String name) {
        final JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
