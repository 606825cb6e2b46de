/*
 * Turns each card read into a registro: the field's editor action reads and clears the typed
 * number, and the local database inserts the registro. The screen shows the student and the
 * direction, or a not-found message. The screen stays awake from creation until destruction.
 */
package evnedor.android.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.data.RegistroWithAluno;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.core.enums.ClipEntradaSaida;

/**
 * The turnstile screen: a card number read (typed, ending with Enter) registers the student's
 * entry or exit, shown with the student's name; the registro goes to the server in the background.
 */
public class CatracaActivity extends EvneDorActivity {

	private EditText edCarteirinha;
	private TextView tvAluno;
	private TextView tvSentido;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catraca);
		edCarteirinha = findViewById(R.id.edCarteirinha);
		tvAluno = findViewById(R.id.tvAluno);
		tvSentido = findViewById(R.id.tvSentido);
		edCarteirinha.setOnEditorActionListener(this::onCarteirinhaLida);
		CompatibilityUtils.setKeepScreenActive(this, true);
	}

	private boolean onCarteirinhaLida(TextView view, int actionId, KeyEvent event) {
		// Other actions and keys return false so the system still handles them; only Done or an
		// Enter key event count as a read.
		if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
			return false;
		}
		String carteirinha = edCarteirinha.getText().toString().trim();
		// Emptied before the lookup, so the next card starts clean and a repeated Enter finds
		// nothing to register.
		edCarteirinha.setText("");
		if (carteirinha.isEmpty()) {
			return true;
		}
		// A null result means no student has this card number, and nothing is sent.
		RegistroWithAluno registro = DatabaseHandler.getInstance(this).insertRegistro(carteirinha);
		if (registro == null) {
			tvAluno.setText(getString(R.string.carteirinha_nao_encontrada, carteirinha));
			tvSentido.setText("");
		} else {
			tvAluno.setText(registro.getAluno().getNome());
			tvSentido.setText(registro.getRegistro().getSentido() == ClipEntradaSaida.ENTRADA ? R.string.entrada : R.string.saida);
			// Only a stored registro wakes the service's database threads, so it goes out without
			// waiting.
			EvneDorUtils.broadcastWakeUpDatabaseThread(this);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		CompatibilityUtils.setKeepScreenActive(this, false);
		super.onDestroy();
	}
}
