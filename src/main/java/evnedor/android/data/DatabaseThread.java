/*
 * Runs one loop per server connection. Each pass first sends pending phone confirmations, when the
 * user is an SMS server and the connection is logged in. Only the thread whose appVersion is the
 * build's own Constants.APP_VERSION then sends turnstile registros (for APP_CATRACA users) and
 * pending video ids. Each item leaves its table only after the server accepts it, so failures are
 * retried on the next pass.
 */
package evnedor.android.data;

import android.telephony.SmsManager;

import evnedor.android.core.AppVersion;
import evnedor.android.core.Constants;
import evnedor.android.core.StoredFile;
import evnedor.android.service.ConnectionThread;
import evnedor.android.service.Logger;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.UsuarioTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * The database work of one connection, done when woken or every CHECK_INTERVAL: an SMS-server
 * phone sends the pending phone confirmations of its server by SMS; the build's own connection
 * also sends the turnstile's pending registros and the ids of the videos uploaded.
 */
public class DatabaseThread extends Thread {

	private static final String TAG = "DatabaseThread";
	/**
	 * One minute in milliseconds: the longest a pass waits for a wakeUp.
	 */
	private static final long CHECK_INTERVAL = 60000;

	private final MessageService service;
	private final ConnectionThread connection;
	private final int usuarioTipo;
	private final AppVersion appVersion;
	private final DatabaseHandler database;
	private final Object lock = new Object();
	/**
	 * Guarded by lock. It records a wakeUp that arrives while a pass is still working, so that
	 * wakeUp is not lost.
	 */
	private boolean woken;

	public DatabaseThread(MessageService service, ConnectionThread connection, int usuarioTipo, AppVersion appVersion) {
		super("DatabaseThread-" + appVersion);
		this.service = service;
		this.connection = connection;
		this.usuarioTipo = usuarioTipo;
		this.appVersion = appVersion;
		this.database = DatabaseHandler.getInstance(service);
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				try {
					if (UsuarioTipo.SMS_SERVER.match(usuarioTipo) && connection.isLogged()) {
						sendConfirmPhoneNumbers();
					}
					if (appVersion == Constants.APP_VERSION) {
						if (UsuarioTipo.APP_CATRACA.match(usuarioTipo)) {
							sendRegistros();
						}
						sendVideos();
					}
				} catch (Throwable e) {
					Logger.error(TAG, appVersion + ": " + e.getMessage(), e);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				synchronized (lock) {
					// If wakeUp ran during the pass, the wait is skipped and the next pass starts
					// at once; either way the flag is cleared for the next round.
					if (!woken) {
						lock.wait(CHECK_INTERVAL);
					}
					woken = false;
				}
			}
		} catch (InterruptedException e) {
			Logger.warn(TAG, appVersion + ": encerrada");
		}
	}

	public void wakeUp() {
		synchronized (lock) {
			woken = true;
			lock.notify();
		}
	}

	/**
	 * Beta and release-candidate confirmations live apart from the build's own; any other version
	 * uses the default list.
	 */
	private List<ConfirmPhoneNumber> listConfirmPhoneNumber() {
		switch (appVersion) {
			case BETA:
				return database.listConfirmPhoneNumberBeta();
			case RELEASE_CANDIDATE:
				return database.listConfirmPhoneNumberRC();
			default:
				return database.listConfirmPhoneNumber();
		}
	}

	private void deleteConfirmPhoneNumber(long codigo) {
		switch (appVersion) {
			case BETA:
				database.deleteConfirmPhoneNumberBeta(codigo);
				break;
			case RELEASE_CANDIDATE:
				database.deleteConfirmPhoneNumberRC(codigo);
				break;
			default:
				database.deleteConfirmPhoneNumber(codigo);
		}
	}

	/**
	 * Each code goes by SMS to its phone; the server is told, and the row goes once it knows.
	 */
	private void sendConfirmPhoneNumbers() {
		for (ConfirmPhoneNumber confirm : listConfirmPhoneNumber()) {
			// The SMS goes out with no sent or delivery intents, before the server is told. If
			// sendConfirmPhone returns false the row stays, and the next pass sends the SMS again.
			SmsManager.getDefault().sendTextMessage(confirm.getPhone(), null, "EvneDor TOKEN: " + confirm.getToken(), null, null);
			Logger.warn(TAG, appVersion + ": SMS enviado para " + confirm.getPhone());
			if (service.sendConfirmPhone(confirm.getPhone(), confirm.getToken(), AndroidUtils.getCountryCode(service))) {
				deleteConfirmPhoneNumber(confirm.getCodigo());
			}
		}
	}

	private void sendRegistros() {
		for (Registro registro : database.listRegistros()) {
			// A registro is marked as sent only on success; otherwise it is listed again on the
			// next pass.
			if (service.sendRegistroFrequencia(registro.getAluno(), registro.getData(), registro.getSentido())) {
				database.setRegistroEnviado(registro.getId());
			}
		}
	}

	private void sendVideos() {
		for (StoredFile video : database.listVideoController()) {
			// The pending entry is removed by its hash only after the server accepts the video id.
			if (service.setVideoId(video.getStorage(), video.getGDocId(), video.getVimeoPrivateId(), video.getHash(), ClipType.VIMEO_VIDEO)) {
				database.deleteVideoController(video.getHash());
			}
		}
	}
}
