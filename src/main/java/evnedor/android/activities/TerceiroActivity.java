/*
 * Edits one record tied to a student: a person's name, CPF, email, phone, relation, authorization
 * type and photo. onCreate reads a JSON "params" extra for the student, the required-field list
 * and the phone country. It reads an optional "autorizacao" JSON to prefill an existing record. A
 * photo comes from a gallery or camera chooser, is staged in a temp file, and is redrawn as an
 * avatar. The overridden CadastroActivity hooks check the form in validate, and populateData
 * builds the same extras both for the save broadcast and for getResultData.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.Country;
import evnedor.android.utils.ImageUtils;
import evnedor.android.widget.ClearableEditText;
import evnedor.android.widget.CpfCnpjEditText;
import evnedor.android.widget.EmailEditText;
import evnedor.android.widget.FontAwesomeButton;
import evnedor.android.widget.NoDefaultSpinner;
import evnedor.android.widget.PhoneEditText;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.TerceiroPermissoes;
import evnedor.core.enums.TerceiroTipoAutorizacao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TerceiroActivity extends CadastroActivity implements View.OnClickListener {

	private static final String TAG = "TerceiroActivity";
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult switch on; each is
	 * matched only within its own callback.
	 */
	private static final int REQUEST_FILE_SELECTION = 1;
	private static final int PERMISSION_REQUEST_STORAGE = 0;

	private CheckBox cbRetirar;
	private CheckBox cbAcompanhar;
	private NoDefaultSpinner spTipoAutorizacao;
	private ClearableEditText edNome;
	private ClearableEditText edRelacao;
	private CpfCnpjEditText edCPF;
	private PhoneEditText edCelular;
	private EmailEditText edEmail;
	private ImageView ivFoto;
	private RelativeLayout rlTitle;
	private FontAwesomeButton btBack;
	private TextView tvTitle;
	private TextView tvAlunoNome;
	/**
	 * Created fresh by each capturarFoto call. The camera writes straight into it and gallery
	 * picks are copied into it. It is deleted after the result and kept across recreation by path.
	 */
	private File tmpPhotoFile;
	/**
	 * Stays 0 unless an "autorizacao" record is loaded or state is restored, and is sent as "id"
	 * on save.
	 */
	private long id;
	private long aluno;
	/**
	 * Falls back to 0 when "criador_responsavel" is absent from params.
	 */
	private long criadorResponsavel;
	/**
	 * Lowercase keys ("cpf", "email", "celular", "relacao", "foto") that make those inputs
	 * mandatory in setMandatoryHints and validate.
	 */
	private List<String> camposObrigatorios;
	/**
	 * Photo bytes as last handed to setFoto; they are sent only when non-empty.
	 */
	private byte[] foto;
	/**
	 * False only when the loaded record says so; it then locks the four identity fields and the
	 * avatar click.
	 */
	private boolean usuarioEditavel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.terceiro);
		loadHeaderAndFooter();

		edNome = findViewById(R.id.edNome);
		edCPF = findViewById(R.id.edCPF);
		edEmail = findViewById(R.id.edEmail);
		edCelular = findViewById(R.id.edCelular);
		edRelacao = findViewById(R.id.edRelacao);
		cbRetirar = findViewById(R.id.cbRetirar);
		cbAcompanhar = findViewById(R.id.cbAcompanhar);

		spTipoAutorizacao = findViewById(R.id.spTipoAutorizacao);
		ivFoto = findViewById(R.id.ivFoto);
		rlTitle = findViewById(R.id.rlTitle);
		btBack = findViewById(R.id.btBack);
		FontAwesomeButton btPhoto = findViewById(R.id.btPhoto);
		tvTitle = findViewById(R.id.tvTitle);
		tvAlunoNome = findViewById(R.id.tvAlunoNome);

		btBack.setOnClickListener(this::onBackClick);
		if (btPhoto != null) {
			btPhoto.setOnClickListener(this::onPhotoClick);
		}

		// Starts with position -1, so unless the prefill sets a type, validate's check for a
		// negative position makes the user choose one.
		spTipoAutorizacao.setSelection(-1);

		String nomeAluno = "";

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			try {
				// Any missing key here throws and is caught below, so every step after the failing
				// key is skipped, including hints, flags and colors.
				JsonObject oData = new JsonParser().parse(extras.getString("params")).getAsJsonObject();
				this.aluno = oData.get("aluno.id").getAsLong();
				nomeAluno = oData.get("aluno.nome").getAsString();
				this.criadorResponsavel = oData.has("criador_responsavel") ? oData.get("criador_responsavel").getAsLong() : 0;
				this.camposObrigatorios = StringUtils.toStringList(oData.get("escola.campos_obrigatorios").getAsString());
				// toStringList can yield null, and later contains() calls need a list.
				if (this.camposObrigatorios == null) this.camposObrigatorios = new ArrayList<>();
				
				// Phone formatting follows the school's country entries; the flag arrives
				// hex-encoded and is turned into bytes.
				edCelular.setCountry(new Country(
						oData.get("escola.country_code.nome").getAsString(),
						oData.get("escola.country_code.codigo").getAsString(),
						oData.get("escola.country_code.sigla").getAsString(),
						StringUtils.hexToBin(oData.get("escola.country_code.bandeira").getAsString()),
						oData.get("escola.country_code.min_formatted_length").getAsInt(),
						oData.get("escola.country_code.max_formatted_length").getAsInt(),
						oData.get("escola.country_code.max_length").getAsInt()
						));

				setMandatoryHints();

				// In this mode the RETIRAR checkbox cannot be changed by the user.
				setSomenteRetornaDados(extras.getBoolean("somente_retorna_dados", false));
				if (isSomenteRetornaDados()) {
					cbRetirar.setEnabled(false);
				}
				cbRetirar.setChecked(true);
				cbAcompanhar.setChecked(false);

				aplicaPersonalizacao(extras.getString("bgColor"), extras.getString("fgColor"));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Runs even without extras, showing an empty student name.
		setNomeAluno(nomeAluno);

		usuarioEditavel = true;

		if (extras != null) {
			try {
				String sAutorizacao = extras.getString("autorizacao");
				if (sAutorizacao != null) {
					// Prefill from an existing record; "tipo" is a spinner position and
					// "permissoes" a bitmask tested per flag.
					JsonObject oData = (JsonObject) new JsonParser().parse(sAutorizacao);
					int permissoes = oData.get("permissoes").getAsInt();
					this.id = oData.get("id").getAsLong();
					edNome.setText(oData.get("nome").getAsString());
					edCPF.setText(JsonUtils.getString(oData, "cpf"));
					edEmail.setText(JsonUtils.getString(oData, "email"));
					edCelular.setText(JsonUtils.getString(oData, "celular"));
					edRelacao.setText(JsonUtils.getString(oData, "relacao"));
					spTipoAutorizacao.setSelection(oData.get("tipo").getAsInt());
					setFoto(StringUtils.hexToBin(JsonUtils.getString(oData, "foto")));

					cbRetirar.setChecked(TerceiroPermissoes.RETIRAR.match(permissoes));
					cbAcompanhar.setChecked(TerceiroPermissoes.ACOMPANHAR.match(permissoes));

					usuarioEditavel = oData.get("usuario_editavel").getAsBoolean();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// The avatar click is wired only when editable, but btPhoto stays wired either way.
		if (usuarioEditavel) {
			ivFoto.setOnClickListener(this);
		} else {
			edNome.setEnabled(false);
			edCPF.setEnabled(false);
			edEmail.setEnabled(false);
			edCelular.setEnabled(false);
		}

		// Runs after the prefill and overrides it: the boxes are hidden, so populateData always
		// sends just the RETIRAR bit.
		cbRetirar.setChecked(true);
		cbAcompanhar.setChecked(false);
		cbRetirar.setVisibility(View.GONE);
		cbAcompanhar.setVisibility(View.GONE);
		
		registerResultReceiver(EvneDorUtils.getBroadcastTerceiro(this));
	}

	/**
	 * Name always gets the mandatory hint. "foto" has no hint but is still enforced in validate.
	 */
	private void setMandatoryHints() {
		edNome.setMandatoryHint();
		if (camposObrigatorios.contains("cpf")) {
			edCPF.setMandatoryHint();
		}
		if (camposObrigatorios.contains("email")) {
			edEmail.setMandatoryHint();
		}
		if (camposObrigatorios.contains("celular")) {
			edCelular.setMandatoryHint();
		}
		if (camposObrigatorios.contains("relacao")) {
			edRelacao.setMandatoryHint();
		}
	}

	/**
	 * View contents are kept by the framework, but these fields live only in the activity and
	 * would be lost on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpPhotoFile != null) {
			outState.putString("tmpPhotoFile", tmpPhotoFile.getAbsolutePath());
		}
		outState.putLong("id", this.id);
		outState.putLong("aluno", this.aluno);
		outState.putByteArray("foto", this.foto);
		outState.putStringArrayList("campos_obrigatorios", new ArrayList<>(this.camposObrigatorios));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String sTmpPhotoFile = savedInstanceState.getString("tmpPhotoFile");
		if (sTmpPhotoFile != null) {
			tmpPhotoFile = new File(sTmpPhotoFile);
		}
		this.id = savedInstanceState.getLong("id");
		this.aluno = savedInstanceState.getLong("aluno");
		// Goes through setFoto so the avatar is redrawn, not just the bytes stored.
		setFoto(savedInstanceState.getByteArray("foto"));
		this.camposObrigatorios = savedInstanceState.getStringArrayList("campos_obrigatorios");
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == ivFoto) {
				capturarFoto();
			}
		} catch (Throwable e) {
			showError(e);
		}
	}

	public void onPhotoClick(View v) {
		try {
			capturarFoto();
		} catch (Throwable e) {
			showError(e);
		}
	}

	/**
	 * When checkPermissions returns false nothing is launched. The retry comes through
	 * onRequestPermissionsResult under PERMISSION_REQUEST_STORAGE.
	 */
	private void capturarFoto() throws IOException {
		if (CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), PERMISSION_REQUEST_STORAGE)) {

			Intent galleryIntent = new Intent();
			galleryIntent.setType("image/*");
			galleryIntent.setAction(Intent.ACTION_PICK);

			Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.selecione_foto));
			// The file must exist before launch so the camera intent can receive its Uri as
			// EXTRA_OUTPUT.
			tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));

			// The camera is offered only as an extra entry in the gallery chooser, and only when
			// the device reports camera support.
			if (CompatibilityUtils.supportCamera(this)) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
			}

			startActivityForResult(chooserIntent, REQUEST_FILE_SELECTION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_STORAGE:
			try {
				// Starts true and ANDs each result, so one denial blocks the capture. An empty
				// grantResults array leaves it true and retries the capture.
				boolean granted = true;
				for (int grantResult : grantResults) {
					granted &= grantResult == PackageManager.PERMISSION_GRANTED;
				}
				if (granted) {
					capturarFoto();
				} else {
					dismissProgressOnThread();
					showDialog(getString(R.string.acesso_armazenamento_camera, AndroidUtils.getApplicationName(this)));
				}
			} catch (Throwable e) {
				showError(e);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_FILE_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				setFoto(intent);
			}
			// Cleanup runs on cancel too; deleteOnExit is the fallback when delete fails.
			if (tmpPhotoFile != null) {
				if (tmpPhotoFile.exists()) {
					if (!tmpPhotoFile.delete()) {
						tmpPhotoFile.deleteOnExit();
					}
				}
			}
			break;
		}
	}

	/**
	 * Null or empty input is stored but does not redraw, so the previous avatar stays visible.
	 */
	private void setFoto(byte[] foto) {
		this.foto = foto;
		if (foto != null && foto.length > 0) {
			// converter dp (160x160) para px para obter a qualidade na resolução dos devices
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			ImageUtils.criarAvatar(foto, bitmap);
			ivFoto.setImageBitmap(bitmap);
		}
	}

	/**
	 * When the intent has no data Uri, as with a camera shot written to EXTRA_OUTPUT, the copy is
	 * skipped and tmpPhotoFile is read as it is.
	 */
	private void setFoto(Intent intent) {
		try {
			if (intent != null) {
				Uri selectedFile = intent.getData();
				if (selectedFile != null) {
					InputStream is = getContentResolver().openInputStream(selectedFile);
					if (is != null) {
						try {
							FileUtils.writeStreamToFile(tmpPhotoFile, is);
						} finally {
							is.close();
						}
					} else {
						Timber.tag(TAG).e("empty inputstream on setFoto");
					}
				}
			}
			// ajustarFoto reads the staged file into a 200x200 bitmap and returns bytes, which
			// setFoto then renders as the avatar.
			setFoto(ImageUtils.ajustarFoto(tmpPhotoFile.getAbsolutePath(), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		} catch (IOException e) {
			showError(e);
		}
	}

	/**
	 * Inputs are frozen while a save is in progress so the sent values match the screen.
	 */
	@Override
	protected void onBeforeSave() {
		setEnabled(false, edNome, edCPF, edEmail, edCelular, edRelacao, spTipoAutorizacao);
	}

	@Override
	protected void onAfterSave() {
		setEnabled(true, edRelacao, spTipoAutorizacao);
		// Identity fields the school locked stay locked.
		if (usuarioEditavel) setEnabled(true, edNome, edCPF, edEmail, edCelular);
	}

	/**
	 * Command 5 goes to the service broadcast action with the same payload that getResultData
	 * returns.
	 */
	@Override
	protected void broadcastSalvar() {
		Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
		intent.putExtra("cmd", 5);
		populateData(intent);
		sendBroadcast(intent);
	}

	private void populateData(Intent intent) {

		// The permission flags are OR-ed into one int; with only RETIRAR checked it equals
		// RETIRAR's value.
		int permissoes = (cbRetirar.isChecked() ? TerceiroPermissoes.RETIRAR.getValue() : 0) |
				(cbAcompanhar.isChecked() ? TerceiroPermissoes.ACOMPANHAR.getValue() : 0);

		intent.putExtra("id", id);
		intent.putExtra("aluno", aluno);
		intent.putExtra("criador_responsavel", criadorResponsavel);
		intent.putExtra("nome", edNome.getText().toString());
		// CPF is sent as digits only, so mask characters are stripped.
		intent.putExtra("cpf", StringUtils.filtraNumeros(edCPF.getText().toString()));
		intent.putExtra("email", edEmail.getText().toString());
		// Uses the full number from the phone widget rather than the raw text.
		intent.putExtra("celular", edCelular.getCompletePhoneNumber());
		intent.putExtra("relacao", edRelacao.getText().toString());
		intent.putExtra("permissoes", permissoes);
		intent.putExtra("tipo", spTipoAutorizacao.getSelectedItemPosition());

		if (foto != null && foto.length > 0) {
			intent.putExtra("foto", foto);
		}
	}

	@Override
	protected Intent getResultData() {
		Intent data = new Intent();
		populateData(data);
		return data;
	}

	/**
	 * Checks run in a fixed order and the first failure shows its dialog and returns false.
	 * Missing required fields are reported before format errors.
	 */
	@Override
	protected boolean validate() {
		if (StringUtils.isBlank(edNome.getText().toString())) {
			showDialog(getString(R.string.nome_requerido));
			return false;
		}

		if (camposObrigatorios.contains("cpf")) {
			if (StringUtils.isBlank(edCPF.getText().toString())) {
				showDialog(getString(R.string.cpf_requerido));
				return false;
			}
		}

		if (camposObrigatorios.contains("email")) {
			if (StringUtils.isBlank(edEmail.getText().toString())) {
				showDialog(getString(R.string.email_requerido));
				return false;
			}
		}

		if (camposObrigatorios.contains("celular")) {
			if (StringUtils.isBlank(edCelular.getText().toString())) {
				showDialog(getString(R.string.celular_requerido));
				return false;
			}
		}

		if (camposObrigatorios.contains("relacao")) {
			if (StringUtils.isBlank(edRelacao.getText().toString())) {
				showDialog(getString(R.string.relacao_requerida));
				return false;
			}
		}

		if (camposObrigatorios.contains("foto")) {
			if (foto == null || foto.length == 0) {
				showDialog(getString(R.string.foto_requerida));
				return false;
			}
		}

		if (!edCPF.isValid()) {
			showDialog(getString(R.string.cpf_invalido));
			return false;
		}

		if (!edEmail.isValid()) {
			showDialog(getString(R.string.email_invalido));
			return false;
		}

		if (!edCelular.isValid()) {
			showDialog(getString(R.string.celular_invalido));
			return false;
		}

		if (!cbRetirar.isChecked() && !cbAcompanhar.isChecked()) {
			showDialog(getString(R.string.selecionar_opcao) + ":"
					+ '\n' + getString(R.string.autorizado_retirar_aluno)
					+ '\n' + getString(R.string.autorizado_acompanhar_clips));
			return false;
		}

		if (spTipoAutorizacao.getSelectedItemPosition() < 0) {
			showDialog(getString(R.string.tipo_requerido));
			return false;
		}

		// Compares the spinner position to the enum ordinal, so the spinner items must keep the
		// enum's order.
		if (cbAcompanhar.isChecked() && spTipoAutorizacao.getSelectedItemPosition() != TerceiroTipoAutorizacao.AUTORIZACAO_PERMANENTE.ordinal()) {
			showDialog(getString(R.string.autorizacao_permanente_requerida));
			return false;
		}

		return true;
	}

	/**
	 * Both colors are parsed before any is applied. A null or unparsable value in either one
	 * leaves the whole header at its layout colors and is only logged.
	 */
	private void aplicaPersonalizacao(String bgColor, String fgColor) {
		try {
			int intBgColor = Color.parseColor(bgColor);
			int intFgColor = Color.parseColor(fgColor);
			rlTitle.setBackgroundColor(intBgColor);
			tvTitle.setTextColor(intFgColor);
			tvAlunoNome.setTextColor(intFgColor);
			btBack.setTextColor(intFgColor);
		} catch (Throwable t) {
			Timber.tag(TAG).e(t, "TerceiroActivity.aplicaPersonalizacao Falhou");
		}
	}
}
