/*
 * Runs the app's web front end inside a WebView and connects it to native Android features.
 * onCreate configures the WebView and registers this activity as the JavaScript object "handler".
 * It then either sends the user to number verification or logs in with a URL built from the stored
 * phone number and access token, adding a redirect path taken from notification extras when one
 * matches. Page script calls the @JavascriptInterface methods to enable posting, open or upload
 * files, start meetings, change orientation or the launcher icon. Native results go back to the
 * page by evaluating named JavaScript functions. Broadcast receivers deliver clip, login and
 * upload-progress events, and the WebView client callbacks keep the loading, redirecting and error
 * flags that decide when the waiting dialogs close.
 */
package evnedor.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import evnedor.android.BuildConfig;
import evnedor.android.R;
import evnedor.android.core.AppVersion;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.Constants;
import evnedor.android.core.StoredFile;
import evnedor.android.core.UploadFileProgressListener;
import evnedor.android.core.ViewFileException;
import evnedor.android.core.ViewFileProgressListener;
import evnedor.android.core.WebServerInfo.WebServer;
import evnedor.android.data.ClipAlbum;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.DateUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.android.utils.WebViewUtils;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.NumberUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.UsuarioTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vimeo.enums.TranscodeStatus;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

import timber.log.Timber;

/**
 * The activity is several things at once. It is the JavaScript bridge object, the click listener
 * for the camera and send buttons, and the cancel listener whose onCancel quits. It is also the
 * UploadFileProgressListener that execUploadFile passes to the storage uploads.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends EvneDorActivity implements OnCancelListener, OnClickListener, UploadFileProgressListener {
	private static final String TAG = "MainActivity";
	
	/**
	 * onActivityResult and onRequestPermissionsResult both branch on these codes. Within each use,
	 * a value must map to exactly one branch. REQUEST_FILECHOOSER_UPLOAD is used both as a
	 * permission request code and as an activity result code. The PERMISSION_REQUEST_* values are
	 * passed as permission codes and then reused as the first argument of the show* methods.
	 */
	private static final int REQUEST_VERIFICA_NUMERO = 0;
	private static final int REQUEST_FILE_SELECTION = 1;
	private static final int REQUEST_CONFIRM_POST = 2;
	private static final int REQUEST_WEBVIEW_FILE_CHOOSER = 3;
	private static final int PERMISSION_REQUEST_STORAGE = 4;
	private static final int PERMISSION_REQUEST_CALENDAR = 5;
	private static final int PERMISSION_REQUEST_STORAGE_VIEW_FILE = 6;
	private static final int PERMISSION_REQUEST_STORAGE_WEBVIEW = 7;
	private static final int CHEGADA = 9;
	private static final int TERCEIRO = 8;
	private static final int JITSI_MEET = 10;
	private static final int REQUEST_FILECHOOSER_UPLOAD = 11;

	/**
	 * Counter handed out by generateRequestCode. It is static, so it keeps counting up by one per
	 * call for the life of the process, starting from 1.
	 */
	private static int nextRequestCode = 1;
	
	/**
	 * Guards firstShow, firstProgress and progress. startWait and stopWait both touch these inside
	 * runOnUiThread, and they can be queued from the JavaScript bridge thread, from worker threads
	 * or from the UI thread.
	 */
	private final Object lock = new Object();
	
	/**
	 * processingClick is set under this lock at the start of onClick and cleared in its finally
	 * block, so a click that arrives while another is still being handled returns at once.
	 */
	private final Object processingClickLock = new Object();
	private boolean processingClick = false;
	
	private WebView web;
	private Button btCamera;
	private Button btEnviar;
	private EditText edMensagem;
	/**
	 * Posting context written by doHabilitarEnviarMensagemChat or doHabilitarEnviarMensagemFeed.
	 * doEnviarMensagem copies it into a new ClipEnviado, and doUpload copies it into the
	 * ConfirmPostActivity extras. onSaveInstanceState and onRestoreInstanceState carry it across
	 * activity recreation.
	 */
	private boolean responsavel;
	private long grupo;
	private long aluno;
	private FeedType feedType;
	private String turmas;
	private long responsavelId;
	private long categoria;
	private long agrupamento;
	/**
	 * Page-load state. onReceivedError or an error page title sets inError, and onPageStarted sets
	 * loading. A second onPageStarted while loading is still true sets redirecting. onPageFinished
	 * leaves the wait dialog up while redirecting or inError is set, then clears all three flags.
	 */
	private boolean inError;
	private boolean loading;
	/**
	 * URL of the last finished page that isExternalPage treats as internal. onBackPressed reloads
	 * it when leaving an external page, and goToLastPage reloads it after an error.
	 */
	private String lastUrl;
	/**
	 * True until stopWait first dismisses the splash dialog. startWait uses it to choose between
	 * the full-screen splash and the smaller progress dialog.
	 */
	private boolean firstShow;
	private ProgressDialog progress;
	private Dialog firstProgress;
	/**
	 * Server whose address built the last login URL. The page callbacks report
	 * fireConnectionSuccessful or fireConnectionError against this same server.
	 */
	private WebServer lastWebServer;
	private List<EvneDorBroadcastReceiver> receivers;
	/**
	 * Temporary file the camera writes to, passed to it as EXTRA_OUTPUT. Each upload path deletes
	 * it or marks it for deletion when done. Its path is kept in the saved instance state so the
	 * result handlers can still find it after recreation.
	 */
	private File tmpPhotoFile;
	private UploadProgressBroadcast uploadProgressReceiver;
	private boolean keepScreenOn = false;
	private boolean redirecting;
	/**
	 * Pending scheduled flush of updateQueue. onClipRecebido cancels it before scheduling a new
	 * one, so a burst of received clips produces a single flush.
	 */
	private ScheduledFuture<?> lastClipRecebido;
	
	/**
	 * Arguments of the last doViewFile call. They are held in fields because, when the storage
	 * permission has to be requested first, openFile() runs later from onRequestPermissionsResult
	 * and reads them from here.
	 */
	private String id;
	private String hash;
	private int version;
	private long storage;
	private String preferredApps;
	/**
	 * Set by showSelectImageVideo or showSelectImageVideoPdf just before the chooser opens. The
	 * result handlers read them back to filter the picked files and to tell ConfirmPostActivity
	 * whether several files may be posted.
	 */
	private boolean allowPdf;
	private boolean allowMultiple;
	/**
	 * Callback received in onShowFileChooser. It is answered in the REQUEST_FILECHOOSER_UPLOAD
	 * branch of onActivityResult, or with null when the permission is denied, and is set back to
	 * null after either answer.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private ZoomManager zoomManager;

	/**
	 * Updated in onResume and onPause. On Android O and later, onPageFinished starts
	 * MessageService only while this is true.
	 */
	private boolean isInForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// App-wide setup and removal of old stored clips run before the layout is inflated.
		EvneDorUtils.onAppCreate(this);
		DatabaseHandler.getInstance(this).clearOldClips();
		setContentView(R.layout.main);
		web = findViewById(R.id.webView);
		btCamera = findViewById(R.id.btCamera);
		btEnviar = findViewById(R.id.btEnviar);
		edMensagem = findViewById(R.id.edMessage);
		
		// JavaScript and DOM storage are needed by the page, and file and content access allow it
		// to read local and content URIs such as the temporary camera file.
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		
		// Every @JavascriptInterface method below can be called from page script as
		// handler.name(...). These calls arrive on a WebView background thread, not on the UI
		// thread, which is why many of them post their work with runOnUiThread.
		web.addJavascriptInterface(this, "handler");
		web.setWebViewClient(new EvneDorWebViewClient());
		web.setWebChromeClient(new EvneDorWebChromeClient());
		web.setBackgroundColor(Color.WHITE);

		applyLayerType();

		// Renderer priority needs API 26. The false argument keeps the important priority even
		// while the WebView is not visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		}

		// A true "clear_cache" preference empties the WebView cache, disk files included, on every
		// creation.
		if (preferences.getBoolean("clear_cache", false)) {
			web.clearCache(true);
		}

		btCamera.setOnClickListener(this);
		btEnviar.setOnClickListener(this);
		// The posting bar stays hidden until a page enables it through one of the
		// doHabilitarEnviarMensagem methods.
		setEnviarMensagemVisibility(View.GONE);
		
		inError = false;
		loading = false;
		redirecting = false;
		firstShow = true;
		zoomManager = new ZoomManager(this);
		
		Bundle bundle = getIntent().getExtras();

		// With no stored phone number or token, VerificaNumeroActivity opens first, and its OK
		// result later runs checkPermissions and doLogin. Otherwise notification extras may choose
		// a redirect, and a plain login runs only when none matched.
		if (StringUtils.isBlank(preferences.getString("phone_number", null)) || StringUtils.isBlank(preferences.getString("access_token", null))) {
			doVerificaNumero();
		} else {
			checkPermissions();

			if (bundle == null || !doOpenNotificationFeed(bundle)) {
				doLogin(null);
			}
		}
		
		// The receivers are registered last and unregistered in onDestroy using this same list.
		receivers = new ArrayList<>(4);
		receivers.add(new ClipStateChangeBroadCast());
		receivers.add(new LoginBroadcast());
		receivers.add(uploadProgressReceiver = new UploadProgressBroadcast());
		
		for (EvneDorBroadcastReceiver receiver : receivers) {
			registerReceiver(receiver, receiver.getIntentFilter());
		}
	}

	/**
	 * Turns notification extras into a redirect path and logs in with it. An events group type
	 * takes precedence over any dest value. For example, dest "CLIPS" with escola.id "7" calls
	 * doLoginClips with apenasTaxas false, giving a path that starts
	 * "mobile/feed.xhtml?dest=CLIPS&escola=7" and ends
	 * "&exibeApenasTaxas=false&notification=true". The method returns false when dest is missing
	 * or not listed, so the caller can fall back to a plain login.
	 */
	private boolean doOpenNotificationFeed(Bundle bundle) {
		if (bundle.containsKey("dest")) {
			// grupo.tipo arrives as a string and is converted with NumberUtils.toInt before
			// GrupoTipo.get. This check runs before the dest switch, so an events group goes to
			// the events feed whatever dest says.
			if (bundle.containsKey("grupo.tipo") && GrupoTipo.get(NumberUtils.toInt(bundle.getString("grupo.tipo"))) == GrupoTipo.EVENTOS) {
				doLoginEvento(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("grupo.id"), bundle.getString("responsavel.id"));

				return true;
			}

			switch (bundle.getString("dest")) {
				case "NOTIFICACOES":
					doLoginClips(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("responsavel.id"), bundle.getString("aluno.id"), true);
					return true;
				case "CLIPS":
					doLoginClips(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("responsavel.id"), bundle.getString("aluno.id"), false);
					return true;
				case "DIARIO":
					doLoginDiario(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("aluno.id"), bundle.getString("grupo.id"), bundle.getString("categoria.id"), bundle.getString("responsavel.id"), bundle.getString("responsavel.tipo"));
					return true;
				case "AGENDA":
					doLoginAgenda(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("aluno.id"), bundle.getString("grupo.id"), bundle.getString("categoria.id"), bundle.getString("responsavel.id"), bundle.getString("responsavel.tipo"));
					return true;
				case "GRUPO_MENSAGENS":
					doLoginChat(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("grupo.id"), bundle.getString("colaborador.id"));
					return true;
				case "ENTRADA_SAIDA":
					doLoginCatraca(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("aluno.id"), bundle.getString("responsavel.id"));
					return true;
				case "EVENTOS":
					doLoginEvento(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("grupo.id"), bundle.getString("responsavel.id"));
					return true;
				case "COLAB_AGENDA":
					doLoginAgendaColaborador(bundle.getString("escola.id"), bundle.getString("periodo.id"), bundle.getString("aluno.id"), bundle.getString("grupo.id"), bundle.getString("categoria.id"), bundle.getString("colaborador.id"));
					return true;
			}
		}

		return false;
	}

	/**
	 * Each doLogin* helper below concatenates its raw ids into a relative page path. doLogin then
	 * URL-encodes the whole path as a single redirect parameter, so the inner "&" signs survive as
	 * part of that one value.
	 */
	private void doLoginChat(String escola, String periodo, String grupo, String responsavel) {
		String location = "mobile/chat.xhtml?grupo=" + grupo + "&escola=" + escola + "&periodo=" + periodo + "&colaborador=" + responsavel + "&gaa=true&notification=true";

		doLogin(location);
	}

	private void doLoginEvento(String escola, String periodo, String evento, String responsavel) {
		doLogin("mobile/feed.xhtml?dest=EVENTOS&evento=" + evento + "&responsavel=" + responsavel + "&gotoresponsavel=1&escola=" + escola + "&periodo=" + periodo + "&notification=true");
	}

	private void doLoginCatraca(String escola, String periodo, String aluno, String responsavel) {
		doLogin("mobile/catraca.xhtml?dest=CATRACA&responsavel=" + responsavel + "&escola=" + escola + "&aluno=" + aluno + "&periodo=" + periodo + "&notification=true");
	}

	private void doLoginAgenda(String escola, String periodo, String aluno, String grupo, String categoria, String responsavel, String responsavelTipo) {
		doLogin("mobile/feed.xhtml?dest=AGENDA&aluno=" + aluno + "&turma=" + grupo + "&tipo=" + responsavelTipo + "&categoria=" + categoria + "&responsavel=" + responsavel + "&escola=" + escola + "&periodo=" + periodo + "&notification=true");
	}

	private void doLoginAgendaColaborador(String escola, String periodo, String aluno, String grupo, String categoria, String responsavel) {
		doLogin("mobile/colabAgenda.xhtml?dest=COLAB_AGENDA&aluno=" + aluno + "&grupo=" + grupo + "&categoria=" + categoria + "&escola=" + escola + "&periodo=" + periodo + "&colaborador=" + responsavel + "&notification=true");
	}

	private void doLoginDiario(String escola, String periodo, String aluno, String grupo, String categoria, String responsavel, String responsavelTipo) {
		doLogin("mobile/feed.xhtml?dest=DIARIO&aluno=" + aluno + "&turma=" + grupo + "&tipo=" + responsavelTipo + "&categoria=" + categoria + "&responsavel=" + responsavel + "&escola=" + escola + "&periodo=" + periodo + "&notification=true");
	}

	/**
	 * apenasTaxas is appended as the text "true" or "false". NOTIFICACOES sets it to true and
	 * CLIPS sets it to false.
	 */
	private void doLoginClips(String escola, String periodo, String responsavel, String aluno, boolean apenasTaxas) {
		doLogin("mobile/feed.xhtml?dest=CLIPS&escola=" + escola + "&periodo=" + periodo + "&responsavel=" + responsavel + "&aluno=" + aluno + "&exibeApenasTaxas=" + apenasTaxas + "&notification=true");
	}

	/**
	 * The "layer_type" preference is compared ignoring case. "software" or "hardware" selects that
	 * layer type, and any other value, or no value, leaves the WebView's default and only logs.
	 */
	private void applyLayerType() {
		String layerType = preferences.getString("layer_type", null);

		if (layerType != null) {
			if (layerType.equalsIgnoreCase("software")) {
				Timber.tag(TAG).e("Ativando aceleração de software");

				web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} else if (layerType.equalsIgnoreCase("hardware")) {
				Timber.tag(TAG).e("Ativando aceleração de hardware");

				web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				Timber.tag(TAG).e("Layer não configurado");
			}
		} else {
			Timber.tag(TAG).e("Layer não configurado");
		}
	}

	/**
	 * Requests both calendar permissions. If they are already granted, the follow-up runs at once.
	 * Otherwise it runs from onRequestPermissionsResult, which calls doStartAfterPermissionResult
	 * whether or not the grant succeeded.
	 */
	private void checkPermissions() {
		if (CompatibilityUtils.checkPermissions(this, new String[] { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR }, PERMISSION_REQUEST_CALENDAR)) {
			doStartAfterPermissionResult();
		}
	}

	/**
	 * Each UsuarioTipo check against the stored "usuario_tipo" opens its own activity, and both
	 * may open. SINGLE_TOP avoids stacking a second copy when the activity is already on top.
	 */
	private void doStartAfterPermissionResult() {
		if (UsuarioTipo.SMS_SERVER.match(preferences.getInt("usuario_tipo", 0))) {
			showSmsServer();
		}

		if (UsuarioTipo.APP_CATRACA.match(preferences.getInt("usuario_tipo", 0))) {
			showAppCatraca();
		}
	}

	/**
	 * Unregisters exactly the receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		for (EvneDorBroadcastReceiver receiver : receivers) {
			unregisterReceiver(receiver);
		}
		// shutdownNow also interrupts a running flush and drops any pending one, so no script runs
		// against the WebView after destruction.
		clipRecebidoExecutor.shutdownNow();
		
		super.onDestroy();
	}

	/**
	 * Handles a notification tapped while this activity already exists. Only the notification
	 * redirect applies here; there is no plain-login fallback as in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			doOpenNotificationFeed(bundle);
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		isInForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isInForeground = true;
	}

	/**
	 * The result arrives under REQUEST_VERIFICA_NUMERO: OK continues to permissions and login,
	 * anything else finishes the activity.
	 */
	private void doVerificaNumero() {
		Intent i = new Intent(this, VerificaNumeroActivity.class);
		startActivityForResult(i, REQUEST_VERIFICA_NUMERO);
	}
	
	/**
	 * This and showAppCatraca differ only in the target activity, and both use SINGLE_TOP.
	 */
	private void showSmsServer() {
		Intent i = new Intent(this, SmsServerActivity.class);
		
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(i);
	}
	
	private void showAppCatraca() {
		Intent i = new Intent(this, CatracaActivity.class);
		
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(i);
	}

	private void sair() {
		finish();
	}

	/**
	 * Decides what back does. On index, perfil or update pages the activity exits. On an external
	 * page it reloads lastUrl, or exits when there is none. Any other page handles back itself
	 * through its doBack() script. When the WebView has no URL, the activity exits.
	 */
	@Override
	public void onBackPressed() {
		String url = web.getUrl();
		
		if (url != null) {
			if (url.contains("/index.xhtml") || url.endsWith("/perfil.xhtml") || url.endsWith("/update.xhtml") || isExternalPage(url)) {
				if (isExternalPage(url) && lastUrl != null) {
					web.loadUrl(lastUrl);
				} else {
					sair();
				}
			} else {
				WebViewUtils.evaluateJavascript(web, "doBack();");
			}
		} else {
			sair();
		}
	}
	
	/**
	 * A URL counts as internal only when it starts with some server's address and is not under
	 * that address's boletoItau.xhtml or ticket paths. For example, with address X, X +
	 * "mobile/feed.xhtml" is internal while X + "ticket/5" is external. With an empty server list,
	 * every URL is external.
	 */
	private boolean isExternalPage(String url) {
		for (WebServer server : webServerInfo.getServers()) {
			String address = server.getAddress();
			
			if (url.startsWith(address) && (!url.startsWith(address + "boletoItau.xhtml") && !url.startsWith(address + "ticket"))) {
				return false;
			}
		}
			
		return true;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		sair();
	}

	/**
	 * Branches on the request code. Result codes not handled in a branch are ignored.
	 */
	protected void onActivityResult(int requestCode, int responseCode, Intent result) {
		if (requestCode == REQUEST_VERIFICA_NUMERO) {
			if (responseCode == Activity.RESULT_OK) {
				checkPermissions();
				doLogin(null);
			} else {
				sair();
			}
		} else if (requestCode == REQUEST_FILE_SELECTION) {
			// Picked or captured media goes to doUploadFileOnThread, which resolves it and opens
			// ConfirmPostActivity. A cancel removes the unused camera file.
			if (responseCode == Activity.RESULT_OK) {
				doUploadFileOnThread(result);
			} else {
				FileUtils.delete(tmpPhotoFile);
			}
		} else if (requestCode == REQUEST_WEBVIEW_FILE_CHOOSER) {
			if (responseCode == Activity.RESULT_OK) {
				doWebViewUploadFile(result);
			} else {
				FileUtils.delete(tmpPhotoFile);
			}
		} else if (requestCode == TERCEIRO) {
			if (responseCode == Activity.RESULT_OK) {
				WebViewUtils.evaluateJavascript(web, "updateTerceiros();");
			}
		} else if (requestCode == REQUEST_CONFIRM_POST) {
			if (responseCode == Activity.RESULT_CANCELED) {
				if (result != null) {
					edMensagem.setText(result.getStringExtra("legenda"));
				}
			} else if (responseCode == Activity.RESULT_OK) {
				edMensagem.setText("");
			}
		} else if (requestCode == REQUEST_FILECHOOSER_UPLOAD) {
			if (responseCode == Activity.RESULT_OK) {
				if ((result == null || result.getData() == null) && tmpPhotoFile != null) {
					mFilePathCallback.onReceiveValue(new Uri[] { Uri.parse("file:" + tmpPhotoFile.getAbsolutePath()) });
				}

				if (result != null && result.getData() != null && result.getDataString() != null) {
					mFilePathCallback.onReceiveValue(new Uri[] { Uri.parse(result.getDataString()) });
				}

				// After an OK result the camera file is not deleted right away, only marked for
				// deletion when the VM exits.
				if (tmpPhotoFile != null) {
					tmpPhotoFile.deleteOnExit();
				}
			} else if (responseCode == Activity.RESULT_CANCELED) {
				// The page waits for an answer: none lets it open its chooser again.
				if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
				if (tmpPhotoFile != null && tmpPhotoFile.exists()) {
					if (!tmpPhotoFile.delete()) {
						tmpPhotoFile.deleteOnExit();
					}
				}
			}

			// Cleared after every result on this code, so the next onShowFileChooser starts from a
			// fresh callback.
			mFilePathCallback = null;
		}
	}

	/**
	 * Runs the upload off the UI thread. Any failure is shown with showError, and the camera file
	 * is removed afterwards, or marked for deletion at exit if delete fails.
	 */
	private void doWebViewUploadFile(final Intent result) {
		new Thread(() -> {
			try {
				execUploadFile(result);
			} catch (Throwable t) {
				showError(t);
			} finally {
				if (tmpPhotoFile != null && tmpPhotoFile.exists() && !tmpPhotoFile.delete()) {
					tmpPhotoFile.deleteOnExit();
				}
			}
		}).start();
	}

	/**
	 * getSelectedFile fills the list and returns the type, or null when the selection is not
	 * supported. Only a single recognised file is uploaded. onUploadFileFinish sits in a finally
	 * block, so the page's progress UI closes even when the upload throws.
	 */
	private void execUploadFile(Intent result) throws Throwable {
		ArrayList<ClipAlbum> files = new ArrayList<>();
		ClipType tipo = getSelectedFile(files, result, allowPdf, tmpPhotoFile);

		if (tipo != null && files.size() == 1) {
			onUploadFileStart(getString(R.string.anexando_arquivo));
			
			try {
				execUploadFile(tipo, files.get(0));
			} finally {
				onUploadFileFinish();
			}
		}
	}

	/**
	 * The MD5 of the file is the lookup key. For Vimeo video, a known hash reuses the stored id,
	 * skips the upload and the insertVideoController call, and still waits for transcoding. Images
	 * and PDFs are always uploaded with their MIME type. Any other type throws.
	 */
	private void execUploadFile(ClipType tipo, ClipAlbum arquivo) throws Throwable {
		File file = new File(arquivo.getArquivo());
		// The same hash is sent to the page in the response below and, for new videos, stored with
		// the record written by insertVideoController.
		String hash = DigestUtils.md5Hex(file);
		StoredFile storedFile;
		boolean newVideo = true;

		switch (tipo) {
			case VIMEO_VIDEO:
				storedFile = service.getService().getVideoId(hash, ClipType.VIMEO_VIDEO);

				if (storedFile == null) {
					storedFile = service.getService().storage.uploadVimeoVideo(this, file, hash, this);
				} else {
					newVideo = false;
					storedFile.setHash(hash);
				}

				waitForProcessamento(storedFile);

				if (newVideo) {
					DatabaseHandler.getInstance(this).insertVideoController(storedFile);
					EvneDorUtils.broadcastWakeUpDatabaseThread(this);
				}
				break;
			case GDOC_IMAGEM:
				storedFile = service.getService().storage.uploadFile(this, file, hash, "image/*", this);
				break;
			case GDOC_PDF:
				storedFile = service.getService().storage.uploadFile(this, file, hash, "application/pdf", this);
				break;
			default:
				throw new RuntimeException(getString(R.string.tipo_arquivo_nao_suportado));
		}

		// Builds a JavaScript array literal of name/value pairs for setArquivoSelecionado. storage
		// and storageSpace are written as bare numbers, and the rest as quoted strings. For
		// example, a 1048576-byte file gives {"name":"storageSpace", "value":1048576}.
		String response = "[\n" +
			  "  {\"name\":\"storage\", \"value\":" + storedFile.getStorage() + "}, \n" +
			  "  {\"name\":\"fileId\", \"value\":\"" + storedFile.getGDocId() + "\"}, \n" +
			  "  {\"name\":\"hash\", \"value\":\"" + storedFile.getHash() + "\"}, \n" +
			  "  {\"name\":\"tipo\", \"value\":\"" + tipo.name() + "\"}, \n" +
			  "  {\"name\":\"vimeoPrivateId\", \"value\":\"" + storedFile.getVimeoPrivateId() + "\"}, \n" +
			  "  {\"name\":\"storageSpace\", \"value\":" + file.length() + "} \n" +
			  "]\n";
		
		WebViewUtils.evaluateJavascriptOnThread(this, web, "setArquivoSelecionado(" + response + ");");
	}

	/**
	 * Polls the video every 5 seconds until its transcode status is COMPLETE. It throws when the
	 * video is missing or the status is ERROR. It also throws once the configured maximum minutes
	 * have passed while the status is IN_PROGRESS or the video is not playable. For example, with
	 * a maximum of 10, about 120 in-progress polls pass before the timeout.
	 */
	private void waitForProcessamento(StoredFile storedFile) throws Throwable {
		onUploadFileStart(getString(R.string.processando_video));

		Date start = new Date();
		
		while (true) {
			VideoResponse video = service.getService().storage.getVimeoVideo(this, storedFile.getStorage(), storedFile.getGDocId());

			if (video != null) {
				if (video.getTranscode().getStatus() != TranscodeStatus.ERROR) {
					if (video.getTranscode().getStatus() == TranscodeStatus.IN_PROGRESS || !video.isPlayable()) {
						// The expiry check runs only in the still-processing branch. A status that
						// is neither in progress nor complete, on a playable video, just sleeps
						// and polls again.
						if (DateUtils.expired(start, Calendar.MINUTE, service.getService().storage.getStorageConfig().getMaxTranscodeMinutes())) {
							throw new RuntimeException("Conversão falhou");
						}
					} else if (video.getTranscode().getStatus() == TranscodeStatus.COMPLETE) {
						break;
					}

					Thread.sleep(5000);
				} else {
					throw new RuntimeException("Conversão falhou");
				}
			} else {
				throw new RuntimeException(getString(R.string.video_nao_encontrado));
			}
		}
	}

	/**
	 * The message is inserted inside single quotes in the script, so it is read as a JavaScript
	 * string literal.
	 */
	private void onUploadFileStart(String message) {
		WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileStart('" + message + "');");
	}
	
	@Override
	public void onUploadFileProgress(int progress) {
		// Progress is capped at 99. For example, a report of 100 is sent as 99, and completion is
		// signalled separately by onUploadFileFinish.
		WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileProgress(" + Math.min(99, progress) + ");");
	}
	
	private void onUploadFileFinish() {
		WebViewUtils.evaluateJavascriptOnThread(this, web, "onUploadFileFinish();");
	}

	private void doUploadFileOnThread(final Intent result) {
		new Thread(() -> doUpload(result)).start();
	}

	/**
	 * Runs on a worker thread. The wait dialog covers only the file resolution step. If at least
	 * one file was resolved, ConfirmPostActivity opens with the posting context and the current
	 * caption, and its answer returns under REQUEST_CONFIRM_POST.
	 */
	private void doUpload(Intent result) {
		try {
			ArrayList<ClipAlbum> files = new ArrayList<>();
			boolean selecionado;

			createProgressOnThread(getString(R.string.aguarde), true, false);

			try {
				// A multi-select result carries ClipData and goes to getSelectedFiles. A single
				// pick or a camera capture goes to getSelectedFile along with tmpPhotoFile. Either
				// way, a file counts as selected only when a type came back and the list is not
				// empty.
				selecionado = (result != null && result.getClipData() != null ? getSelectedFiles(files, result.getClipData(), allowPdf) : getSelectedFile(files, result, allowPdf, tmpPhotoFile)) != null && files.size() > 0;
			} finally {
				dismissProgressOnThread();
			}

			if (selecionado) {
				Intent intent = new Intent(this, ConfirmPostActivity.class);
				intent.putExtra("grupo", grupo);
				intent.putExtra("aluno", aluno);
				intent.putExtra("feedType", feedType);
				intent.putExtra("responsavel", responsavel);
				intent.putExtra("responsavel_id", responsavelId);
				intent.putExtra("turmas", turmas);
				intent.putExtra("categoria", categoria);
				intent.putExtra("agrupamento", agrupamento);
				intent.putExtra("files", files);
				intent.putExtra("allow_multiple", allowMultiple);
				intent.putExtra("legenda", edMensagem.getText().toString());
				
				startActivityForResult(intent, REQUEST_CONFIRM_POST);
			}
		} catch (Throwable t) {
			showError(t);
		} finally {
			// The camera file is deleted in every outcome, including a failure while resolving the
			// selection.
			FileUtils.delete(tmpPhotoFile);
		}
	}
	
	/**
	 * Overload taking numeric ids. Unlike the string overload, it adds no escola, periodo or
	 * notification parameters.
	 */
	private void doLoginEvento(long evento, long responsavel) {
		String location = "mobile/feed.xhtml?dest=EVENTOS&evento=" + evento + "&responsavel=" + responsavel + "&gotoresponsavel=1";
		
		doLogin(location);
	}

	/**
	 * Asks EvneDorClient to refresh the server list, then loads the login URL on the active
	 * server. When either credential is blank, nothing is loaded and no wait dialog is shown.
	 */
	private void doLogin(String location) {
		EvneDorClient.getInstance().requestWebServersUpdate(this);

		String phoneNumber = preferences.getString("phone_number", null);
		String accessToken = preferences.getString("access_token", null);
		
		if (StringUtils.isNotBlank(phoneNumber) && StringUtils.isNotBlank(accessToken)) {
			startWait();
			
			// The server is captured here, so the load callbacks report success or failure against
			// the server this URL was built from.
			lastWebServer = webServerInfo.getActiveWebServer();
			
			// "+" becomes "%2B" because a raw plus sign in a query string is read as a space. For
			// example, "+123" is sent as "%2B123". The optional redirect path is fully
			// URL-encoded.
			String url = lastWebServer.getAddress() + "login?" +
			   "os=ANDROID" +
			   "&phone=" + phoneNumber.replaceAll("\\+", "%2B") +
			   "&access_token=" + accessToken +
			   "&version=" + CompatibilityUtils.getAppVersionCode(this) +
			   "&escola=659" +
			   "&skin=" + BuildConfig.APP_SKIN.ordinal() +
			   "&timezone=" + TimeZone.getDefault().getID() +
			   "&locale=" + Locale.getDefault().toString() +
					(location != null ? "&redirect=" + StringUtils.encodeUrlParam(location) : "");
			
			web.loadUrl(url);
		}
	}
	
	/**
	 * Hides the WebView and shows either the splash or the progress dialog. The null checks keep
	 * at most one of each alive, and cancelling the progress dialog quits through sair. stopWait
	 * clears the dialog fields again.
	 */
	private void startWait() {
		runOnUiThread(() -> {
			try {
				web.setVisibility(View.INVISIBLE);
				
				synchronized (lock) {
					if (firstShow) {
						if (firstProgress == null) {
							firstProgress = new Dialog(MainActivity.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
							firstProgress.setContentView(R.layout.splash);
							firstProgress.show();
						}
					} else {
						if (progress == null) {
							progress = showDialog(MainActivity.this, getString(R.string.conectando_evnedor), getString(R.string.aguarde), dialog -> sair());
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
	}
	
	/**
	 * Failures while dismissing are only logged, and the fields are cleared anyway. Dismissing the
	 * splash ends firstShow, so later waits use the progress dialog.
	 */
	private void stopWait() {
		runOnUiThread(() -> {
			web.setVisibility(View.VISIBLE);
			
			synchronized (lock) {
				if (progress != null) {
					try {
						progress.dismiss();
					} catch (Throwable t) {
						t.printStackTrace();
					}

					progress = null;
				}
				
				if (firstProgress != null) {
					try {
						firstProgress.dismiss();
					} catch (Throwable t) {
						t.printStackTrace();
					}
					
					// firstShow only changes here, once the splash dialog has actually been
					// dismissed.
					firstProgress = null;
					firstShow = false;
				}
			}
		});
	}

	/**
	 * Shows the wait dialog at once, then logs in again after a one-second pause on a separate
	 * thread, so an error does not trigger an immediate reload.
	 */
	private void goToMainPage() {
		startWait();
		
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				doLoginOnUiThread();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}).start();
	}
	
	/**
	 * Same one-second pause, then it reloads lastUrl, or logs in from scratch when no internal
	 * page has finished yet.
	 */
	private void goToLastPage() {
		startWait();
		
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				
				if (StringUtils.isBlank(lastUrl)) {
					doLoginOnUiThread();
				} else {
					goToLastPageInUiThread();
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}).start();
	}
	
	/**
	 * Calls startWait again because this can run after stopWait has already shown the page.
	 */
	private void goToLastPageInUiThread() {
		runOnUiThread(() -> {
			startWait();
			web.loadUrl(lastUrl);
		});
	}
	
	private void doLoginOnUiThread() {
		runOnUiThread(() -> doLogin(null));
	}
	
	/**
	 * Removing both keys sends the next onCreate to number verification. apply writes the change
	 * asynchronously.
	 */
	private void resetAccessKey() {
		SharedPreferences.Editor prefs = preferences.edit();
		
		prefs.remove("access_token");
		prefs.remove("phone_number");
		
		prefs.apply();
	}
	
	/**
	 * Status reported by the page. 400 or 403 clears the stored credentials, restarts
	 * MessageService and reopens number verification. 0 retries the last page. Any other value
	 * performs a fresh login.
	 */
	@JavascriptInterface
	public void onStatusCode(int status) {
		Timber.e("onStatusCode %s", status);
		
		if (status == 403 || status == 400) {
			resetAccessKey();			
			MessageService.restartService(this);
			doVerificaNumero();
		} else if (status == 0) {
			goToLastPage();
		} else {
			goToMainPage();
		}
	}

	/**
	 * Chat context. turmas is cleared and categoria set to zero, while responsavel and
	 * responsavelId come from the page. Both enabling methods then show the posting bar.
	 */
	@JavascriptInterface
	public void doHabilitarEnviarMensagemChat(boolean responsavel, long grupo, long aluno, int tipo, long responsavelId, long agrupamento) {
		this.responsavel = responsavel;
		this.grupo = grupo;
		this.aluno = aluno;
		this.feedType = FeedType.get(tipo);
		this.turmas = null;
		this.responsavelId = responsavelId;
		this.categoria = 0;
		this.agrupamento = agrupamento;

		setEnviarMensagemVisibility(View.VISIBLE);
	}

	/**
	 * Feed context. responsavel is false and responsavelId is zero, while turmas and categoria
	 * come from the page.
	 */
	@JavascriptInterface
	public void doHabilitarEnviarMensagemFeed(long grupo, long aluno, int tipo, String turmas, long categoria, long agrupamento) {
		this.responsavel = false;
		this.grupo = grupo;
		this.aluno = aluno;
		this.feedType = FeedType.get(tipo);
		this.turmas = turmas;
		this.responsavelId = 0;
		this.categoria = categoria;
		this.agrupamento = agrupamento;

		setEnviarMensagemVisibility(View.VISIBLE);
	}

	@JavascriptInterface
	public void doDesabilitarPostagem() {
		setEnviarMensagemVisibility(View.GONE);
	}

	@JavascriptInterface
	public void doUpdateNovos(int novos) {
	}
	
	/**
	 * Opens TerceiroActivity for a new entry. Its OK result reaches onActivityResult under
	 * TERCEIRO, which refreshes the page's list.
	 */
	@JavascriptInterface
	public void doNovoTerceiro(String url, String bgColor, String fgColor) {
		try {
			Intent intent = new Intent(this, TerceiroActivity.class);
			intent.putExtra("params", url);
			intent.putExtra("bgColor", bgColor);
			intent.putExtra("fgColor", fgColor);

			startActivityForResult(intent, TERCEIRO);
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * Same as doNovoTerceiro but also passes autorizacao, and it shares the same result code and
	 * refresh.
	 */
	@JavascriptInterface
	public void doEditarTerceiro(String url, String autorizacao, String bgColor, String fgColor) {
		try {
			Intent intent = new Intent(this, TerceiroActivity.class);
			intent.putExtra("params", url);
			intent.putExtra("autorizacao", autorizacao);
			intent.putExtra("bgColor", bgColor);
			intent.putExtra("fgColor", fgColor);

			startActivityForResult(intent, TERCEIRO);
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * Opens ChegadaActivity only on devices that report the location feature, and shows a dialog
	 * otherwise. The extras are renamed on the way in: raio becomes "distancia", endereco becomes
	 * "unidade" and etaId becomes "icone".
	 */
	@JavascriptInterface
	public void doEstouChegando(long responsavel, int raio, String endereco, String bgColor, String fgColor, String etaId, boolean emergencia, boolean cancelar) {
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
				Intent intent = new Intent(this, ChegadaActivity.class);
				intent.putExtra("chegada", responsavel);
				intent.putExtra("distancia", raio);
				intent.putExtra("unidade", endereco);
				intent.putExtra("bgColor", bgColor);
				intent.putExtra("fgColor", fgColor);
				intent.putExtra("icone", etaId);
				intent.putExtra("showPanicButton", emergencia);

				startActivityForResult(intent, CHEGADA);
			} else {
				showDialog(getString(R.string.gps_requerido));
			}

			// In both branches the page steps back with doBack() on the UI thread once the call is
			// made.
			runOnUiThread(() -> WebViewUtils.evaluateJavascript(web, "doBack();"));
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * This overload passes null preferredApps; the overload below passes the page's value.
	 */
	@JavascriptInterface
	public void doViewFile(long storage, String id, String hash, int version) {
		openFile(id, hash, version, storage, null);
	}

	@JavascriptInterface
	public void doViewFile(long storage, String id, String hash, int version, String preferredApps) {
		openFile(id, hash, version, storage, preferredApps);
	}
	
	/**
	 * PERMISSION_REQUEST_STORAGE_WEBVIEW is the permission code. The chooser result returns under
	 * REQUEST_WEBVIEW_FILE_CHOOSER and is uploaded with doWebViewUploadFile.
	 */
	@JavascriptInterface
	public void doSelecionarArquivo() {
		try {
			showSelectImageVideoPdf(PERMISSION_REQUEST_STORAGE_WEBVIEW);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Both overloads parse the URL and hand it to openLink; this one passes no header. Failures
	 * are only logged.
	 */
	@JavascriptInterface
	public void doOpenExternalLink(String url) {
		try {
			openLink(Uri.parse(url), null, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@JavascriptInterface
	public void doOpenExternalLink(String url, String headerName, String headerValue) {
		try {
			openLink(Uri.parse(url), headerName, headerValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Copies the text under the given label. Errors are printed, not shown to the user.
	 */
	@JavascriptInterface
	public void doCopyText(String label, String text) {
		try {
			CompatibilityUtils.setClipboardText(this, label, text);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Sends the text through the system share chooser with a localized title.
	 */
	@JavascriptInterface
	public void doShareText(String text) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Builds the conference options with camera and microphone muted at the start. The avatar is
	 * set only when it is not blank, and a malformed avatar URL throws and is shown through
	 * showError. The token is also optional. roomName carries the last path segment of the room.
	 */
	@JavascriptInterface
	public void doEnterJitsiMeet(String room, String subject, String displayName, String email, String avatar, String features, String responsavel, String token, String clipId) {
		try {
			JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
			
			userInfo.setDisplayName(displayName);
			userInfo.setEmail(email);
			
			if (StringUtils.isNotBlank(avatar)) {
				userInfo.setAvatar(new URL(avatar));
			}

			JitsiMeetConferenceOptions.Builder builder = new JitsiMeetConferenceOptions.Builder()
							.setRoom(room)
							.setSubject(subject)
							.setUserInfo(userInfo)
							.setVideoMuted(true)
							.setAudioMuted(true);
			
			// features is a comma-separated list. For example, "chat.enabled,pip.enabled" turns
			// those two flags on.
			List<String> featureList = Arrays.asList(StringUtils.split(features, ','));
			
			// Every flag in FEATURES is set explicitly, so in the "chat.enabled,pip.enabled"
			// example the other 35 known flags are set to false rather than left at their
			// defaults.
			for (String feature : FEATURES) {
				builder.setFeatureFlag(feature, featureList.contains(feature));
			}
			
			if (StringUtils.isNotBlank(token)) {
				builder.setToken(token);
			}
			
			Intent intent = new Intent(this, JitsiMeetActivity.class);
			intent.setAction("org.jitsi.meet.CONFERENCE");
			intent.putExtra("JitsiMeetConferenceOptions", builder.build());
			intent.putExtra("roomName", extraiRoomName(room));
			intent.putExtra("responsavel", responsavel);
			intent.putExtra("clipId", clipId);

			startActivityForResult(intent, JITSI_MEET);
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * Feature flag names passed to the conference options builder. A name in the page's features
	 * list that is not in this array is ignored.
	 */
	private static final String[] FEATURES = {
			"add-people.enabled",
			"audio-focus.disabled",
			"audio-mute.enabled",
			"audio-only.enabled",
			"calendar.enabled",
			"call-integration.enabled",
			"close-captions.enabled",
			"conference-timer.enabled",
			"chat.enabled",
			"filmstrip.enabled",
			"fullscreen.enabled",
			"help.enabled",
			"invite.enabled",
			"ios.recording.enabled",
			"ios.screensharing.enabled",
			"android.screensharing.enabled",
			"speakerstats.enabled",
			"kick-out.enabled",
			"live-streaming.enabled",
			"lobby-mode.enabled",
			"meeting-name.enabled",
			"meeting-password.enabled",
			"notifications.enabled",
			"overflow-menu.enabled",
			"pip.enabled",
			"raise-hand.enabled",
			"reactions.enabled",
			"recording.enabled",
			"replace.participant",
			"security-options.enabled",
			"server-url-change.enabled",
			"tile-view.enabled",
			"toolbox.alwaysVisible",
			"toolbox.enabled",
			"video-mute.enabled",
			"video-share.enabled",
			"welcomepage.enabled"
	};

	/**
	 * The bridge runs on a background thread, so the join and start calls on zoomManager are
	 * posted to the UI thread.
	 */
	@JavascriptInterface
	public void doEnterZoomMeeting(String serverUrl, String room, String avatar, String email, String displayName) {
		runOnUiThread(() -> {
			zoomManager.joinMeeting(serverUrl, room, avatar, email, displayName);
		});
	}

	@JavascriptInterface
	public void doStartZoomMeeting(String accessToken, String refreshToken, String tokenId, String memberId, String agendaId, String userId) {
		runOnUiThread(() -> {
			zoomManager.startMeeting(accessToken, refreshToken, tokenId, memberId, agendaId, userId);
		});
	}

	/**
	 * Proposes switching the launcher alias. The prompt appears only when the alias differs from
	 * the stored current alias and is declared in the package. Any failure is only logged.
	 */
	@JavascriptInterface
	public void setAlternativeIcon(long escola, int skin) {
		try {
			String currentAlias = getCurrentAlternativeIcon();
			String newAlias = getNewAlias(escola, skin);

			// The prompt shows only when the new alias differs from the stored one and the package
			// declares an activity of that name.
			if (!currentAlias.equals(newAlias) && aliasExists(newAlias)) {
				showAlert(escola, skin, currentAlias, newAlias);
			}
		} catch (Throwable t) {
			Timber.tag(TAG).e(t);
		}
	}

	/**
	 * escola takes precedence over skin. For example, escola 42 gives
	 * "evnedor.android.activities.MainActivity_escola_42". escola 0 with skin 3 gives
	 * "evnedor.android.activities.MainActivity_skin_3". Both zero give the base activity name.
	 */
	private String getNewAlias(long escola, int skin) {
		if (escola > 0 || skin > 0) {
			return "evnedor.android.activities.MainActivity_" + (escola > 0 ? "escola_" + escola : "skin_" + skin);
		} else {
			return "evnedor.android.activities.MainActivity";
		}
	}

	/**
	 * Asks for confirmation with a preview of the new icon. The dialog cannot be cancelled, so it
	 * closes only through OK.
	 */
	private void showAlert(long escola, int skin, String currentAlias, String newAlias) {
		int icone = getImageResource(escola, skin);

		// Zero means no mipmap resource was found under the matching name, so no prompt is shown.
		if (icone == 0) {
			return;
		}

		View view = LayoutInflater.from(this).inflate(R.layout.alerta_alteracao_icone, null);
		((ImageView) view.findViewById(R.id.ivIcone)).setImageResource(icone);
		((TextView) view.findViewById(R.id.tvMensagem)).setText(getString(R.string.alerta_alteracao_icone, getString(R.string.app_name)));

		String packageName = getPackageName();

		new AlertDialog.Builder(this)
		  .setView(view)
		  .setCancelable(false)
		  .setPositiveButton(R.string.ok, (dialog, which) -> {
			  // The new alias is enabled before the current one is disabled, so at no moment are
			  // both off. DONT_KILL_APP keeps the running process alive through the change.
			  getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, newAlias), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			  getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, currentAlias), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			  setCurrentAlternativeIcon(newAlias);
		  })
		  .create()
		  .show();
	}

	/**
	 * Looks up the mipmap name that matches the alias rule, or "ic_launcher" when both arguments
	 * are zero. getIdentifier returns 0 when no resource has that name, and a failure also gives
	 * 0.
	 */
	private int getImageResource(long escola, int skin) {
		String path;
		int resource;

		try {
			if (escola > 0 || skin > 0) {
				path = escola > 0 ? "escola_" + escola : "skin_" + skin;
			} else {
				path = "ic_launcher";
			}

			// Resolved by name at runtime, so the resource names must follow the same
			// escola_/skin_ pattern as the aliases.
			resource = getResources().getIdentifier(path, "mipmap", getPackageName());
		} catch (Throwable t) {
			Timber.tag(TAG).e(t);

			resource = 0;
		}

		return resource;
	}

	/**
	 * Returns true only when the package declares an activity with this exact name. Any lookup
	 * failure counts as absent.
	 */
	private boolean aliasExists(String newAlias) {
		try {
			// MATCH_DISABLED_COMPONENTS is needed because the aliases not in use are disabled and
			// would otherwise be left out of the list.
			for (ActivityInfo activity : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
				if (activity.name.equals(newAlias)) {
					return true;
				}
			}

			return false;
		} catch (Throwable t) {
			Timber.tag(TAG).e(t);
			return false;
		}
	}

	private void setCurrentAlternativeIcon(String currentAlias) {
		preferences.edit()
		  .putString("current_alias", currentAlias)
		  .apply();
	}

	/**
	 * With nothing stored yet, the base activity name counts as the current alias.
	 */
	private String getCurrentAlternativeIcon() {
		return preferences.getString("current_alias", "evnedor.android.activities.MainActivity");
	}

	/**
	 * "DEFAULT" lets the user's rotation setting decide. Any string not listed leaves the
	 * orientation unchanged.
	 */
	@JavascriptInterface
	public void setOrientation(String orientation) {
		switch (orientation) {
			case "DEFAULT":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
				break;
			case "LANDSCAPE":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case "PORTRAIT":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
	}

	/**
	 * Returns the text after the last "/". For example, "x/y/sala1" gives "sala1". A room with no
	 * slash has index -1, so the substring starts at 0 and the whole string is returned.
	 */
	private String extraiRoomName(String room) {
		return StringUtils.substring(room, StringUtils.lastIndexOf(room, "/") + 1);
	}

	/**
	 * Stores the arguments, then checks the storage and camera permissions. If they still have to
	 * be granted, onRequestPermissionsResult later calls openFile() using these stored fields.
	 */
	private void openFile(final String id, final String hash, final int version, final long storage, final String preferredApps) {
		this.id = id;
		this.hash = hash;
		this.version = version;
		this.storage = storage;
		this.preferredApps = preferredApps;

		if (CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), PERMISSION_REQUEST_STORAGE_VIEW_FILE)) {
			openFile();
		}
	}

	/**
	 * Downloads and opens the file on a worker thread. Each expected failure is mapped to its own
	 * user message. Anything else is recorded in Crashlytics and shown as a download failure. The
	 * page always receives onDownloadFinish.
	 */
	private void openFile() {
		new Thread(() -> {
			// The fields are copied at the start of the worker, so a later doViewFile call changes
			// the fields but not the arguments of this running download.
			final String mId = id;
			final String mHash = hash;
			final int mVersion = version;
			final String mPreferredApps = preferredApps;
			final long mStorage = storage;

			try {
				if (StringUtils.isNotBlank(mId)) {
					service.getService().storage.viewFile(this, mStorage, mId, mHash, mVersion, mPreferredApps, new OpenFileProgressListener(mId));
				}
			} catch (ViewFileException vfe) {
				vfe.printStackTrace();
				
				showDialog(vfe.getMessage());
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				
				showDialog(getString(R.string.falha_conexao_tente_novamente));
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				
				showDialog(getString(R.string.falha_conexao_tente_novamente));
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				
				showDialog(getString(R.string.falha_gravando_arquivo));
			} catch (RuntimeException rte) {
				rte.printStackTrace();

				showDialog(getString(R.string.falha_baixando_arquivo));
			} catch (Throwable t) {
				FirebaseCrashlytics.getInstance().recordException(t);
				showDialog(getString(R.string.falha_baixando_arquivo));
			} finally {
				// Runs after success and after every failure, so the page can always leave its
				// downloading state.
				runOnUiThread(() -> {
					try {
						WebViewUtils.evaluateJavascript(web, "onDownloadFinish('" + id + "');");
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}
		}).start();
	}

	/**
	 * One listener per download. It converts byte counts into a percentage and forwards a value to
	 * the page only when it changes, tagged with the file id.
	 */
	private final class OpenFileProgressListener implements ViewFileProgressListener {
		private final String mId;
		private long total;
		private int last;

		OpenFileProgressListener(String id) {
			this.mId = id;
			this.total = 0;
			this.last = 0;
		}

		@Override
		public void onDownloadConnecting() {
			total = 0;
			last = 0;

			Runnable runnable = () -> WebViewUtils.evaluateJavascript(web, "onDownloadConnecting('" + mId + "');");

			runOnUiThread(runnable);
		}

		/**
		 * The second argument tells the page whether the size is unknown: it is true when the
		 * total is zero or negative.
		 */
		@Override
		public void onDownloadStart(long total) {
			this.total = total;

			runOnUiThread(() -> {
				try {
					WebViewUtils.evaluateJavascript(web, "onDownloadStart('" + mId + "', " + (this.total <= 0) + ");");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			});
		}

		/**
		 * For example, a total of 2000 and current 500 gives 25. A later 25 is not sent again.
		 * With a total of 0, every call is sent with progress 0 and the unknown-size flag set.
		 */
		@Override
		public void onDownloadProgress(long current) {
			int progress;

			if (total > 0) {
				// The multiplication runs in long before the division, so large files do not
				// overflow. For example, 3000000000 × 100 fits easily in a long.
				progress = (int) (current * 100 / total);
			} else {
				progress = 0;
			}

			// A total of 0 bypasses the change check. A negative total leaves the percentage at 0,
			// so after the first call nothing more is sent.
			if (progress != last || total == 0) {
				last = progress;

				runOnUiThread(() -> {
					try {
						WebViewUtils.evaluateJavascript(web, "onDownloadProgress('" + mId + "', " + (total <= 0) + ", " + last + ");");
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}
		}
	}

	/**
	 * Camera button path: photos and videos, with several files allowed. The result goes to
	 * REQUEST_FILE_SELECTION.
	 */
	private void showSelectImageVideo(int requestCode) throws IOException {
		allowPdf = false;
		allowMultiple = true;
		showSelectFile(requestCode, REQUEST_FILE_SELECTION);
	}
	
	/**
	 * WebView path: photos, videos and PDFs, one file only. The result goes to
	 * REQUEST_WEBVIEW_FILE_CHOOSER.
	 */
	private void showSelectImageVideoPdf(int requestCode) throws IOException {
		allowPdf = true;
		allowMultiple = false;
		showSelectFile(requestCode, REQUEST_WEBVIEW_FILE_CHOOSER);
	}
	
	/**
	 * requestId is the permission request code and requestCode is the activity result code. When
	 * permissions are still missing, the method returns, and the grant arrives in
	 * onRequestPermissionsResult, which calls the matching show* method again.
	 */
	private void showSelectFile(int requestId, int requestCode) throws IOException {
		// A permission dialog may be open, so nothing else starts until its answer arrives.
		if (!CompatibilityUtils.checkPermissions(this, CompatibilityUtils.getStorageAndCameraPermission(this), requestId)) {
			return;
		}
		
		String menu = getString(allowPdf ? R.string.selecione_foto_video_pdf : R.string.selecione_foto_video);
		
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		
		if (allowMultiple) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		
		AndroidUtils.addExtraMimeTypes(intent, allowPdf);
		
		// Without a camera, the document picker opens alone. Otherwise a chooser adds photo and
		// video capture as extra options.
		if (!CompatibilityUtils.supportCamera(this)) {
			startActivityForResult(intent, requestCode);
		} else {
			Intent chooserIntent = Intent.createChooser(intent, menu);
			// A new temporary file is created for each chooser, so the field always points at the
			// file this capture will use.
			tmpPhotoFile = File.createTempFile("camera", ".tmp", EvneDorUtils.getEvneDorDir(this));
			
			List<Intent> cameraIntents = new ArrayList<>();
			
			Intent cameraPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			cameraPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
			cameraIntents.add(cameraPhotoIntent);
			
			// The video intent has no EXTRA_OUTPUT, so a recorded video comes back as the result's
			// data rather than in tmpPhotoFile.
			Intent cameraVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			
			cameraIntents.add(cameraVideoIntent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[0]));

			startActivityForResult(chooserIntent, requestCode);
		}
	}

	/**
	 * Routes the grant result back to the action that asked for it. allGranted is true only when
	 * every requested permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			// An interrupted request gives no results, and grants nothing.
			boolean allGranted = grantResults.length > 0;
			
			for (int grantResult : grantResults) {
				allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
			}
			
			// On a grant, each branch calls the same show method again with the same code, so the
			// permission check inside it now passes.
			if (requestCode == PERMISSION_REQUEST_STORAGE) {
				if (allGranted) {
					showSelectImageVideo(requestCode);
				} else {
					dismissProgressOnThread();
					showDialog(getString(R.string.acesso_armazenamento_camera, AndroidUtils.getApplicationName(this)));
				}
			} else if (requestCode == PERMISSION_REQUEST_STORAGE_WEBVIEW) {
				if (allGranted) {
					showSelectImageVideoPdf(requestCode);
				} else {
					showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
				}
			} else if (requestCode == PERMISSION_REQUEST_STORAGE_VIEW_FILE) {
				if (allGranted) {
					openFile();
				} else {
					showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
				}
			} else if (requestCode == PERMISSION_REQUEST_CALENDAR) {
				// The calendar follow-up runs whatever the user chose.
				doStartAfterPermissionResult();
			} else if (requestCode == REQUEST_FILECHOOSER_UPLOAD) {
				if (allGranted) {
					showSelectImageFileUpload();
				} else {
					// A denial still answers the pending WebView callback with null before
					// clearing it, then explains why.
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
					showDialog(getString(R.string.acesso_armazenamento, AndroidUtils.getApplicationName(this)));
				}
			}
		} catch (Throwable t) {
			showError(t);
		}
	}

	/**
	 * Image-only picker for the WebView file input. With a camera, capture writes a PNG temporary
	 * file. The result arrives under REQUEST_FILECHOOSER_UPLOAD.
	 */
	public void showSelectImageFileUpload() throws IOException {
		String menu = getString(R.string.selecione_foto);

		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");

		if (!CompatibilityUtils.supportCamera(this)) {
			startActivityForResult(intent, REQUEST_FILECHOOSER_UPLOAD);
		} else {
			Intent chooserIntent = Intent.createChooser(intent, menu);

			// Replaces any earlier temporary file reference, so the result handler reads this
			// file.
			tmpPhotoFile = File.createTempFile("camera", ".png", EvneDorUtils.getEvneDorDir(this));

			List<Intent> cameraIntents = new ArrayList<>();

			Intent cameraPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			cameraPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, CompatibilityUtils.getUriFromFile(this, tmpPhotoFile));
			cameraIntents.add(cameraPhotoIntent);

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[0]));

			startActivityForResult(chooserIntent, REQUEST_FILECHOOSER_UPLOAD);
		}
	}

	/**
	 * Debounces page refreshes for received clips. It cancels the pending flush, queues the
	 * refresh that matches the current page plus updateCount(), and schedules a flush one second
	 * later. For example, three clips within a second on feed.xhtml queue updateFeed() and
	 * updateCount() three times each, but one flush evaluates each of them once.
	 */
	private void onClipRecebido(long id) {
		try {
			// cancel(false) stops a flush that has not started yet and does not interrupt one
			// already running.
			if (lastClipRecebido != null && !lastClipRecebido.isDone()) {
				lastClipRecebido.cancel(false);
			}
		} catch (Throwable t) {
			Timber.e(t, "Falha em %s.onClipRecebido", TAG);
		}
		
		lastClipRecebido = null;
		
		String url = web.getUrl();
		
		// On the index, autorizacao, confirmacao, novoClip and novoTerceiro pages only
		// updateCount() is queued. For a clip in a messages group, only the groups list or that
		// group's chat is refreshed.
		if (url != null && !url.endsWith("index.xhtml") && !url.contains("autorizacao.xhtml") && !url.endsWith("confirmacao.xhtml") && !url.contains("novoClip.xhtml") && !url.contains("novoTerceiro.xhtml")) {
			ClipRecebido clip = DatabaseHandler.getInstance(this).getClipRecebido(id);
			
			if (clip != null && clip.getGrupoTipo() == GrupoTipo.MENSAGENS) {
				if (url.contains("grupos.xhtml")) {
					updateQueue.add("updateGrupos();");
				} else if (url.contains("chat.xhtml?grupo=" + clip.getGrupo())) {
					updateQueue.add("updateChat();");
				}
			} else {
				if (url.contains("alunos.xhtml")) {
					updateQueue.add("updateAlunos();");
				} else if (url.contains("turmas.xhtml")) {
					updateQueue.add("updateTurmas();");
				} else if (url.endsWith("diario.xhtml")) {
					updateQueue.add("updateCountDiario();");
				} else if (url.endsWith("calendario.xhtml")) {
					updateQueue.add("updateEventos();");
				} else if (url.contains("feed.xhtml")) {
					updateQueue.add("updateFeed();");
				} else if (url.contains("entradaSaida.xhtml")) {
					updateQueue.add("updateCountEntradaSaida();");
				} else if (url.contains("catraca.xhtml")) {
					updateQueue.add("updateCatraca();");
				} else if (url.contains("categorias.xhtml")) {
					updateQueue.add("updateCategorias();");
				}
			}
		}

		// Queued on every call, even when there is no URL or the clip is not found.
		updateQueue.add("updateCount();");

		// A one-second delay on the single scheduler thread gathers the updates of a burst into
		// one flush.
		lastClipRecebido = clipRecebidoExecutor.schedule(new EvaluateJavascriptQueueRunnable(), 1, TimeUnit.SECONDS);
	}

	/**
	 * A concurrent queue, because onClipRecebido adds on the main thread while the scheduler
	 * thread drains it.
	 */
	private final Queue<String> updateQueue = new ConcurrentLinkedQueue<>();

	/**
	 * A single thread, so flushes never overlap. onDestroy shuts it down.
	 */
	private final ScheduledExecutorService clipRecebidoExecutor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Drains the queue until it is empty and skips scripts already run in this pass, so each
	 * distinct call runs once, in the order first seen. Scripts added during the drain are picked
	 * up by the same loop.
	 */
	class EvaluateJavascriptQueueRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// Local to one run, so the same script can run again in the next flush.
				Set<String> updateList = new HashSet<>();

				while (true) {
					String update = updateQueue.poll();

					if (update == null) {
						break;
					} else if (!updateList.contains(update)) {
						evaluateJavascriptOnThread(update);

						updateList.add(update);
					}
				}
			} catch (Throwable t) {
				Timber.e(t, "Falha em EvaluateJavascriptQueueRunnable");
			}
		}
	}

	private void evaluateJavascriptOnThread(final String update) {
		runOnUiThread(() -> WebViewUtils.evaluateJavascript(web, update));
	}

	/**
	 * Sent clips refresh right away, with no debounce queue.
	 */
	private void onClipEnviado(long id) {
		updateClipEnviado(id);
	}
	
	/**
	 * Refreshes the groups list, the chat of the clip's group, or the colabClips and colabDiario
	 * feeds. Other pages, or a clip not in the database, cause nothing.
	 */
	private void updateClipEnviado(final long id) {
		if (web.getUrl() != null) {
			ClipEnviado clip = DatabaseHandler.getInstance(this).getClipEnviado(id);
			
			if (clip != null) {
				if (web.getUrl().contains("grupos.xhtml")) {
					WebViewUtils.evaluateJavascript(web, "updateGrupos();");
				} else if (web.getUrl().contains("chat.xhtml?grupo=" + clip.getGrupo())) {
					WebViewUtils.evaluateJavascript(web, "updateChat();");
				} else if (web.getUrl().contains("colabClips.xhtml") || web.getUrl().contains("colabDiario.xhtml")) {
					WebViewUtils.evaluateJavascript(web, "updateFeed();");
				}
			}
		}
	}

	/**
	 * Refreshes only when the URL contains the lowercase text "feed.xhtml?dest=agenda".
	 */
	private void onVistoChange() {
		String url = web.getUrl();

		if (url != null && url.contains("feed.xhtml?dest=agenda")) {
			WebViewUtils.evaluateJavascript(web, "updateFeed();");
		}
	}

	/**
	 * The "id" extra of the broadcast is passed here as the group number to match against the chat
	 * URL.
	 */
	private void onAnswerChange(long grupo) {
		String url = web.getUrl();

		if (url != null && url.contains("chat.xhtml?grupo=" + grupo)) {
			WebViewUtils.evaluateJavascript(web, "updateChat();");
		}
	}
	
	/**
	 * Each call returns the current value and then adds one. For example, the first call returns 1
	 * and the second returns 2.
	 */
	public static int generateRequestCode() {
		return nextRequestCode++;
	}

	/**
	 * Each receiver supplies its own filter, so onCreate can register them all in one loop.
	 */
	abstract static class EvneDorBroadcastReceiver extends BroadcastReceiver {
		abstract IntentFilter getIntentFilter();
	}

	/**
	 * cmd 1 restarts MessageService and reopens number verification. cmd 2 logs in again on the UI
	 * thread. Any other value, including a missing extra read as 0, is ignored.
	 */
	class LoginBroadcast extends EvneDorBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", 0);

			if (cmd == 1) {
				MessageService.restartService(context);
				doVerificaNumero();
			} else if (cmd == 2) {
				doLoginOnUiThread();
			}
		}
		
		@Override
		IntentFilter getIntentFilter() {
			return new IntentFilter(EvneDorUtils.getBroadcastLogin(MainActivity.this));
		}
	}

	/**
	 * change 1 goes to the sent-clip refresh, 2 to the debounced received-clip refresh, 11 to
	 * onVistoChange and 12 to onAnswerChange. Other values do nothing.
	 */
	class ClipStateChangeBroadCast extends EvneDorBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra("id", 0);
			int change = intent.getIntExtra("change", 0);
			
			if (change == 1) {
				onClipEnviado(id);
			} else if (change == 2) {
				onClipRecebido(id);
			} else if (change == 11) {
				onVistoChange();
			} else if (change == 12) {
				onAnswerChange(id);
			}
		}

		@Override
		IntentFilter getIntentFilter() {
			return new IntentFilter(EvneDorUtils.getBroadcastClipStateChange(MainActivity.this));
		}
	}

	/**
	 * Forwards upload progress to the page, skipping repeats. lasts keeps the last percentage sent
	 * for each clip id and is emptied on every onPageFinished, so a newly loaded page receives the
	 * current value again.
	 */
	class UploadProgressBroadcast extends EvneDorBroadcastReceiver {
		/**
		 * Read and written only under lock; clearCache empties it under the same lock.
		 */
		final LongSparseArray<Integer> lasts = new LongSparseArray<>();
		private final Object lock = new Object();

		@Override
		public void onReceive(Context context, Intent intent) {
			long clipId = intent.getLongExtra("clipid", 0);
			boolean changed = false;

			final int progress = intent.getIntExtra("progress", 0);

			synchronized (lock) {
				Integer last = lasts.get(clipId);
				changed = last == null || last != progress;

				if (changed) {
					lasts.put(clipId, progress);
				}
			}

			if (changed) {
				runOnUiThread(() -> {
					try {
						// The page identifies an upload as install id + "_" + clip id. For
						// example, install id "abc" and clip 17 give 'abc_17'.
						WebViewUtils.evaluateJavascript(web, "onUploadProgress('"+EvneDorUtils.getInstallId(preferences)+"_" + clipId + "', " + progress + ");");
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}
		}

		/**
		 * Called from onPageFinished, so the first report after a page load is always forwarded.
		 */
		void clearCache() {
			synchronized (lock) {
				lasts.clear();
			}
		}

		@Override
		IntentFilter getIntentFilter() {
			return new IntentFilter(EvneDorUtils.getBroadcastUploadProgress(MainActivity.this));
		}
	}

	/**
	 * Returning true from onConsoleMessage marks the page's console output as handled after
	 * writing it to the log with its source position.
	 */
	class EvneDorWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage message) {
			Timber.tag(TAG).w(message.messageLevel() + " " + message.message() + " -- from line " + message.lineNumber() + " of " + message.sourceId());
			return true;
		}
		
		/**
		 * A page title equal to the error-page text, compared ignoring case, counts as a load
		 * error, so onPageFinished does not run stopWait.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (title != null && title.equalsIgnoreCase("página da web não disponível")) {
				inError = true;
			}
		}

		/**
		 * Returning true promises that filePathCallback will be answered later, from
		 * onActivityResult or a denied permission. Returning false after an exception leaves the
		 * input to the WebView's default handling.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			try {
				mFilePathCallback = filePathCallback;

				// When permissions must be requested, the chooser opens later from
				// onRequestPermissionsResult under REQUEST_FILECHOOSER_UPLOAD.
				if (!CompatibilityUtils.checkPermissions(MainActivity.this, CompatibilityUtils.getStorageAndCameraPermission(MainActivity.this), REQUEST_FILECHOOSER_UPLOAD)) {
					return true;
				}

				showSelectImageFileUpload();
			} catch (Exception e) {
				Timber.e(e, "Falha ao abrir fileuplaod");
				return false;
			}
			return true;
		}
	}

	/**
	 * Tracks page loads for the wait dialogs, lastUrl, the keep-screen-on flag and server health
	 * reporting.
	 */
	class EvneDorWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Timber.tag(TAG).w("shouldOverrideUrlLoading %s", url);

			if (url.startsWith("https://play.google.com/store/apps/details?id")) {
				openPlayStore(Uri.parse(url));
			} else if (isExternalPage(url)) {
				openLink(Uri.parse(url), null, null);
			} else {
				view.loadUrl(url);
			}

			return true;
		}

		/**
		 * Marks the active server as failing and sets inError. A host lookup failure retries the
		 * last page, and any other error logs in again.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Timber.tag(TAG).e("onReceivedError %d %s %s", errorCode, description, failingUrl);

			if (lastWebServer != null) {
				lastWebServer.fireConnectionError();
			}

			inError = true;

			// ERROR_HOST_LOOKUP is the WebViewClient constant for a failed name lookup.
			if (errorCode == ERROR_HOST_LOOKUP) {
				goToLastPage();
			} else {
				goToMainPage();
			}
		}
		
		/**
		 * Reports success to the server and starts MessageService where allowed. It closes the
		 * wait dialog unless a redirect or error is pending, remembers internal URLs, then resets
		 * the load flags and the upload progress cache.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Timber.tag(TAG).w("onPageFinished %s", url);
			
			if (lastWebServer != null) {
				lastWebServer.fireConnectionSuccessful();
			}

			try {
				// Before Android O the service starts even in the background. From O on it starts
				// only while the activity is in the foreground.
				if (isInForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					MessageService.startService(MainActivity.this);
				} else {
					Timber.tag(TAG).w("onPageFinished chamado em background");
				}
			} catch (Throwable t) {
				Timber.e(t, "Falha ao iniciar serviço");
			}

			// A finish on /login.xhtml means the login URL did not lead on to an app page, so
			// doLogin runs again.
			if (url.endsWith("/login.xhtml")) {
				doLoginOnUiThread();
			} else {
				// The wait dialog stays up through a redirect or an error. Only a clean finish
				// closes it and asks for pending clips to be sent.
				if (redirecting || inError) {
					// não fazer nada
				} else {
					stopWait();
					broadcastEnviaClipsPendentes();
				}
			}
			
			// External pages never become lastUrl, so back from them and goToLastPage return to an
			// app page.
			if (!isExternalPage(url)) {
				lastUrl = url;
			}
			
			loading = false;
			redirecting = false;
			inError = false;
			
			// Resets the per-clip progress memory so the new page receives fresh values.
			if (uploadProgressReceiver != null) {
				uploadProgressReceiver.clearCache();
			}
		}

		/**
		 * True when the URL starts with any server's address followed by
		 * "mobile/colabChegadas.xhtml".
		 */
		private boolean isAlwaysOnPage(String url) {
			for (WebServer server : webServerInfo.getServers()) {
				String address = server.getAddress();

				if (url.startsWith(address + "mobile/colabChegadas.xhtml")) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Toggles FLAG_KEEP_SCREEN_ON only when the page kind changes, and hides the posting bar
		 * until the new page enables it again. A start that arrives while loading is still true
		 * marks a redirect.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Timber.tag(TAG).w("onPageStarted %s", url);

			// keepScreenOn mirrors the window flag, so addFlags and clearFlags run once per
			// transition rather than on every page.
			if (isAlwaysOnPage(url)) {
				if (!keepScreenOn) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					keepScreenOn = true;
				}
			} else {
				if (keepScreenOn) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					keepScreenOn = false;
				}
			}

			setEnviarMensagemVisibility(View.GONE);
			
			// The flags change in this order: redirecting is set only when an earlier load has not
			// finished, and then loading becomes true.
			if (loading) {
				redirecting = true;
			}
			
			loading = true;
		}

		/**
		 * Debug builds proceed past certificate errors. Every other build cancels the load and
		 * reports a connection error against the current server.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Timber.tag(TAG).e("SSL Error: %s", error);

			if (Constants.APP_VERSION == AppVersion.DEBUG) {
				handler.proceed();
			} else {
				handler.cancel();
				if (lastWebServer != null) {
					lastWebServer.fireConnectionError();
				}
			}
		}

		/**
		 * Logs the renderer exit details where the API provides them (O and later), records an
		 * exception in Crashlytics, and returns the base class's answer.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				FirebaseCrashlytics.getInstance().log("onRenderProcessGone, didCrash=" + detail.didCrash() + " rendererPriorityAtExit=" + detail.rendererPriorityAtExit());
			}

			FirebaseCrashlytics.getInstance().recordException(new RuntimeException("RenderProcessGone"));
			return super.onRenderProcessGone(view, detail);
		}
	}
	
	/**
	 * Posted to the UI thread because the JavaScript bridge methods call it from a background
	 * thread. All three posting controls change together.
	 */
	private void setEnviarMensagemVisibility(final int visible) {
		runOnUiThread(() -> {
			btCamera.setVisibility(visible);
			btEnviar.setVisibility(visible);
			edMensagem.setVisibility(visible);
		});
	}

	/**
	 * The camera button opens the multi-select picker and the send button posts the text. Errors
	 * are shown to the user, and the busy flag is cleared in the finally block.
	 */
	@Override
	public void onClick(View v) {
		// A second click while processingClick is set returns at once.
		synchronized (processingClickLock) {
			if (processingClick) {
				return;
			}
			
			processingClick = true;
		}
		
		try {
			if (v == btCamera) {
				showSelectImageVideo(PERMISSION_REQUEST_STORAGE);
			} else if (v == btEnviar) {
				doEnviarMensagem();
			}
		} catch (Throwable t) {
			showError(t);
		} finally {
			synchronized (processingClickLock) {
				processingClick = false;
			}
		}
	}
	
	/**
	 * Ignores blank text. Otherwise it stores a POSTADO text clip with the current posting
	 * context, broadcasts its id for sending and clears the box. On failure the text stays in the
	 * box and the error is shown.
	 */
	private void doEnviarMensagem() {
		String s = edMensagem.getText().toString();
		
		if (StringUtils.isNotBlank(s)) {
			try {
				// The clip takes the current time and the posting context last set by the page.
				ClipEnviado clip = new ClipEnviado(ClipType.TEXTO, s, new Date(), responsavel, grupo, aluno, feedType, null, null, ClipStatus.POSTADO, turmas, 0, responsavelId, categoria, agrupamento, null, null, 0);

				DatabaseHandler.getInstance(this).insertClipEnviado(clip, null);

				broadcastPostClip(clip.getId());

				edMensagem.setText("");
			} catch (Throwable t) {
				showError(t);
			}
		}
	}
	
	/**
	 * Opens the store link through ACTION_VIEW. Without an app that can handle it, a dialog
	 * explains instead.
	 */
	private void openPlayStore(Uri uri) {
		try {
			Intent action = new Intent(Intent.ACTION_VIEW);
			
			action.setData(uri);
			startActivity(action);
		}  catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			showDialog(getString(R.string.play_store_nao_encontrado));
		}
	}

	/**
	 * Saves the temporary camera path, the posting context and the pending file-view arguments, so
	 * picker and permission results can be handled after recreation.
	 */
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (tmpPhotoFile != null) {
			state.putString("tmpPhotoFile", tmpPhotoFile.getAbsolutePath());
		}

		state.putLong("grupo", grupo);
		state.putLong("aluno", aluno);

		// feedType is saved as its ordinal and only when set. On restore, a missing key leaves the
		// field null.
		if (feedType != null) {
			state.putInt("feedType", feedType.ordinal());
		}

		state.putBoolean("responsavel", responsavel);
		state.putLong("responsavelId", responsavelId);
		state.putString("turmas", turmas);

		state.putString("id", id);
		state.putString("hash", hash);
		state.putInt("version", version);
		state.putLong("storage", storage);
		state.putBoolean("allowPdf", allowPdf);
		state.putBoolean("allowMultiple", allowMultiple);

		state.putLong("categoria", categoria);
		state.putLong("agrupamento", agrupamento);
	}

	/**
	 * Restores the fields saved above. Numeric values missing from the bundle read as 0 and flags
	 * as false.
	 */
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		String tmp = state.getString("tmpPhotoFile");

		if (tmp != null) {
			tmpPhotoFile = new File(tmp);
		}

		grupo = state.getLong("grupo");
		aluno = state.getLong("aluno");

		// Only a saved feedType is restored; otherwise the field keeps its current value.
		if (state.containsKey("feedType")) {
			feedType = FeedType.get(state.getInt("feedType"));
		}

		responsavel = state.getBoolean("responsavel");
		responsavelId = state.getLong("responsavelId");
		turmas = state.getString("turmas");

		id = state.getString("id");
		hash = state.getString("hash");
		version = state.getInt("version");
		storage = state.getLong("storage");
		allowPdf = state.getBoolean("allowPdf");
		allowMultiple = state.getBoolean("allowMultiple");

		categoria = state.getLong("categoria");
		agrupamento = state.getLong("agrupamento");
	}
}
