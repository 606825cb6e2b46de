/*
 * Runs a phone-number verification screen whose steps are driven by broadcasts exchanged with a
 * background service. Button clicks start worker threads that check the connection and then
 * broadcast command intents: cmd 2 asks for verification, with an optional phone number and app
 * hash, and cmd 3 submits a code. Replies arrive in CheckPhoneNumberBroadcastReceiver as a step
 * number plus an OperationResult. The receiver switches the visible controls between the initial
 * send-SMS button, the phone entry form and the code entry form, and step 3 closes the screen with
 * RESULT_OK. Devices without telephony or without a SIM start directly on the phone entry form.
 * The progress dialog state (progress, progressLock, progressCanceled) and preferences come from
 * the parent activity.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import evnedor.android.R;
import evnedor.android.adapter.CountryAdapter;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.service.SmsRetrieverBroadcastReceiver;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.Country;
import evnedor.android.widget.PhoneEditText;
import evnedor.commons.utils.StringUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class VerificaNumeroActivity extends EvneDorActivity implements OnClickListener, OnItemSelectedListener
{
  private static final String TAG = "VerificaNumeroActivity";
  /**
   * Upper bound of the wait in startWait, in milliseconds (two minutes); the progress bar reaches
   * 100 when this much time has passed.
   */
  private static final long SMS_TIMEOUT = 120000;

  private CheckPhoneNumberBroadcastReceiver checkPhoneNumberReceiver;
  private EditText edLegenda;
  private PhoneEditText edPhone;
  private Spinner spPais;
  private EditText edCodigo;
  private Button btEnviarSms;
  private Button btSolicitarConf;
  private Button btValidar;
  private CountryAdapter adapter;
  /**
   * Serializes validarCodigo between the Validate button and the receiver's auto-fill on steps 2
   * and 5, so their text-set-then-validate pairs do not interleave.
   */
  private final Object validarLock = new Object();
  private SmsRetrieverBroadcastReceiver smsReceiver;
  private static final int PERMISSION_REQUEST_PHONE = 1;
  /**
   * Set to false when the device lacks telephony or the SIM state is ABSENT or UNKNOWN;
   * backToStart and solicitarConfirmacao then show the phone form instead of the send-SMS layout.
   */
  private boolean simPresent = true;
  /**
   * Attached to the country-list failure dialog so that cancelling it returns the layout to its
   * starting state.
   */
  private final DialogInterface.OnCancelListener backToStartCancelListener = di -> backToStart();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.verifica_numero);
    edLegenda = findViewById(R.id.edLegenda);
    edPhone = findViewById(R.id.edPhone);

    spPais = findViewById(R.id.spPais);
    edCodigo = findViewById(R.id.edCodigo);
    btEnviarSms = findViewById(R.id.btEnviarSms);
    btEnviarSms.setOnClickListener(this);
    btSolicitarConf = findViewById(R.id.btSolicitarConf);
    btSolicitarConf.setOnClickListener(this);
    btValidar = findViewById(R.id.btValidar);
    btValidar.setOnClickListener(this);

    spPais.setOnItemSelectedListener(this);
    // The reply receiver is registered before any click can broadcast a command, so no step reply
    // is sent while nothing is listening.
    registerBroadcast();
    getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
    {
      smsReceiver = new SmsRetrieverBroadcastReceiver();
      registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));

      // When checkPermissions returns true the SIM check runs here; otherwise
      // onRequestPermissionsResult runs it once READ_PHONE_STATE is granted under the same request
      // code.
      if (CompatibilityUtils.checkPermissions(this, new String[] {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_PHONE))
        checkSimPresent();
    }
    else
    {
      // Without telephony there is no SIM to check, so the phone entry form is shown straight
      // away.
      simPresent = false;
      solicitarConfirmacao(false);
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
  {
    // Both spinner callbacks route to onPaisChanged, so the phone field always follows the current
    // spinner selection.
    onPaisChanged();
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView)
  {
    onPaisChanged();
  }

  private void onPaisChanged()
  {
    edPhone.setCountry((Country)spPais.getSelectedItem());
  }

  private void checkSimPresent()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A null TelephonyManager leaves simPresent true and the starting layout unchanged.
    if (tm != null && (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT || tm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN))
    {
      simPresent = false;
      solicitarConfirmacao(false);
    }
  }

  @Override
  protected void onDestroy()
  {
    unregisterBroadcast();

    if (smsReceiver != null)
      unregisterReceiver(smsReceiver);

    getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    // Back is ignored until both phone_number and access_token are stored; only then does the
    // screen close with RESULT_CANCELED.
    String phoneNumber = preferences.getString("phone_number", null);
    String accessToken = preferences.getString("access_token", null);

    if (StringUtils.isBlank(phoneNumber) || StringUtils.isBlank(accessToken))
      return;

    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  @Override
  public void onClick(View view)
  {
    MessageService.startService(this);

    if (view == btEnviarSms)
      enviarSmsClick();
    else if (view == btSolicitarConf)
      solicitarConfirmacaoClick();
    else if (view == btValidar)
      synchronized (validarLock)
      {
        validarCodigo();
      }
  }

  /**
   * Rejects an empty entry, then requires the filtraNumeros result to be exactly 6 or 9 characters
   * long. A 7-character result, for example, shows the invalid-code dialog. The outcome arrives
   * later in the receiver as step 3 on success or as an ERROR result.
   */
  private void validarCodigo()
  {
    String codigo = edCodigo.getText().toString().trim();

    if (codigo.length() == 0)
    {
      showDialog(getString(R.string.informe_codigo_confirmacao));
      return;
    }

    codigo = StringUtils.filtraNumeros(codigo);

    if (codigo.length() != 6 && codigo.length() != 9)
    {
      showDialog(getString(R.string.codigo_invalido));
      return;
    }

    // Stays disabled while the request runs; a failed connection check enables it again, and so
    // does the code form when it is shown anew.
    setEnabled(btValidar, false);
    // Effectively final copy of the reassigned variable, so the lambda below can capture it.
    String codigoFinal = codigo;
    createProgress(getString(R.string.conectando));

    new Thread(() ->
    {
      try
      {
        if (verificaConexao())
          broadcastValidaCodigo(codigoFinal);
        else
          setEnabled(btValidar, true);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        dismissProgressOnThread();
        showDialog(e.getMessage());
      }
    }).start();
  }

  private void solicitarConfirmacaoClick()
  {
    if (!edPhone.isValid())
    {
      showDialog(getString(R.string.celular_invalido));
      return;
    }

    // The number is built as the selected Country's getCodigo() value followed directly by these
    // characters, with no separator; for example "55" and "11987654321" give "5511987654321".
    final String celular = StringUtils.filtraNumeros(edPhone.getText());

    if (celular.length() == 0)
    {
      showDialog(getString(R.string.celular_requerido));
      return;
    }

    final String phone = ((Country)spPais.getSelectedItem()).getCodigo() + celular;
    setEnabled(btSolicitarConf, false);
    createProgress(getString(R.string.conectando));

    new Thread(() ->
    {
      try
      {
        if (verificaConexao())
          tryStartSmsRetriever(phone);
        else
          setEnabled(btSolicitarConf, true);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        // On an exception the layout is reset before the error dialog is shown.
        backToStart();
        dismissProgressOnThread();
        showDialog(e.getMessage());
      }
    }).start();
  }

  /**
   * Starts the Play services SMS Retriever. Success sends cmd 2 with the fixed app hash; failure
   * still sends cmd 2 with a null hash, so verification goes on either way. Task listeners added
   * without an executor run on the main thread.
   */
  private void tryStartSmsRetriever(final String phone)
  {
    final Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
    task.addOnSuccessListener((Void unused) ->
    {
      final String appHash = "vx+OJdgk483";
      broadcastVerificaNumero(phone, appHash);
    });
    task.addOnFailureListener(e ->
    {
      Timber.tag(TAG).e(e, "SmsRetrieverClient.onFailure");
      broadcastVerificaNumero(phone, null);
    });
  }

  /**
   * Posts to the UI thread because most callers run on worker threads.
   */
  private void setEnabled(final Button button, final boolean enabled)
  {
    runOnUiThread(() -> button.setEnabled(enabled));
  }

  private void enviarSmsClick()
  {
    createProgress(getString(R.string.conectando));

    new Thread(() ->
    {
      try {
        if (verificaConexao())
        {
          // Unlike the phone-form path, this sends cmd 2 with both the phone and the app hash
          // null.
          broadcastVerificaNumero(null, null);
        }
      } catch (Throwable e) {
        e.printStackTrace();
        dismissProgressOnThread();
        showDialog(e.getMessage());
      }
    }).start();
  }

  private void broadcastValidaCodigo(String codigo)
  {
    // Commands go out on the action from getBroadcastServiceCommand, and replies come back on the
    // getBroadcastCheckPhoneNumber action that registerBroadcast listens to.
    final Intent it = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
    it.putExtra("cmd", 3);
    it.putExtra("codigo", codigo);
    sendBroadcast(it);
  }

  private void broadcastVerificaNumero(String phone, String appHash) {
    final Intent it = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
    it.putExtra("cmd", 2);
    it.putExtra("phone", phone);
    it.putExtra("app_hash", appHash);
    sendBroadcast(it);
  }

  /**
   * Handles steps 1 (send SMS), 2 (code received), 5 (show the code form) and 3 (verified). A
   * missing result byte defaults to -1 before it is mapped by OperationResult.get. Any result
   * other than SUCCESS or ERROR just resets the layout and dismisses the progress dialog.
   */
  class CheckPhoneNumberBroadcastReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final int step = intent.getIntExtra("step", 0);
      OperationResult result = OperationResult.get(intent.getByteExtra("result", (byte)-1));
      final String message = intent.getStringExtra("message");

      if (result == OperationResult.SUCCESS)
      {
        if (step == 1)
        {
          // The dialog may already be gone, so it is checked for null under the parent's progress
          // lock.
          synchronized (progressLock)
          {
            if (progress != null)
              progress.setMessage(getString(R.string.enviando_sms));
          }

          // The message becomes the SMS body and smsServers becomes the list of recipients.
          sendSms(message, intent.getStringArrayExtra("smsServers"));
        }
        else if (step == 2)
        {
          synchronized (validarLock)
          {
            // The message is treated as the code and validated as if it had been typed in.
            edCodigo.setText(message);
            validarCodigo();
          }
        }
        else if (step == 5)
        {
          edPhone.setVisibility(View.GONE);
          spPais.setVisibility(View.GONE);
          btSolicitarConf.setVisibility(View.GONE);
          edCodigo.setVisibility(View.VISIBLE);
          btValidar.setVisibility(View.VISIBLE);
          // A failed validation left it disabled.
          btValidar.setEnabled(true);
          dismissProgressOnThread();
          edCodigo.requestFocus();

          // For example, "EvneDor TOKEN: 123456" yields "123456", which is then validated at once;
          // any other message is shown as the legend text.
          if (StringUtils.startsWith(message, "EvneDor TOKEN: "))
          {
            // the code follows the 15-character prefix
            String token = message.substring(15);
            edLegenda.setText(R.string.encaminhamos_codigo_por_sms);

            synchronized (validarLock)
            {
              edCodigo.setText(token);
              validarCodigo();
            }
          }
          else
            edLegenda.setText(message);
        }
        else if (step == 3)
        {
          // After a successful verification MessageService is restarted and the screen closes with
          // RESULT_OK.
          MessageService.restartService(VerificaNumeroActivity.this);
          dismissProgressOnThread();
          close();
        }
      }
      else if (result == OperationResult.ERROR)
      {
        backToStart();
        dismissProgressOnThread();

        // Only for steps 1 and 5, a non-blank storeLink turns the error into a dialog whose
        // listener opens that link.
        if (step == 5 || step == 1)
        {
          String storeLink = intent.getStringExtra("storeLink");
          if (StringUtils.isNotBlank(storeLink))
            showDialog(message, true, di -> openLink(Uri.parse(storeLink), null, null));
          else
            showDialogCentralized(message);
        }
        else
          showDialog(message);
      }
      else
      {
        backToStart();
        dismissProgressOnThread();
      }
    }
  }

  private void close()
  {
    // RESULT_OK is returned only from step 3, the verified state.
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_REQUEST_PHONE)
    {
      try {
        // Only a granted READ_PHONE_STATE triggers the SIM check; denials and the calendar
        // permissions are ignored.
        for (int i=0; i < grantResults.length; i++)
          if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            checkSimPresent();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Replaces the connecting dialog with a waiting dialog while the user sends the SMS. A worker
   * polls every 100 ms for up to SMS_TIMEOUT and stops early when progress becomes null or
   * progressCanceled is set. Afterwards a still non-null progress (timeout or cancel) leads to the
   * phone form, while a null one leaves the screen as it is.
   */
  private void startWait()
  {
    try
    {
      synchronized (progressLock)
      {
        // The step-1 connecting dialog is cleared under the lock before the new one is created.
        progress.dismiss();
        progress = null;
      }

      createProgress(getString(R.string.aguardando_confirmacao), false, false);
      new Thread(() ->
      {
        try
        {
          long t1 = System.currentTimeMillis();

          float p;
          while ((System.currentTimeMillis() - t1) < SMS_TIMEOUT)
          {
            synchronized (progressLock)
            {
              if (progress == null || progressCanceled)
                break;
            }
            Thread.sleep(100);

            // The fraction of the timeout elapsed, scaled to a percentage; after 30000 ms it is
            // 30000/120000 = 0.25, giving 25.
            p = (System.currentTimeMillis() - t1) / (float)SMS_TIMEOUT;
            p = p * 100f;

            setProgressValue((int)p);
          }

          boolean success = progress != null;
          dismissProgressOnThread();

          if (success)
            solicitarConfirmacao(false);
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          dismissProgressOnThread();
        }
      }).start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      dismissProgressOnThread();
    }
  }

  /**
   * Shows the phone entry form, with one of three legends: no SIM, SMS unavailable (smsUnavailable
   * is true after a send failure) or the normal prompt. It runs on the UI thread, so worker
   * threads may call it. The country list is fetched only on the first call.
   */
  private void solicitarConfirmacao(boolean smsUnavailable)
  {
    runOnUiThread(() -> {
      if (simPresent)
        edLegenda.setText(smsUnavailable ? R.string.aviso_conf_phone_send_sms_unavailable : R.string.aviso_conf_phone);
      else
        edLegenda.setText(R.string.aviso_conf_phone_sem_sim);

      btEnviarSms.setVisibility(View.GONE);
      btSolicitarConf.setVisibility(View.VISIBLE);
      edPhone.setVisibility(View.VISIBLE);
      spPais.setVisibility(View.VISIBLE);
      setEnabled(btSolicitarConf, true);
      edPhone.requestFocus();
      updateCountryList();
    });
  }

  /**
   * With a SIM the starting send-SMS layout is restored. Without one there is no SMS path, so the
   * phone form is shown instead.
   */
  private void backToStart()
  {
    if (simPresent)
      runOnUiThread(() -> {
        btSolicitarConf.setVisibility(View.GONE);
        edPhone.setVisibility(View.GONE);
        spPais.setVisibility(View.GONE);
        edCodigo.setVisibility(View.GONE);
        btValidar.setVisibility(View.GONE);
        edLegenda.setText(R.string.aviso_sms);
        btEnviarSms.setVisibility(View.VISIBLE);
      });
    else
      solicitarConfirmacao(false);
  }

  private void sendSms(String body, String[] servers)
  {
    try {
      // With no server to send to, the phone form is shown with the SMS-unavailable legend.
      if (servers == null || servers.length == 0)
      {
        dismissProgressOnThread();
        solicitarConfirmacao(true);
        return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("smsto:");

      // Recipients are joined with ';', so ["111", "222"] gives "smsto:111;222".
      for (int i = 0; i < servers.length; i++) {
        if (i > 0)
          sb.append(';');

        sb.append(servers[i]);
      }

      // Opens the messaging app with the body already filled in. If no app handles ACTION_SENDTO,
      // startActivity throws and the catch falls back to the phone form.
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sb.toString()));
      intent.putExtra("sms_body", body);
      intent.putExtra("exit_on_sent", true);
      startActivity(intent);
      startWait();
    } catch (Throwable e)
    {
      e.printStackTrace();
      dismissProgressOnThread();
      solicitarConfirmacao(true);
    }
  }

  /**
   * Loads the countries only while adapter is null. The fetch runs on a worker thread, and the
   * adapter is built on the UI thread with the device's country preselected. A failure shows a
   * retry dialog whose cancel resets the layout.
   */
  private void updateCountryList()
  {
    if (adapter == null)
    {
      createProgress(getString(R.string.conectando));

      new Thread(() ->
      {
        try
        {
          List<Country> countries = getAvailableCountries();

          runOnUiThread(() ->
          {
            adapter = new CountryAdapter(this, countries);
            spPais.setAdapter(adapter);
            spPais.setSelection(adapter.getPosition(AndroidUtils.getCountryCode(this)));
            onPaisChanged();
            dismissProgress();
          });
        }
        catch (Throwable e)
        {
          Timber.tag(TAG).e(e, "falha buscando lista de paises");
          dismissProgressOnThread();
          showDialog(getString(R.string.falha_conexao_tente_novamente), backToStartCancelListener);
        }
      }).start();
    }
  }

  /**
   * A missing "countries" array gives an empty list. Each entry needs all seven keys, because
   * JsonObject.get returns null for an absent key and the getAs call then throws;
   * updateCountryList catches that. The flag is converted by StringUtils.hexToBin.
   */
  private List<Country> getAvailableCountries() throws Throwable
  {
    JsonObject json = EvneDorClient.getInstance().getAvailableCountries(this, Locale.getDefault());
    JsonArray countries = json.getAsJsonArray("countries");
    List<Country> list = new ArrayList<>();

    if (countries != null)
    {
      for (int i = 0; i < countries.size(); i++)
      {
        JsonObject country = countries.get(i).getAsJsonObject();
        list.add(new Country(country.get("name").getAsString(), country.get("ddi").getAsString(), country.get("iso").getAsString(), StringUtils.hexToBin(country.get("flag").getAsString()), country.get("min_formatted_length").getAsInt(), country.get("max_formatted_length").getAsInt(), country.get("max_length").getAsInt()));
      }
    }

    return list;
  }

  private void registerBroadcast()
  {
    checkPhoneNumberReceiver = new CheckPhoneNumberBroadcastReceiver();
    IntentFilter filter = new IntentFilter(EvneDorUtils.getBroadcastCheckPhoneNumber(this));

    // From API 33 the receiver can be flagged RECEIVER_NOT_EXPORTED, so only broadcasts from this
    // app reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(checkPhoneNumberReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(checkPhoneNumberReceiver, filter);
  }

  private void unregisterBroadcast()
  {
    // Paired with registerBroadcast and called from onDestroy.
    unregisterReceiver(checkPhoneNumberReceiver);
  }
}
