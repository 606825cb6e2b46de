/*
 * Pins down the rules of the string, CPF, number, date, JSON, importer, phone, lock and log
 * helpers with fixed inputs and expected outputs, one test per group. Each assertion is a worked
 * example, so changing a helper's rule shows up as a failing line here. The JSON and importer
 * tests build arrays and expect the helpers to change them in place. The lock test drives a holder
 * and its waiters through two latches. The log test writes into the real log directory and deletes
 * its own file afterwards.
 */
package evnedor.commons.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import evnedor.commons.exception.IntegracaoException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class UtilsRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stringRules() {
		// Digits and the minus sign are kept while the dot and the letter are dropped, so "-12.5a"
		// becomes "-125".
		assertEquals("-125", StringUtils.filtraNumeros("-12.5a"));
		// With the second argument true, input that is only blanks gives null.
		assertNull(StringUtils.filtraNumeros("  ", true));
		// A limit of 4 on "abc def" is expected to give "abc..." with no space before the suffix.
		assertEquals("abc...", StringUtils.trim("abc def", 4, "..."));
		assertTrue(StringUtils.isCpfValid("529.982.247-25"));
		assertFalse(StringUtils.isCpfValid("529.982.247-24"));
		// All digits equal is rejected, even though such a number passes the check-digit
		// arithmetic.
		assertFalse(StringUtils.isCpfValid("111.111.111-11"));
		assertTrue(StringUtils.isEmailValid("ana@escola.com.br"));
		assertFalse(StringUtils.isEmailValid("ana@escola."));
		assertFalse(StringUtils.isEmailValid("a@b@escola.com"));
		assertEquals("950m", StringUtils.metersToDisplay(950));
		// The result is an integer percentage: 83 for "ABC" against "ABD", and 100 when null is
		// compared with an empty string.
		assertEquals(83, StringUtils.similarity("ABC", "ABD"));
		assertEquals(100, StringUtils.similarity(null, ""));
		// In characters, the input is a, backslash, quote, b and a newline. The expected output
		// doubles the backslash, puts a backslash before the quote and writes the newline as
		// backslash-n.
		assertEquals("a\\\\\\'b\\n", StringUtils.escapeJavaScript("a\\'b\n"));
		assertEquals(2, StringUtils.lastIndexOfDifferenceIgnoreCase(null, "abc"));
		assertTrue(StringUtils.toBoolean("sim"));
		assertFalse(StringUtils.toBoolean("não"));
		// A null element is written as 0.
		assertEquals("1,0,3", StringUtils.longListToString(Arrays.asList(1L, null, 3L)));
		// Only first names are kept, and "Ana" and "ana" count once. The expected result joins
		// them with ", " and ends with "...".
		assertEquals("Ana, Bruno...", StringUtils.abbreviateWithFirstWord(Arrays.asList("Ana Souza", "ana Lima", "Bruno Dias"), 20, (String s) -> s));
		// Returns the bare eleven digits for a valid CPF, and null when the check digit is wrong.
		assertEquals("52998224725", CpfUtils.getCpf("529.982.247-25", new Locale("pt", "BR")));
		assertNull(CpfUtils.getCpf("529.982.247-24", new Locale("pt", "BR")));
	}

	@Test
	public void numberAndDateRules() throws Exception {
		// 3.9 is truncated to 3, not rounded to 4, and true counts as 1.
		assertEquals(3, NumberUtils.toInt(3.9));
		assertEquals(1, NumberUtils.toInt(true));
		// compareTo is used because BigDecimal.equals also compares scale. Both the Brazilian and
		// the US separators, with their currency marks, are expected to give 1234.56.
		assertEquals(0, new BigDecimal("1234.56").compareTo(NumberUtils.parseCurrency("R$ 1.234,56")));
		assertEquals(0, new BigDecimal("1234.56").compareTo(NumberUtils.parseCurrency("1,234.56 BRL")));
		// Numbers are compared by value, so 1.50 equals 1.5, and "2" is below "10", which is not
		// text order.
		assertEquals(0, NumberUtils.compare(new com.google.gson.internal.LazilyParsedNumber("1.50"), new com.google.gson.internal.LazilyParsedNumber("1.5")));
		assertEquals(-1, NumberUtils.compare(new com.google.gson.internal.LazilyParsedNumber("2"), new com.google.gson.internal.LazilyParsedNumber("10")));
		// 12.345 becomes 1234 cents, not 1235: the third decimal does not round the result up.
		assertEquals(1234, NumberUtils.toCents(new BigDecimal("12.345")));

		// The offset is in minutes with its sign kept, so GMT-03:00 gives -180.
		assertEquals(-180, DateUtils.getTimeZoneOffSet(TimeZone.getTimeZone("GMT-03:00")));
		assertEquals("GMT+05:30", DateUtils.getTimeZoneByOffSet(330));
		// -120 minutes turns into a zone whose raw offset is -120 × 60000 = -7,200,000 ms.
		assertEquals(-120 * 60000, TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(-120)).getRawOffset());
		// A 90,000 ms difference is expected back as a whole number of seconds.
		assertEquals(0, DateUtils.diffInDate(new Date(90000), new Date(0)).getTime() % 1000);
		// In UTC the result is expected to be time 0 itself.
		assertEquals(0, DateUtils.getEmptyTime(TimeZone.getTimeZone("UTC")).getTime());
		// Asking for day 31 from the 10th of a 30-day month is expected to land on the 31st of the
		// month before.
		assertEquals(DateUtils.parse("dd/MM/yyyy", "31/03/2026"), DateUtils.getDataBase(DateUtils.parse("dd/MM/yyyy", "10/04/2026"), 31));
		// The 17 digits are read as year, month, day, hour, minute, second and milliseconds.
		Date dt = DateUtils.parseSortable("20141128161000000");
		assertEquals(DateUtils.parse("dd/MM/yyyy HH:mm:ss", "28/11/2014 16:10:00"), dt);
		// About 8 hours 50 minutes pass across midnight, and the expected 0 shows that whole
		// elapsed days are counted, not calendar days.
		assertEquals(0, DateUtils.diffInDays(dt, DateUtils.parse("dd/MM/yyyy HH:mm", "29/11/2014 01:00")));
		// tryParse gives null for unparsable text instead of throwing.
		assertNull(DateUtils.tryParse("dd/MM/yyyy", "31 de maio"));
	}

	@Test
	public void jsonRules() {
		JsonArray nomes = JsonParser.parseString("[\"a\",\"O'Neil\"]").getAsJsonArray();
		// Builds an SQL-style IN list in which each single quote inside a value is doubled.
		assertEquals("('a', 'O''Neil')", JsonUtils.getInList(nomes));
		assertEquals("a;O'Neil", JsonUtils.toString(nomes, ';'));
		assertArrayEquals(new String[]{"a", "O'Neil"}, JsonUtils.toStringArray(nomes));
		// A Date is written as its millisecond count in text.
		assertEquals("1417198200000", JsonUtils.toJsonElement(new Date(1417198200000L)).getAsString());
		JsonArray alunos = JsonParser.parseString("[{\"nome\":\"Bia\"},{\"nome\":\"Ana\"}]").getAsJsonArray();
		assertEquals("Ana", JsonUtils.find(alunos, "nome", "Ana").get("nome").getAsString());
		// filter changes the array itself, and one of the two elements remains.
		JsonUtils.filter(alunos, e -> e.getAsJsonObject().get("nome").getAsString().startsWith("B"));
		assertEquals(1, alunos.size());
	}

	@Test
	public void importerRules() throws Exception {
		JsonArray unidades = new JsonArray();
		JsonObject unidade = ImporterUtils.getOrCreateUnidade(unidades, "U1", "Centro", true);
		// The same code gives back the first object, and the later name and flag have no effect.
		assertSame(unidade, ImporterUtils.getOrCreateUnidade(unidades, "U1", "Outro", false));
		assertTrue(unidade.has("alunos"));

		JsonArray alunos = new JsonArray();
		ImporterUtils.addAluno(alunos, "A1", "Ana Souza", null, null, null, null, null, null);
		// The same code with the same name, ignoring case, passes. A different name throws, and
		// the message names the student already stored.
		ImporterUtils.verificaDuplicidadeCodigo("A1", "alunos.csv", alunos, "ANA SOUZA");
		try {
			ImporterUtils.verificaDuplicidadeCodigo("A1", "alunos.csv", alunos, "Bruno Lima");
			fail();
		} catch (IntegracaoException expected) {
			assertTrue(expected.getMessage().contains("Ana Souza"));
		}

		// A third party found by name is merged: the longer name stays, blank fields are filled, an
		// existing relacao is kept.
		JsonArray terceiros = new JsonArray();
		ImporterUtils.adicionarTerceiro(terceiros, "T1", "Carla Dias", null, null, null, null, "Tia");
		ImporterUtils.adicionarTerceiro(terceiros, "T2", "carla dias", "11999990000", null, null, null, "Avó");
		// This call adds nothing, as the size of 1 below shows.
		ImporterUtils.adicionarTerceiro(terceiros, "T3", "os pais", null, null, null, null, null);
		assertEquals(1, terceiros.size());
		JsonObject carla = terceiros.get(0).getAsJsonObject();
		assertEquals("11999990000", carla.get("telefone").getAsString());
		assertEquals("Tia", carla.get("relacao").getAsString());
		assertEquals(1, ImporterUtils.getTurno("Tarde", null));
		// "false" gives no type, while an arbitrary "X" still gives one.
		assertNull(ImporterUtils.getTipoResponsavelFinanceiro("false"));
		assertNotNull(ImporterUtils.getTipoResponsavelFinanceiro("X"));
		assertEquals("52998224725", ImporterUtils.getCpf("529.982.247-25", new Locale("pt", "BR")));
	}

	@Test
	public void phoneValidatorRules() {
		InternationalDirectDialingValidator br = new InternationalDirectDialingValidator("BR", "55", 2, 10, 11, Pattern.compile("[1-9]{2}9?\\d{8}"));
		// 55 plus area code 11 plus the nine digits 987654321 makes 13 digits and passes. Fifteen
		// digits fail, and area code 01 breaks the [1-9]{2} pattern.
		assertTrue(br.isValid("5511987654321"));
		assertFalse(br.isValid("551198765432100"));
		assertFalse(br.isValid("5501987654321"));
	}

	@Test
	public void namedLocksSerializePerKeyAndAreDropped() throws Exception {
		NamedLockManager<String> locks = new NamedLockManager<>();
		// holding tells the test the task has taken the lock, and release lets that task finish.
		CountDownLatch holding = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		locks.runOnLockAsync("aluno", () -> {
			holding.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(holding.await(5, TimeUnit.SECONDS));
		// While the task holds "aluno", waiting on it times out after 100 ms, but another key is
		// free at once.
		assertFalse(locks.waitFor("aluno", 100, TimeUnit.MILLISECONDS));
		assertTrue(locks.waitFor("outro", 100, TimeUnit.MILLISECONDS));
		release.countDown();
		// Once released, the key is expected to become free within 5 seconds.
		assertTrue(locks.waitFor("aluno", 5, TimeUnit.SECONDS));
		assertEquals("ok", locks.runOnLock("aluno", () -> "ok"));
	}

	@Test
	public void logAppendsEntries() throws Exception {
		File dir = LogUtils.getLogDir();
		File log = new File(dir, "utils-test.log");
		// Removing the old log first means the lines checked below come only from this run.
		log.delete();
		LogUtils.addLog("utils-test", "Título", "primeira");
		LogUtils.addLog("utils-test", "segunda");
		// Each title and message is expected on a line of its own.
		List<String> lines = FileUtils.readLines(log, StandardCharsets.UTF_8);
		assertTrue(lines.contains("Título"));
		assertTrue(lines.contains("primeira"));
		assertTrue(lines.contains("segunda"));
		FileUtils.delete(log);
	}
}
