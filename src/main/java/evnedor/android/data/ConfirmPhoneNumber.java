package evnedor.android.data;

import android.database.Cursor;

/**
 * A phone confirmation that this SMS-server phone must send: the code goes by SMS to the phone.
 */
public class ConfirmPhoneNumber {

	private final long codigo;
	private final String phone;
	private final String token;

	public ConfirmPhoneNumber(String phone, String token) {
		this.codigo = 0;
		this.phone = phone;
		this.token = token;
	}

	ConfirmPhoneNumber(Cursor cursor) {
		codigo = cursor.getLong(cursor.getColumnIndexOrThrow("Codigo"));
		phone = cursor.getString(cursor.getColumnIndexOrThrow("Phone"));
		token = cursor.getString(cursor.getColumnIndexOrThrow("Token"));
	}

	public long getCodigo() {
		return codigo;
	}

	public String getPhone() {
		return phone;
	}

	public String getToken() {
		return token;
	}
}
