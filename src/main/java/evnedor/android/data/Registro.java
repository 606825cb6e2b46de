/*
 * Read-only view of one turnstile entry or exit, built only from a cursor row. DatabaseThread
 * sends its student, time and direction to the server, then marks the row as sent by its id.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipEntradaSaida;

import java.util.Date;

/**
 * An entry or exit read at the turnstile, a row of the Registros table.
 */
public class Registro {

	private final long id;
	private final long aluno;
	private final Date data;
	private final ClipEntradaSaida sentido;

	Registro(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		aluno = cursor.getLong(cursor.getColumnIndexOrThrow("Aluno"));
		data = DbUtils.getDate(cursor.getLong(cursor.getColumnIndexOrThrow("Data")));
		// Sentido is stored as an int and mapped to ClipEntradaSaida through its get method.
		sentido = ClipEntradaSaida.get(cursor.getInt(cursor.getColumnIndexOrThrow("Sentido")));
	}

	public long getId() {
		return id;
	}

	public long getAluno() {
		return aluno;
	}

	public Date getData() {
		return data;
	}

	public ClipEntradaSaida getSentido() {
		return sentido;
	}
}
