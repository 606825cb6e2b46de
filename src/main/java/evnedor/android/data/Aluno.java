/*
 * Holds one student's id, name, card number and photo value. It is read from a database row or
 * built directly, and nothing changes after construction.
 */
package evnedor.android.data;

import android.database.Cursor;

/**
 * A student the turnstile knows, a row of the Alunos table.
 */
public class Aluno {

	private final long id;
	private final String nome;
	private final String carteirinha;
	private final long foto;

	public Aluno(long id, String nome, String carteirinha, long foto) {
		this.id = id;
		this.nome = nome;
		this.carteirinha = carteirinha;
		this.foto = foto;
	}

	/**
	 * Reads the columns by name; a missing column makes getColumnIndexOrThrow throw
	 * IllegalArgumentException.
	 */
	Aluno(Cursor cursor) {
		this(cursor.getLong(cursor.getColumnIndexOrThrow("Id")),
				cursor.getString(cursor.getColumnIndexOrThrow("Nome")),
				cursor.getString(cursor.getColumnIndexOrThrow("Carteirinha")),
				cursor.getLong(cursor.getColumnIndexOrThrow("Foto")));
	}

	public long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getCarteirinha() {
		return carteirinha;
	}

	public long getFoto() {
		return foto;
	}
}
