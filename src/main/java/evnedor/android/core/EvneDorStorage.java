/*
 * Wraps one configured storage account, moving app files to and from Google Drive and videos to
 * and from Vimeo. Most Drive calls sit in a private method that takes an attempt counter starting
 * at 1. On IOException that method asks checkException whether to rethrow, or to back off and
 * recurse with the counter plus one. A shared credential is checked by waitForToken before uploads
 * and downloads, cleared and refreshed through the MessageService on a 401, and filled by
 * setAccessToken. Uploads land in a year/month/day folder chain under the storage's root folder,
 * resolved through baseFolderCache. Viewed files are cached in a temp directory, verified by MD5
 * and opened through an Android viewer.
 */
package evnedor.android.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import evnedor.android.R;
import evnedor.android.service.ClipAlbumUploadController;
import evnedor.android.service.MessageService;
import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.DateUtils;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.DigestUtils;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import org.apache.commons.codec.binary.Hex;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.vimeo.ProgressListener;
import com.vimeo.Vimeo;
import com.vimeo.responses.VideoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

class EvneDorStorage {
    private static final String TAG = "EvneDorStorage";

    /**
     * Transport and JSON factory are static, so every instance and its credential and Drive client
     * share them.
     */
    private static final HttpTransport TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * Two inverse lookup tables filled only by the static block: MIME type to extension, and
     * extension to MIME type.
     */
    private static final HashMap<String, String> supportedMimeTypes = new HashMap<>();
    private static final HashMap<String, String> supportedExtensions = new HashMap<>();

    static {
        addSupportedMimeType("application/pdf", "pdf");
        addSupportedMimeType("image/jpeg", "jpg");
        addSupportedMimeType("image/gif", "gif");
        addSupportedMimeType("image/png", "png");
    }

    /**
     * Writes both maps so they stay inverses of each other; registering a second extension for the
     * same MIME type would overwrite the first mapping.
     */
    private static void addSupportedMimeType(String mimeType, String extension) {
        supportedMimeTypes.put(mimeType, extension);
        supportedExtensions.put(extension, mimeType);
    }

    private final MessageService service;
    private final StorageConfig storageConfig;
    private final Storage storage;
    private final Credential credential;
    private final Drive drive;
    private final Vimeo vimeo;
    /**
     * Maps date-shaped keys ("yyyy", "MM/yyyy", "dd/MM/yyyy") to Drive folder ids; the three key
     * formats differ, so year, month and day entries never collide in this one map.
     */
    private final Map<String, String> baseFolderCache = new HashMap<>();
    /**
     * Parsed lazily by getClientSecrets and then reused.
     */
    private GoogleClientSecrets clientSecrets = null;

    /**
     * The storage field must be assigned before buildEmpty runs, because the CustomCredential
     * constructor calls getClientSecrets, which reads storage; the Drive client is built from that
     * credential afterwards.
     */
    EvneDorStorage(MessageService service, StorageConfig storageConfig, Storage storage) {
        this.service = service;
        this.storageConfig = storageConfig;
        this.storage = storage;
        this.credential = buildEmpty();
        this.drive = getDriveService(credential);
        this.vimeo = new Vimeo(storage.getVimeoAccessToken());
    }

    public Storage getStorage() {
        return storage;
    }

    private Credential buildEmpty() {
        return new CustomCredential(this);
    }

    /**
     * Credential whose request initializer also installs itself as the IO exception handler, so
     * every Drive request built with it gets both the 401 handling and the IO retry rule below.
     */
    class CustomCredential extends GoogleCredential implements HttpIOExceptionHandler {
        CustomCredential(EvneDorStorage evneDorStorage) {
            super(new GoogleCredential.Builder()
                                    .setClientSecrets(evneDorStorage.getClientSecrets())
                                    .setTransport(TRANSPORT)
                                    .setJsonFactory(JSON_FACTORY));
        }

        @Override
        public void initialize(HttpRequest request) throws IOException {
            super.initialize(request);
            request.setIOExceptionHandler(this);
        }

        @Override
        public boolean handleResponse(HttpRequest request,
                                      HttpResponse response,
                                      boolean supportsRetry) {
            // On 401 the stored token is cleared and a new one requested; returning true tells the
            // HTTP client to retry the request, and false stops the retry if the token request
            // threw.
            if(response.getStatusCode() == 401) {
                return refreshTokenAndWait();
            }
            return super.handleResponse(request, response, supportsRetry);
        }

