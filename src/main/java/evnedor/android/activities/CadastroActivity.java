package evnedor.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import evnedor.android.R;
import evnedor.core.net.OperationResult;

/**
 * A form screen: its footer saves and cancels. Saving validates, then either hands the data
 * back to the caller (when only returning data) or asks the service to save and waits for the
 * result broadcast: success closes with RESULT_OK, failure shows the server's message.
 */
public abstract class CadastroActivity extends EvneDorActivity {

	private boolean somenteRetornaDados;
	private ResultReceiver resultReceiver;

	protected abstract boolean validate();

	protected abstract void onBeforeSave();

	protected abstract void onAfterSave();

	protected abstract void broadcastSalvar();

	protected abstract Intent getResultData();

	/**
	 * Binds the footer's buttons; call after setContentView.
	 */
	protected void loadHeaderAndFooter() {
		findViewById(R.id.btSalvar).setOnClickListener(v -> salvar());
		findViewById(R.id.btCancelar).setOnClickListener(this::onBackClick);
	}

	protected void setNomeAluno(String nomeAluno) {
		((TextView) findViewById(R.id.tvAlunoNome)).setText(nomeAluno);
	}

	protected void setSomenteRetornaDados(boolean somenteRetornaDados) {
		this.somenteRetornaDados = somenteRetornaDados;
	}

	protected boolean isSomenteRetornaDados() {
		return somenteRetornaDados;
	}

	protected void registerResultReceiver(String action) {
		resultReceiver = new ResultReceiver();
		ContextCompat.registerReceiver(this, resultReceiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public void onBackClick(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void salvar() {
		if (!validate()) {
			return;
		}
		if (somenteRetornaDados) {
			setResult(Activity.RESULT_OK, getResultData());
			finish();
			return;
		}
		onBeforeSave();
		createProgress(getString(R.string.aguarde), true, false);
		broadcastSalvar();
	}

	@Override
	protected void onDestroy() {
		if (resultReceiver != null) {
			unregisterReceiver(resultReceiver);
		}
		super.onDestroy();
	}

	class ResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissProgress();
			onAfterSave();
			if (OperationResult.get(intent.getByteExtra("result", (byte) -1)) == OperationResult.SUCCESS) {
				CadastroActivity.this.setResult(Activity.RESULT_OK);
				CadastroActivity.this.finish();
			} else {
				showDialog(intent.getStringExtra("message"));
			}
		}
	}
}
