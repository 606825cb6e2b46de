/*
 * Base activity for the app's screens: it loads private preferences, configures crash reporting,
 * and starts and binds the message service at creation. It offers progress and alert helpers that
 * worker threads can call, because they post to the UI thread and share the progress dialog under
 * progressLock. verificaConexao blocks a worker thread until the service connection is ready, the
 * user cancels, or a timeout passes. The file-picking path goes from getSelectedFiles or the
 * public getSelectedFile to the private URI variant, which makes a local temp copy (scaled for
 * images) and adds it to the caller's ClipAlbum list, skipping entries whose MD5 is already there.
 * Every rejection shows an alert, which also closes the progress dialog, and returns null.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.core.WebServerInfo;
import evnedor.android.data.ClipAlbum;
import evnedor.android.service.EvneDorServiceConnection;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.ImageUtils;
import evnedor.android.utils.ProgressDialog;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.ClipAlbumType;
import evnedor.core.enums.ClipType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Abstract, so each screen extends it and gets the service binding, dialogs and file intake.
 */
public abstract class EvneDorActivity extends Activity {

    /**
     * Milliseconds verificaConexao keeps polling before it gives up: 60000 ms is 60 seconds.
     */
    private final static long CONNECTION_TIMEOUT = 60000;

    /**
     * Current progress dialog, or null when none is shown or it was cancelled; read and written
     * only while holding progressLock.
     */
    ProgressDialog progress;
    /**
     * Volatile because the UI thread's cancel listener sets it while verificaConexao reads it on
     * another thread.
     */
    volatile boolean progressCanceled;
    WebServerInfo webServerInfo;
    SharedPreferences preferences;
    EvneDorServiceConnection service;
    /**
     * Lets doUnbindService skip unbindService when no bind was made.
     */
    private boolean mIsBound;