        @Override
        public boolean handleIOException(HttpRequest request, boolean supportsRetry) {
            // Network-level IOExceptions are retried by the HTTP client whenever the request
            // itself allows retrying.
            return supportsRetry;
        }
    }

    /**
     * Parses the secrets JSON held by the storage on first use; a parse failure becomes an
     * unchecked exception, which here surfaces while the constructor builds the credential.
     */
    private GoogleClientSecrets getClientSecrets() {
        if(clientSecrets == null) {
            StringReader secretsReader = new StringReader(storage.getClientSecrets());
            try {
                clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, secretsReader);
            } catch (IOException e) {
                throw new RuntimeException("No client secrets found");
            }
        }
        return clientSecrets;
    }

    private Drive getDriveService(Credential credential) {
        // The Drive address is the "drive_root_url" setting, by default Google's.
        return new Drive.Builder(TRANSPORT, JSON_FACTORY, credential)
                        .setApplicationName("EvneDor Storage")
                        .setRootUrl(service.getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE).getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .build();
    }

    /**
     * Clears the current token first so waitForToken cannot accept it again, then asks the service
     * for a fresh Drive token for this storage's id. It returns true whenever that call completes,
     * and false after logging if it throws.
     */
    private boolean refreshTokenAndWait() {
        credential.setAccessToken(null);
        try {
            service.requestGoogleDriveAccessToken(storage.getId());
            return true;
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException | InterruptedException e) {
            Timber.tag(TAG).e(e, "Falha ao buscar token");
            return false;
        }
    }

    void setAccessToken(String accessToken, long expiresIn) {
        credential.setAccessToken(accessToken);
        credential.setExpiresInSeconds(expiresIn);
    }

    /**
     * Keeps the current token only if it exists and has more than 60 seconds left; otherwise it
     * falls through to a refresh, whose result becomes the answer.
     */
    private boolean waitForToken() {
        return (credential.getAccessToken() != null && credential.getExpiresInSeconds() > 60) || refreshTokenAndWait();
    }

    // Rethrows non-retryable client errors; otherwise waits with exponential backoff before the next attempt
    private void checkException(int tentativa, IOException e) throws IOException, InterruptedException {
        // Runs first, so on the sixth attempt any error is rethrown unchanged, even before the
        // quota check.
        checkTentativa(tentativa, e);
        boolean aguardar = false;
        if(isClientError(e)) {
            // Quota errors are counted on the storage and rethrown at once with no retry.
            if(isError(e, 403, "quotaExceeded") || isError(e, 403, "dailyLimitExceeded")) {
                storage.addQuotaErro();
                throw e;
            }
            // Among 4xx errors only userRateLimitExceeded is retried; any other client error, such
            // as 404, is rethrown immediately.
            aguardar = isError(e, 403, "userRateLimitExceeded");
            if (!aguardar)
                throw e;
        }
        // Server errors and non-HTTP IOExceptions fall to the normal backoff; rate-limit errors
        // pass attempt + 3, so the backoff starts further along. For example, attempt 2 is passed
        // as 5.
        if (aguardar)
            UrlUtils.doExponentialBackoff(tentativa + 3);
        else
            UrlUtils.doExponentialBackoff(tentativa);
    }

    /**
     * With callers starting at 1, this allows six attempts in total: attempts 1 to 5 back off and
     * retry, and attempt 6 rethrows.
     */
    private void checkTentativa(int tentativa, IOException e) throws IOException {
        if(tentativa >= 6) {
            throw e;
        }
    }

    /**
     * True only for a Google JSON error with the given HTTP status whose error list has at least
     * one entry with a matching reason, compared case-insensitively; null details or a null list
     * count as no match.
     */
    private boolean isError(IOException e, int statusCode, String reason) {
        if(e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException gjre = (GoogleJsonResponseException)e;
            if (gjre.getStatusCode() == statusCode) {
                GoogleJsonError details = gjre.getDetails();
                if (details != null) {
                    List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
                    if (errors != null) {
                        for(GoogleJsonError.ErrorInfo error : errors) {
                            if(StringUtils.equalsIgnoreCase(error.getReason(), reason)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any HTTP status from 400 to 499 counts; exceptions without a status code, such as socket
     * timeouts, are never client errors and so stay retryable.
     */
    private boolean isClientError(IOException e) {
        if(e instanceof GoogleJsonResponseException) {
            int statusCode = ((GoogleJsonResponseException)e).getStatusCode();
            return statusCode >= 400 && statusCode <= 499;
        }
        if(e instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) e).getStatusCode();
            return statusCode >= 400 && statusCode <= 499;
        }
        return false;
    }

    /**
     * Best-effort cleanup: every Throwable is printed and swallowed, so the caller's own exception
     * is still the one thrown.
     */
    private void tryDelete(String fileId) {
        try {
            delete(fileId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void delete(String fileId) throws IOException, InterruptedException {
        delete(fileId, 1);
    }

    private void delete(String fileId, int tentativa) throws IOException, InterruptedException {
        try {
            deleteFile(fileId);
        } catch (IOException e) {
            checkException(tentativa, e);
            delete(fileId, tentativa+1);
        }
    }

    private void deleteFile(String fileId) throws IOException {
        drive.files().delete(fileId).execute();
    }

    /**
     * Asks only for the uri, link, is_playable and transcode fields of the video.
     */
    VideoResponse getVimeoVideo(String videoId) throws HttpException, InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        return vimeo.videos().getVideo(videoId, "uri,link,is_playable,transcode");
    }

    void viewFile(Context context, String fileId, String md5, int versao, String title, ViewFileProgressListener listener) throws IOException, ViewFileException, InterruptedException {
        // Cache file name is the MD5 hex of the Drive id plus the version, so a new version number
        // forces a new download even for the same id.
        String name = DigestUtils.md5Hex(fileId) + "v" + versao + "x";

        File file = EvneDorUtils.getEvneDorTempFileByName(context, name);
        // A cached copy is discarded only when an MD5 is supplied and differs; with a blank md5 an
        // existing cached file is reused without any check.
        if(file != null && StringUtils.isNotBlank(md5) && !DigestUtils.md5Hex(file).equalsIgnoreCase(md5)) {
            // If the delete fails the file is only marked for removal at JVM exit, and the method
            // goes on to download a fresh copy.
            if(!file.delete()) {
                file.deleteOnExit();
            }
            file = null;
        }

        String mimeType = null;

        if(file == null) {
            if(listener != null) {
                listener.onDownloadConnecting();
            }

            if(!waitForToken()) {
                throw new ViewFileException(context.getString(R.string.storage_conexao_falhou));
            }

            // Fetches only size, mimeType and webViewLink, which are the three fields used below.
            com.google.api.services.drive.model.File gdFile = get(fileId);
            mimeType = gdFile.getMimeType();
            InputStream is;
            long length;
            try {
                // Google-native documents have no binary content, so they are exported as PDF;
                // their size is unknown, hence length 0, which also disables the length check in
                // the stream copy.
                if (mimeType.startsWith("application/vnd.google-apps.")) {
                    mimeType = "application/pdf";
                    length = 0;
                    is = export(fileId, mimeType);
                } else {
                    length = gdFile.getSize();
                    is = download(fileId);
                }
            } catch (GoogleJsonResponseException e) {
                // A 403 on download or export is handled by opening the file's web view link
                // instead of a local copy, and viewFile returns without opening a local file.
                if(e.getStatusCode() == 403) {
                    openUrl(context, gdFile.getWebViewLink());
                    return;
                } else {
                    throw e;
                }
            }

            file = download(context, name, mimeType, is, length, md5, listener);

        } else {
            // For a cached file the type comes back from its extension; for example "….pdf" maps
            // to application/pdf, and an unregistered extension maps to application/octet-stream.
            mimeType = getMimeType(FileUtils.getFileExtensionWithoutDot(file.getName(), "dat"));
        }

        openFile(context, file, mimeType, title);
    }

    private InputStream download(String fileId) throws IOException, InterruptedException {
        return download(fileId, 1);
    }

    /**
     * Retries only cover opening the media stream; failures while reading it later are not retried
     * here.
     */
    private InputStream download(String fileId, int tentativa) throws IOException, InterruptedException {
        try {
            return drive.files().get(fileId).executeMediaAsInputStream();
        } catch (IOException e) {
            checkException(tentativa, e);
            return download(fileId, tentativa+1);
        }
    }

    private InputStream export(String fileId, String mimeType) throws IOException, InterruptedException {
        return export(fileId, mimeType, 1);
    }

    private InputStream export(String fileId, String mimeType, int tentativa) throws IOException, InterruptedException {
        try {
            return drive.files().export(fileId, mimeType).executeMediaAsInputStream();
        } catch (IOException e) {
            checkException(tentativa, e);
            return export(fileId, mimeType, tentativa+1);
        }
    }

    /**
     * Attempts run through checkException like the other Drive calls, so a missing file (404)
     * fails on the first attempt.
     */
    private com.google.api.services.drive.model.File get(String fileId) throws IOException, InterruptedException {
        return get(fileId, 1);
    }

    private com.google.api.services.drive.model.File get(String fileId, int tentativa) throws IOException, InterruptedException {
        try {
            return drive.files().get(fileId).setFields("size,mimeType,webViewLink").execute();
        } catch (IOException e) {
            checkException(tentativa, e);
            return get(fileId, tentativa + 1);
        }
    }

    /**
     * Hands the link to any app that handles ACTION_VIEW; when none exists the failure becomes a
     * ViewFileException carrying the storage_instale_navegador string.
     */
    private void openUrl(Context context, String webViewLink) throws ViewFileException {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webViewLink));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            throw new ViewFileException(context.getString(R.string.storage_instale_navegador));
        }
    }

    /**
     * Shares the file through the app's FileProvider authority rather than a file path; the error
     * string chosen on a missing viewer depends on whether the type is PDF.
     */
    private void openFile(Context context, File file, String mimeType, String title) throws ViewFileException {
        try {
            Uri uri = FileProvider.getUriForFile(context, "evnedor.android.escolasulamericanacoc.provider", file);
            AndroidUtils.openUri(context, uri, mimeType, title);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if(mimeType.equalsIgnoreCase("application/pdf")) {
                throw new ViewFileException(context.getString(R.string.storage_instale_leitor_pdf));
            } else {
                throw new ViewFileException(context.getString(R.string.storage_instale_visualizador));
            }
        }
    }

    /**
     * Checks free space for the expected length (0 for exports), then writes to the temp directory
     * under name plus the extension for the MIME type. For example, "abcv2x" with image/png
     * becomes "abcv2x.png", and an unregistered type becomes ".dat".
     */
    private File download(Context context, String name, String mimeType, InputStream is, long length, String md5, ViewFileProgressListener listener) throws ViewFileException, IOException {
        File destFile = null;
        try {
            if(!EvneDorUtils.checkEvneDorStorageSpace(context, length)) {
                throw new ViewFileException(context.getString(R.string.storage_espaco_insuficiente));
            }

            destFile = new File(EvneDorUtils.getEvneDorTempDir(context).getAbsoluteFile() + "/" + name + "." + getFileExtension(mimeType));
            if(listener != null) {
                listener.onDownloadStart(length);
            }
            download(context, is, length, destFile, md5, listener);
        } finally {
            // The Drive stream is closed on every path, including the space check failing before
            // any bytes are read.
            is.close();
        }
        return destFile;
    }

    /**
     * Copies the stream in 4096-byte blocks, feeding each block both to the file and to an MD5
     * digest, and reports the running byte count after every read.
     */
    private void download(Context context, InputStream is, long length, File destFile, String md5, ViewFileProgressListener listener) throws ViewFileException, IOException {
        long offset = 0;

        try {
            MessageDigest digest = DigestUtils.getMd5Digest();
            try(FileOutputStream out = new FileOutputStream(destFile)){
                int read;
                byte[] bytes = new byte[4096];
                while ((read = is.read(bytes)) > 0) {
                    offset += read;
                    if(listener != null) {
                        listener.onDownloadProgress(offset);
                    }
                    digest.update(bytes, 0, read);
                    out.write(bytes, 0, read);
                }
                out.flush();
            }

            // The copy is rejected when a given MD5 differs, when a known length differs from the
            // byte count, or when nothing was read. For example, length 10000 with the stream
            // ending at 8192 fails, while an export (length 0) is checked only for being
            // non-empty.
            if((StringUtils.isNotBlank(md5) && !Hex.encodeHexString(digest.digest()).equalsIgnoreCase(md5))
                    || (length > 0 && offset != length)
                    || offset == 0) {
                if(!destFile.delete()) {
                    destFile.deleteOnExit();
                }
                throw new ViewFileException(context.getString(R.string.storage_arquivo_corrompido));
            }
        } catch(IOException e) {
            // A partial file is removed before any error escapes, so no cache lookup can later
            // pick up a truncated copy.
            if(!destFile.delete()) {
                destFile.deleteOnExit();
            }
            // The disk-full case is recognised only by its message text and reported as a
            // storage-space error instead of the raw IOException.
            if(StringUtils.containsIgnoreCase(e.getMessage(), "No space left on device")) {
                throw new ViewFileException(context.getString(R.string.storage_espaco_insuficiente));
            }
            throw e;
        }
    }

    /**
     * Reverse of getFileExtension: "png" gives image/png, and "docx" gives
     * application/octet-stream.
     */
    private String getMimeType(String extension) {
        if(supportedExtensions.containsKey(extension)) {
            return supportedExtensions.get(extension);
        }
        return "application/octet-stream";
    }

    private String getFileExtension(String mimeType) {
        if(supportedMimeTypes.containsKey(mimeType)) {
            return supportedMimeTypes.get(mimeType);
        }
        return "dat";
    }

    /**
     * Fails fast when no usable token can be obtained, before any upload work starts.
     */
    StoredFile uploadImage(Context context, ClipAlbumUploadController controller) throws IOException, InterruptedException {
        if(!waitForToken()) {
            throw new IOException("Tempo esgotado obtendo token de acesso");
        }
        com.google.api.services.drive.model.File media = upload(context, controller);
        // Drive's reported checksum must exactly equal the controller's hash; the comparison is
        // case-sensitive, so both sides must use the same hex case.
        if(media.getMd5Checksum().equals(controller.getHash())) {
            setPermissions(media);
            // Only after a verified upload is the file shared; the stored record carries no md5 on
            // this path.
            return new StoredFile(media.getId(), storage.getId(), null, null);
        } else {
            // A mismatched upload is removed best-effort, and ChecksumException is thrown whether
            // or not the delete succeeded.
            tryDelete(media.getId());
            throw new ChecksumException();
        }
    }

    /**
     * Same flow as uploadImage but checks against the supplied md5 and keeps it in the returned
     * record.
     */
    StoredFile uploadFile(Context context, File file, String md5, String mimeType, UploadFileProgressListener listener) throws IOException, InterruptedException {
        if(!waitForToken()) {
            throw new IOException("Tempo esgotado obtendo token de acesso");
        }
        com.google.api.services.drive.model.File media = upload(context, file, mimeType, listener, 1);
        if(media.getMd5Checksum().equals(md5)) {
            setPermissions(media);
            return new StoredFile(media.getId(), storage.getId(), md5, null);
        } else {
            tryDelete(media.getId());
            throw new ChecksumException();
        }
    }

    private com.google.api.services.drive.model.File upload(Context context, ClipAlbumUploadController controller) throws IOException, InterruptedException {
        return upload(context, controller, 1);
    }

    /**
     * Each attempt rebuilds the whole create request, re-reading the file from the controller and
     * re-resolving the day folder, so a retry restarts the upload from the beginning.
     */
    private com.google.api.services.drive.model.File upload(Context context, ClipAlbumUploadController controller, int tentativa) throws IOException, InterruptedException {
        File file;
        Drive.Files.Create create = null;
        Timber.tag(TAG).w("Fazendo upload de arquivo: storage %d, tentativa %d", storage.getId(), tentativa);
        try {
            file = controller.getFile();
            long length = file.length();

            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setName(StringUtils.cleanFileName(controller.getName()));
            body.setParents(getParents(getRootFolder()));
            body.setWritersCanShare(false);

            FileContent fileContent = new FileContent("image/*", file);

            create = drive.files().create(body, fileContent);

            // Progress is reported as bytes uploaded against this file's length, captured before
            // the upload starts.
            configUpload(context, create.getMediaHttpUploader(), file, uploader -> controller.onUploadProgress(uploader.getNumBytesUploaded(), length));

            com.google.api.services.drive.model.File media = create.setFields("id,md5Checksum").execute();

            // Only reached after a successful create, so a failed attempt never advances the
            // controller's offset.
            controller.addOffset(length);

            return media;
        } catch (IOException e) {
            checkException(tentativa, e);
            return upload(context, controller, tentativa+1);
        }
    }

    /**
     * A new file always has exactly one parent.
     */
    private List<String> getParents(String parent) {
        return Arrays.asList(parent);
    }

    private com.google.api.services.drive.model.File upload(Context context, File file, String mimeType, UploadFileProgressListener listener, int tentativa) throws IOException, InterruptedException {
        try {
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            // The name is built from the current time inside the retried block, so each attempt
            // can produce a different name.
            body.setName(DateUtils.formatFileName(new Date()));
            body.setParents(getParents(getRootFolder()));
            body.setWritersCanShare(false);

            FileContent fileContent = new FileContent(mimeType, file);

            Drive.Files.Create create = drive.files().create(body, fileContent);

            // The listener is called without a null check, so callers must pass one. The
            // uploader's fraction is scaled and truncated: 0.375 becomes 37.
            configUpload(context, create.getMediaHttpUploader(), file, uploader -> listener.onUploadFileProgress((int) (uploader.getProgress() * 100)));

            return create.setFields("id,md5Checksum").execute();
        } catch(IOException e) {
            checkException(tentativa, e);
            return upload(context, file, mimeType, listener, tentativa+1);
        }
    }

    /**
     * Picks the chunk size by connection speed; files no larger than chunkSize times the
     * configured chunk count go in a single request, and larger ones go as a resumable upload in
     * chunks. For example, 262144 × 4 allows up to 1048576 bytes direct.
     */
    private void configUpload(Context context, MediaHttpUploader uploader, File file, MediaHttpUploaderProgressListener listener) {
        int chunkSize;
        if(AndroidUtils.isFastConnection(context)) {
            chunkSize = storageConfig.getChunkSizeWifi();
        } else {
            chunkSize = storageConfig.getChunkSize3g();
        }
        uploader.setDirectUploadEnabled(file.length() <= chunkSize * storageConfig.getDirectUploadMinChuncks())
                .setChunkSize(chunkSize)
                .setProgressListener(listener);
    }

    private void setPermissions(com.google.api.services.drive.model.File media) throws IOException, InterruptedException {
        setPermissions(media, 1);
    }

    /**
     * Grants reader access to anyone holding the link, while allowFileDiscovery false keeps the
     * file out of search. A failed attempt retries the whole permission create.
     */
    private void setPermissions(com.google.api.services.drive.model.File media, int tentativa) throws IOException, InterruptedException {
        try {
            Permission perm = new Permission();
            perm.setRole("reader");
            perm.setType("anyone");
            perm.setAllowFileDiscovery(false);
            drive.permissions().create(media.getId(), perm).execute();
        } catch(IOException e) {
            checkException(tentativa, e);
            setPermissions(media, tentativa+1);
        }
    }

    /**
     * Sets the storage id on the controller before uploading; the controller is also passed as the
     * progress listener, and the upload's response is not returned.
     */
    void uploadVimeoVideo(Context context, String folderId, ClipAlbumUploadController controller) throws HttpException, InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        int uploadChunkSize;
        if(AndroidUtils.isFastConnection(context)) {
            uploadChunkSize = storageConfig.getChunkSizeWifi();
        } else {
            uploadChunkSize = storageConfig.getChunkSize3g();
        }
        controller.setStorage(storage.getId());
        vimeo.videos().uploadVideo(controller.getFile(), folderId, uploadChunkSize, controller.getName(), controller);
    }

    /**
     * Unlike the controller variant this uploads with no folder and no name, and reports
     * percentages through the supplied listener.
     */
    StoredFile uploadVimeoVideo(Context context, File file, String md5, UploadFileProgressListener listener) throws HttpException, InterruptedException, IOException, NoSuchAlgorithmException, KeyManagementException {
        int uploadChunkSize;
        if(AndroidUtils.isFastConnection(context)) {
            uploadChunkSize = storageConfig.getChunkSizeWifi();
        } else {
            uploadChunkSize = storageConfig.getChunkSize3g();
        }
        VideoResponse response = vimeo.videos().uploadVideo(file, null, uploadChunkSize, null, new ProgressListener() {
            @Override
            public void onUploadStarted(String id, String createTicketEndpoint) {
            }

            @Override
            public void onUploadProgress(long bytesUploaded, long fileSize) {
                // The multiplication stays in long before the int cast, so large files do not
                // overflow. For example, 5,000,000 of 20,000,000 bytes gives 25.
                int progress = (int) (bytesUploaded * 100 / fileSize);
                listener.onUploadFileProgress(progress);
            }

            @Override
            public void onUploadEnded() {
            }
        });
        // The record keeps both the public id and the private id from Vimeo's response, plus the
        // caller's md5.
        return new StoredFile(response.getId(), storage.getId(), md5, response.getPrivateId());
    }

    /**
     * Synchronized so concurrent uploads cannot create duplicate date folders. All reads and
     * writes of baseFolderCache happen inside this method or the helper it calls, so they all run
     * under this lock.
     */
    private synchronized String getRootFolder() throws IOException, InterruptedException {
        Calendar calendar = Calendar.getInstance();
        String year = "" + calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1. Day and month are zero-padded, so day 7 of
        // month 9 gives the key "07/09/" followed by the year.
        String month = StringUtils.leftPad("" + (calendar.get(Calendar.MONTH)+1), 2, '0');
        String day = StringUtils.leftPad("" + calendar.get(Calendar.DAY_OF_MONTH), 2, '0');
        String key = day + "/" + month + "/" + year;
        if(baseFolderCache.containsKey(key)) {
            return baseFolderCache.get(key);
        } else {
            // Resolves the chain year, then month, then day, under the storage root folder; each
            // level is cached under its own key, so a new day reuses the cached year and month
            // ids.
            String folderYear = getOrCreateDir(storage.getRootFolder(), year, year);
            String folderMonth = getOrCreateDir(folderYear, month, month + "/" + year);
            String folderDay = getOrCreateDir(folderMonth, day, key);

            baseFolderCache.put(key, folderDay);

            return folderDay;
        }
    }

    /**
     * Cache-first wrapper: only a miss reaches Drive, and the id found or created is remembered
     * for the lifetime of this instance.
     */
    private String getOrCreateDir(String parent, String name, String key) throws IOException, InterruptedException {
        if(baseFolderCache.containsKey(key)) {
            return baseFolderCache.get(key);
        }
        String folderId = getOrCreateDir(parent, name, 1);
        baseFolderCache.put(key, folderId);
        return folderId;
    }

    private String getOrCreateDir(String parent, String name, int tentativa) throws IOException, InterruptedException {
        try {
            // Looks for a non-trashed folder with this exact name directly under the parent,
            // returning only ids. If several match, the first one listed is used.
            FileList fileList = drive.files().list().setFields("files/id").setQ("'" + parent + "' in parents and mimeType = 'application/vnd.google-apps.folder'  and name = '" + name + "'  and trashed = false ").execute();
            List<com.google.api.services.drive.model.File> files = fileList.getFiles();
            if (files.size() > 0) {
                return files.get(0).getId();
            } else {
                // Creation sits inside the retried block, so if it fails the next attempt lists
                // again first and finds a folder that was in fact created.
                return createDir(parent, name);
            }
        } catch (IOException e) {
            checkException(tentativa, e);
            return getOrCreateDir(parent, name, tentativa + 1);
        }
    }

    /**
     * Creates a folder whose description repeats its name and whose modified time is set to now;
     * it has no retry of its own and relies on its caller's loop.
     */
    private String createDir(String parent, String name) throws IOException {
        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setName(name);
        body.setDescription(name);
        body.setMimeType("application/vnd.google-apps.folder");
        body.setModifiedTime(new DateTime(new Date().getTime()));
        body.setParents(getParents(parent));
        body.setWritersCanShare(false);

        com.google.api.services.drive.model.File file = drive
                .files()
                .create(body)
                .setFields("id")
                .execute();

        return file.getId();
    }
}
