/*
 * Shows the SMS server's log. It registers itself with Logger and appends each error in red and
 * each warning in orange to a WebView through a small JavaScript function. At start it asks for
 * permission to send and receive SMS, and once granted it offers to make this app the default
 * messaging app. The test button starts MessageService and broadcasts a test command to it. The
 * screen is kept on while the activity lives, and the back key is ignored.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.webkit.WebView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.service.LogListener;
import evnedor.android.service.Logger;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.commons.utils.StringUtils;

import timber.log.Timber;

public class SmsServerActivity extends EvneDorActivity implements View.OnClickListener, LogListener
{
	private static final int PERMISSION_REQUEST_SMS = 1;

	private static final String TAG = "SmsServerActivity";
	private WebView wvLog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_server);
		this.wvLog = findViewById(R.id.wvLog);
		this.wvLog.setBackgroundColor(Color.WHITE);
		this.wvLog.getSettings().setJavaScriptEnabled(true);
		// appendText adds each entry to the body. Once the body's HTML is over 10240 characters,
		// the next entry replaces it instead, so the log never grows without bound.
		this.wvLog.loadData("<html><script>function appendText(extraStr) { " +
				" if (document.getElementsByTagName('body')[0].innerHTML.length > 10240) { " +
				"    document.getElementsByTagName('body')[0].innerHTML = extraStr; " +
				" } else { " +
				"    document.getElementsByTagName('body')[0].innerHTML = document.getElementsByTagName('body')[0].innerHTML + extraStr; " +
				" } }</script><body></body></html>", "text/html", "UTF-8");
		// From here on, Logger sends its errors and warnings to onError and onWarn below.
		Logger.setLogListener(this);
		findViewById(R.id.btTeste).setOnClickListener(this);
		CompatibilityUtils.setKeepScreenActive(this, true);
		// checkPermissions returns false while it asks the user; the answer then arrives in
		// onRequestPermissionsResult, which runs checkDefaultApp on success.
		if (CompatibilityUtils.checkPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_SMS))
			checkDefaultApp();
	}

	private void checkDefaultApp()
	{
		// getDefaultSmsPackage may return null when no default SMS app is set
		if (!getApplicationContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("This app is not set as your default messaging app. Do you want to set it as default?").setCancelable(false).setTitle("Alert!")
					.setNegativeButton("No", (dialog, which) -> dialog.dismiss())
					.setPositiveButton("Yes", (dialog, id) -> {
						Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
						// The system screen opened here asks the user to make this package the
						// default SMS app; the choice is left to the user.
						startActivity(intent);
					});

			builder.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The keep-screen-on flag set in onCreate is cleared before the activity is torn down.
		CompatibilityUtils.setKeepScreenActive(this, false);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == PERMISSION_REQUEST_SMS)
		{
			// An interrupted request gives no results, and grants nothing.
			boolean granted = grantResults.length > 0;
			for (int grantResult : grantResults)
				granted &= (grantResult == PackageManager.PERMISSION_GRANTED);
			if (granted)
				checkDefaultApp();
			else
				onError(getString(R.string.acesso_sms, AndroidUtils.getApplicationName(this)), null);
		}
	}

	@Override
	public void onClick(View view)
	{
		MessageService.startService(this);
		broadcastSmsServerTest();
	}

	@Override
	public void onError(String message, Throwable throwable)
	{
		// The error and its throwable also go to Timber under this activity's tag, besides the
		// on-screen log.
		Timber.tag(TAG).e(throwable, message);
		appendLog("red", message);
	}

	@Override
	public void onWarn(String message)
	{
		appendLog("orange", message);
	}

	private void appendLog(String cor, String mensagem)
	{
		// Escape the text for HTML and for the JavaScript string literal
		String texto = StringUtils.replace(StringUtils.replace(StringUtils.replace(mensagem, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
		// Backslashes are escaped before quotes, so the backslash added before each quote is not
		// doubled. For example, it's becomes it\'s.
		String textoJs = StringUtils.replace(StringUtils.replace(texto, "\\", "\\\\"), "'", "\\'");
		// The JavaScript call is posted to the UI thread, where WebView calls must run; nowrap
		// keeps each entry on one line.
		runOnUiThread(() -> this.wvLog.loadUrl("javascript:appendText('<font size=\"-1\" color=\"" + cor + "\" style=\"white-space: nowrap\">" + textoJs + "</font><br>')"));
	}

	/**
	 * Left empty so the back key does not close the server screen.
	 */
	@Override
	public void onBackPressed()
	{
	}

	private void broadcastSmsServerTest()
	{
		// The intent goes to the app's service command action with cmd set to 8; onClick starts
		// MessageService first.
		Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
		intent.putExtra("cmd", 8);
		sendBroadcast(intent);
	}
}