    final Object progressLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are opened before configureCrashlytics, which is given them.
        preferences = getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
        EvneDorUtils.configureCrashlytics(preferences);
        webServerInfo = WebServerInfo.getInstance(this);
        // The service is started before the bind below.
        MessageService.startService(this);
        service = new EvneDorServiceConnection();
        doBindService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the service to start again each time the activity comes to the foreground, not
        // only at creation.
        MessageService.startService(this);
    }

    private void doBindService() {
        bindService(new Intent(this, MessageService.class), service, Context.BIND_AUTO_CREATE);
        // Set right after the bindService call, without checking its result.
        mIsBound = true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(service);
            mIsBound = false;
        }
    }

    void createProgressOnThread(final String message, final boolean indeterminate, final boolean cancelable) {
        // Returns at once; the dialog is built later on the UI thread, so a worker thread can call
        // this.
        runOnUiThread(() -> createProgress(message, indeterminate, cancelable));
    }

    void createProgress(final String message) {
        // Defaults to a cancelable spinner.
        createProgress(message, true, true);
    }

    void createProgress(final String message, final boolean indeterminate, final boolean cancelable) {
        synchronized (progressLock) {
            // Cleared so a cancel from an earlier operation does not stop the new one.
            progressCanceled = false;
            progress = new ProgressDialog(this);
            progress.setMessage(message);
            progress.setIndeterminate(indeterminate);
            // Indeterminate gives a spinner; otherwise a horizontal bar that setProgressValue
            // fills on the 0 to 100 range set below.
            progress.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
            progress.setCancelable(cancelable);
            if (cancelable) {
                // Cancelling marks the operation as cancelled and drops the reference, so later
                // setProgressValue and dismissProgress calls do nothing.
                progress.setOnCancelListener(dialog -> {
                    synchronized (progressLock) {
                        progressCanceled = true;
                        progress = null;
                    }
                });
            }
            progress.setProgress(0);
            progress.setMax(100);
            progress.show();
        }
    }

    void dismissProgressOnThread() {
        runOnUiThread(this::dismissProgress);
    }

    /**
     * Must run on the UI thread; does nothing when no dialog is shown, so the alert helpers can
     * call it unconditionally.
     */
    void dismissProgress() {
        try {
            synchronized (progressLock) {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void setProgressValue(final int value) {
        // The null check sits inside the posted task because the dialog may be cancelled or
        // dismissed before the task runs.
        runOnUiThread(() -> {
            synchronized (progressLock) {
                if (progress != null) {
                    progress.setProgress(value);
                }
            }
        });
    }

    void showDialog(final String message) {
        // No cancel listener, so the builder's default cancel behaviour applies.
        showDialog(message, false,null);
    }

    void showDialogCentralized(final String message) {
        showDialog(message, true,null);
    }

    void showDialog(final String message, final DialogInterface.OnCancelListener onCancelListener) {
        showDialog(message, false, onCancelListener);
    }

    /**
     * Cancelable is set and the listener attached only when a listener is given.
     */
    void showDialog(final String message, boolean centralized,  final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        if (onCancelListener != null) {
            builder.setCancelable(true);
            builder.setOnCancelListener(onCancelListener);
        }
        showDialog(builder, centralized);
    }

    /**
     * Unlike the other overloads, this builds no AlertDialog and does not post to the UI thread;
     * the dialog comes from ProgressDialog.show and is handed to the caller, not stored in
     * progress, so dismissProgress does not close it.
     */
    ProgressDialog showDialog(MainActivity activity, String titulo, String mensagem, DialogInterface.OnCancelListener cancel) {
        return ProgressDialog.show(
                activity,
                titulo,
                mensagem,
                true,
                true,
                cancel);
    }

    private void showDialog(final AlertDialog.Builder builder, final boolean centralized) {
        // The builder is shown on the UI thread, so these overloads can be called from worker
        // threads.
        runOnUiThread(() -> {
            try {
                AlertDialog alertDialog = builder.show();
                if (centralized) {
                    // The message view is looked up only after show, and a missing view leaves the
                    // text alignment unchanged.
                    TextView textView = alertDialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a broadcast whose action comes from getBroadcastServiceCommand, with command code 1
     * and the clip id under "id".
     */
    void broadcastPostClip(long clipId) {
        Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        intent.putExtra("cmd", 1);
        intent.putExtra("id", clipId);
        sendBroadcast(intent);
    }

    /**
     * Same action as broadcastPostClip, but command code 9 and no id.
     */
    void broadcastEnviaClipsPendentes() {
        Intent intent = new Intent(EvneDorUtils.getBroadcastServiceCommand(this));
        intent.putExtra("cmd", 9);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before the superclass tears the activity down.
        doUnbindService();
        super.onDestroy();
    }

    void setEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Blocks the calling thread, checking every 100 ms, so call it off the UI thread. Returns true
     * once connected; returns false with no dialog if the user cancelled the progress dialog; and
     * after 60 s without a connection, closes the progress dialog, shows a failure message and
     * returns false. Example: a connection ready after 350 ms ends the loop after about four
     * sleeps and returns true.
     */
    boolean verificaConexao() throws InterruptedException {
        long now = System.currentTimeMillis();
        while (service.isNotConnected() && (System.currentTimeMillis() - now < CONNECTION_TIMEOUT) && !progressCanceled) {
            Thread.sleep(100);
        }
        // Cancellation is checked first, so a user cancel returns quietly even when the timeout
        // has also passed.
        if (progressCanceled) {
            return false;
        } else if (service.isNotConnected()) {
            dismissProgressOnThread();
            showDialog(getString(R.string.falha_conexao_tente_novamente), null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every error is printed and recorded with Crashlytics. RuntimeExceptions other than
     * NullPointerException show their own message in a titled alert; all other throwables, checked
     * ones included, show a generic retry message instead.
     */
    void showError(final Throwable e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
        if ((e instanceof RuntimeException) && (!(e instanceof NullPointerException))) {
            runOnUiThread(() -> {
                try {
                    AlertDialog alert = createAlert(EvneDorActivity.this, getString(R.string.erro), e.getMessage());
                    alert.show();
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }
            });
        } else {
            showDialog(getString(R.string.falha_generica_tente_novamente), null);
        }
    }

    /**
     * Only builds the dialog; the caller calls show. The OK button has a null listener, so it just
     * closes the dialog.
     */
    AlertDialog createAlert(Context context, String titulo, String mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo)
                .setMessage(mensagem)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }

    /**
     * If no app can handle the URI, the ActivityNotFoundException is caught and the user sees an
     * "app not found" message instead.
     */
    void openLink(Uri uri, String titulo, String mensagem) {
        try {
            AndroidUtils.openUri(this, uri, titulo, mensagem);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showDialog(getString(R.string.aplicativo_nao_encontrado));
        }
    }

    /**
     * The limit counts the picked items plus the entries already listed, including items that will
     * turn out to be duplicates: 18 listed plus 3 picked is 21, which shows the limit alert and
     * adds nothing. Items are then handled in order, and the first failure returns null, leaving
     * earlier items in albumList. On success the type of the last item is returned; a ClipData
     * with no items returns null with no alert.
     */
    protected ClipType getSelectedFiles(List<ClipAlbum> albumList, ClipData clipData, boolean suportaPDF) throws IOException {
        // limite de 20 arquivos por clip
        if (clipData.getItemCount() + albumList.size() > 20) {
            showFilesLimitAlert();
            return null;
        } else {
            ClipType clipType = null;
            for (int i = 0; i < clipData.getItemCount(); i++) {
                clipType = getSelectedFile(albumList, clipData.getItemAt(i).getUri(), suportaPDF);
                if (clipType == null) {
                    return null;
                }
            }
            return clipType;
        }
    }

    /**
     * Reads MIME type, size and display name from the first row the content resolver returns for
     * the URI.
     */
    private ClipType getSelectedFile(List<ClipAlbum> albumList, Uri uri, boolean suportaPDF) throws IOException {
        try (Cursor returnCursor = getContentResolver().query(uri, new String[] {MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null)) {
            if (returnCursor == null) {
                showFileNotAccessibleAlert();
                return null;
            }
            if (!returnCursor.moveToNext()) {
                showFileNotAccessibleAlert();
                return null;
            }
            int sizeIndex = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            int mimeIndex = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int nameIndex = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
            // getColumnIndex gives -1 for a missing column, so a provider without any one of the
            // three columns is treated as unsupported.
            if ((sizeIndex < 0) || (mimeIndex < 0) || (nameIndex < 0)) {
                showFileNotSupportedAlert();
                return null;
            }
            long size = returnCursor.getLong(sizeIndex);
            // A size of zero or below is rejected as an empty file before anything is copied.
            if (size <= 0) {
                showFileEmptyAlert();
                return null;
            }
            // A provider may give no type; such a file is not supported.
            String mimeType = StringUtils.emptyIfNull(returnCursor.getString(mimeIndex));
            String fileName = returnCursor.getString(nameIndex);
            // Images are not copied as-is: normalizeImage writes a scaled version into a new temp
            // file in the app's directory.
            if (mimeType.startsWith("image/")) {
                File selectedFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
                if (!normalizeImage(selectedFile, uri)) {
                    return null;
                }
                // The hash is taken from the local copy. The type depends on the list size after
                // adding: an empty list gets GDOC_IMAGEM at size 1, while a list that already had
                // one entry reaches size 2 and gets GDOC_ALBUM; a duplicate leaves the size
                // unchanged.
                addFile(albumList, new ClipAlbum(ClipAlbumType.IMAGEM, fileName, selectedFile.getAbsolutePath(), DigestUtils.md5Hex(selectedFile), selectedFile.length()));
                return (albumList.size() > 1) ? ClipType.GDOC_ALBUM : ClipType.GDOC_IMAGEM;
            } else if (mimeType.startsWith("video/")) {
                // Videos are copied byte for byte, subject to copyUriToFile's empty and size
                // checks.
                File selectedFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
                if (!copyUriToFile(selectedFile, uri)) {
                    return null;
                }
                addFile(albumList, new ClipAlbum(ClipAlbumType.VIDEO, fileName, selectedFile.getAbsolutePath(), DigestUtils.md5Hex(selectedFile), selectedFile.length()));
                return (albumList.size() > 1) ? ClipType.GDOC_ALBUM : ClipType.VIMEO_VIDEO;
            } else if (suportaPDF && mimeType.equals("application/pdf")) {
                File selectedFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
                if (!copyUriToFile(selectedFile, uri)) {
                    return null;
                }
                // PDF entries are stored with a null album type.
                addFile(albumList, new ClipAlbum(null, fileName, selectedFile.getAbsolutePath(), DigestUtils.md5Hex(selectedFile), selectedFile.length()));
                return (albumList.size() > 1) ? ClipType.GDOC_ALBUM : ClipType.GDOC_PDF;
            } else {
                showFileNotSupportedAlert();
                return null;
            }
        }
    }

    /**
     * Handles one result from a pick or capture. A URI in the intent takes priority; otherwise a
     * non-empty tempFile is treated as an image; with neither, the empty-file alert is shown and
     * null returned.
     */
    protected ClipType getSelectedFile(List<ClipAlbum> albumList, Intent data, boolean suportaPDF, File tempFile) throws IOException {
        // limite de 20 arquivos por clip
        if (albumList.size() + 1 > 20) {
            showFilesLimitAlert();
            return null;
        }
        if ((data != null) && (data.getData() != null)) {
            return getSelectedFile(albumList, data.getData(), suportaPDF);
        } else if ((tempFile != null) && (tempFile.length() != 0)) {
            // The type is chosen before adding: any existing entry makes it an album.
            ClipType clipType = (albumList.size() > 0) ? ClipType.GDOC_ALBUM : ClipType.GDOC_IMAGEM;
            String nomeArquivo = tempFile.getName();
            File selectedFile = File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(this));
            // The temp file is turned into a URI, so normalizeImage reads it through the content
            // resolver like any picked image.
            if (!normalizeImage(selectedFile, CompatibilityUtils.getUriFromFile(this, tempFile))) {
                return null;
            }
            addFile(albumList, new ClipAlbum(ClipAlbumType.IMAGEM, nomeArquivo, selectedFile.getAbsolutePath(), DigestUtils.md5Hex(selectedFile), selectedFile.length()));
            return clipType;
        } else {
            showFileEmptyAlert();
            return null;
        }
    }

    /**
     * An entry whose hash is already listed is not added, and the caller gets no sign of this.
     */
    private void addFile(List<ClipAlbum> fileList, ClipAlbum album) {
        if (!contains(fileList, album)) {
            fileList.add(album);
        }
    }

    /**
     * Compares entries only by hash, using StringUtils.equals.
     */
    private boolean contains(List<ClipAlbum> fileList, ClipAlbum album) {
        for (ClipAlbum clipAlbum : fileList) {
            if (StringUtils.equals(clipAlbum.getHash(), album.getHash())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any throwable from scaling is sent to showError and turned into false, so callers only check
     * the result.
     */
    private boolean normalizeImage(File outputFile, Uri imageUri) {
        try {
            ImageUtils.scaleMaxSize(getContentResolver(), imageUri, outputFile, 1920);
            return true;
        } catch (final Throwable e) {
            showError(e);
            return false;
        }
    }

    /**
     * Copia o arquivo da Uri para um arquivo local.
     * @param file Referência para o arquivo local
     * @param uri Uri do arquivo
     * @throws IOException Em caso de falha.
     */
    private boolean copyUriToFile(File file, Uri uri) throws IOException {
        // A null stream from the resolver is shown as an unreadable file.
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            showFileNotAccessibleAlert();
            return false;
        } else {
            try {
                // The size is taken from available() on the open stream: zero or less is treated
                // as empty, and more than 419430400 is rejected; only values in between are
                // copied.
                long size = inputStream.available();
                if (size <= 0) {
                    showFileEmptyAlert();
                    return false;
                } else if (size > 419430400L) {
                    showFileSizeLimitAlert();
                    return false;
                } else {
                    FileUtils.copyInputStreamToFile(inputStream, file);
                }
            } finally {
                // Closed on every path; an IOException from the copy still reaches the caller
                // after the close.
                inputStream.close();
            }
            return true;
        }
    }

    /**
     * Each alert helper below posts to the UI thread, closes the progress dialog first and then
     * shows a titled alert, so worker threads can call them.
     */
    private void showFileSizeLimitAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.tamanho_arquivo_maior_permitido)).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shown when a pick would push the list past the file count limit.
     */
    private void showFilesLimitAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.numero_maximo_arquivos_excedidos)).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shown for a zero size, an empty stream, or no intent data and no usable temp file.
     */
    private void showFileEmptyAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.arquivo_em_branco)).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shown when the resolver returns no cursor, an empty cursor, or no input stream.
     */
    private void showFileNotAccessibleAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.falha_lendo_arquivo)).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shown for missing provider columns and for MIME types outside image, video and allowed PDF.
     */
    private void showFileNotSupportedAlert() {
        runOnUiThread(() -> {
            try {
                dismissProgress();
                createAlert(EvneDorActivity.this, getString(R.string.alerta), getString(R.string.tipo_arquivo_nao_suportado)).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

}
