/*
 * Robolectric tests of file handling from MainActivity. They cover picking a file for the page,
 * posting photo and video albums to a feed group through ConfirmPostActivity, refusing bad picks,
 * reusing a known video, renewing an expired storage token, viewing a stored file and the page's
 * own file chooser. Files come from host's gallery. Results are read from the server's Drive and
 * Vimeo records, the commands it received, and the scripts the WebView was asked to run. The png
 * helper also builds the images TerceiroTest uses.
 */
package evnedor.android.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import evnedor.android.R;
import evnedor.android.StandInTestBase;
import evnedor.android.activities.MainActivity;
import evnedor.commons.utils.DigestUtils;
import evnedor.stubs.server.DriveStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadsTest extends StandInTestBase {

    public static byte[] png(int width, int height) {
        // Fills a width x height bitmap with one colour and encodes it as lossless PNG bytes, so
        // the same size always gives the same content.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private MainActivity loggedInWithStorage() throws Exception {
        // Storage and camera permissions are granted before login, so no picker path is blocked by
        // a permission prompt.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return loggedIn(0).get();
    }

    private static String today(Calendar now) {
        // Builds year/month/day with a two-digit month and day. Calendar.MONTH counts from zero,
        // so index 2 prints as 03. Uploaded images are expected in a folder path of this form.
        return now.get(Calendar.YEAR) + "/" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
    }

    /** The folder path of a file, from the storage's root. */
    private String folderOf(DriveStandIn.DriveFile file) {
        // Walks up from the file's parent, putting each folder's name in front. It stops at the
        // first folder with no parents entry, which is left out. For a file in C inside B inside A
        // under that top folder, the builder reads /C, then /B/C, then /A/B/C, and the result is
        // A/B/C.
        StringBuilder path = new StringBuilder();
        for (DriveStandIn.DriveFile folder = server.getDrive().getFile(file.getParent()); folder.metadata.has("parents");
             folder = server.getDrive().getFile(folder.getParent())) {
            path.insert(0, "/" + folder.getName());
        }
        // Drops the leading slash. A file placed directly in the top folder leaves the builder
        // empty, and substring(1) then throws, so at least one folder is needed in between.
        return path.substring(1);
    }

    @Test
    public void fileAttachedFromThePageIsUploadedAndHandedToThePage() throws Exception {
        MainActivity main = loggedInWithStorage();
        List<String> page = host.watch(main.findViewById(R.id.webView));
        Uri foto = host.getGallery().add("foto.png", "image/png", png(40, 30));

        main.doSelecionarArquivo();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The gallery uri is returned as the picker's result.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(foto));

        // Waits for the page call that hands over the file. Its text must hold the Drive id and
        // md5 of the one stored file with content, and the GDOC_IMAGEM type.
        assertTrue(host.idleUntil(() -> page.stream().anyMatch(s -> s.startsWith("setArquivoSelecionado(")), 40000));
        String selecionado = page.stream().filter(s -> s.startsWith("setArquivoSelecionado(")).findFirst().get();
        DriveStandIn.DriveFile file = server.getDrive().getFiles().values().stream().filter(f -> f.content != null && f.content.length > 0).findFirst().get();
        assertTrue(selecionado, selecionado.contains("\"value\":\"" + file.id + "\""));
        assertTrue(selecionado.contains("\"value\":\"" + DigestUtils.md5Hex(file.content) + "\""));
        assertTrue(selecionado.contains("GDOC_IMAGEM"));
        // The upload sits under today's date folders and carries a permission of type anyone.
        assertEquals(today(Calendar.getInstance()), folderOf(file));
        assertEquals("anyone", file.metadata.getAsJsonObject("permission").get("type").getAsString());
        assertTrue(page.contains("onUploadFileFinish();"));
    }

    private static Intent pick(Uri... uris) {
        // The first uri creates the clip with an empty label and the rest are added as items, so
        // at least one uri is needed.
        android.content.ClipData clip = android.content.ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new android.content.ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    /** Posts the picked files with a caption to group 50 from the page's feed, through the confirm screen. */
    private void postAlbum(MainActivity main, String legenda, Uri... uris) throws InterruptedException {
        // Enables sending in group 50 before the caption is typed and the camera button used.
        main.doHabilitarEnviarMensagemFeed(50, 7, 1, "1,2", 0, 0);
        host.idle();
        ((android.widget.EditText) main.findViewById(R.id.edMessage)).setText(legenda);
        main.findViewById(R.id.btCamera).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker must allow several files, as the returned clip can hold more than one.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, pick(uris));
        Activity[] confirm = new Activity[1];
        // Waits until MainActivity has started the confirm screen, which must show the caption
        // typed on the feed.
        assertTrue(host.idleUntil(() -> (confirm[0] = host.openStartedActivity(main)) != null, 40000));
        assertEquals(legenda, ((android.widget.EditText) confirm[0].findViewById(R.id.edLegenda)).getText().toString());
        android.view.ViewGroup thumbs = confirm[0].findViewById(R.id.vThumbs);
        // Send is pressed only once at least one thumbnail is shown and the button is enabled.
        assertTrue(host.idleUntil(() -> thumbs.getChildCount() >= 1 && confirm[0].findViewById(R.id.btEnviar).isEnabled(), 40000));
        // Tapping a thumbnail shows the expanded image, and tapping that image is done before
        // sending.
        thumbs.getChildAt(0).performClick();
        assertEquals(android.view.View.VISIBLE, confirm[0].findViewById(R.id.ivExpanded).getVisibility());
        confirm[0].findViewById(R.id.ivExpanded).performClick();
        confirm[0].findViewById(R.id.btEnviar).performClick();
        assertTrue(confirm[0].isFinishing());
    }

    /** The clips posted with all their files stored. */
    private List<com.google.gson.JsonObject> posted() {
        // Keeps only clip objects with status 0. An album's first post goes with status 2, so an
        // album counts here once its files are all stored.
        return server.getCommands("post_clip").stream().map(c -> c.getAsJsonObject("clip"))
                .filter(c -> c.get("status").getAsInt() == 0).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void photosAndVideosArePostedThroughTheStoragesAKnownVideoOnce() throws Exception {
        // The phone is added to group 50, whose feed the album is posted to.
        server.getSchool().addToGroup(50, PHONE);
        MainActivity main = loggedInWithStorage();
        List<String> page = host.watch(main.findViewById(R.id.webView));
        Uri foto = host.getGallery().add("foto.png", "image/png", png(64, 48));
        // A video of 600 KB of zero bytes, whose full size must reach Vimeo.
        Uri video = host.getGallery().add("video.mp4", "video/mp4", new byte[600 * 1024]);
        postAlbum(main, "Passeio", foto, video);

        // Posted first with its files waiting, then again once the image is in Drive and the video
        // transcoded in Vimeo; the video's id then goes to the web server.
        assertTrue(host.idleUntil(() -> posted().size() == 1, 60000));
        // The first post_clip command, sent while the files wait, has status 2.
        assertEquals(server.getCommands("post_clip").get(0).getAsJsonObject("clip").get("status").getAsInt(), 2);
        com.google.gson.JsonArray files = posted().get(0).getAsJsonArray("files");
        assertEquals(2, files.size());
        // The files keep the picked order, image first and video second, each with its gdoc_id.
        String imageId = files.get(0).getAsJsonObject().get("gdoc_id").getAsString();
        assertEquals(today(Calendar.getInstance()), folderOf(server.getDrive().getFile(imageId)));
        String videoId = files.get(1).getAsJsonObject().get("gdoc_id").getAsString();
        assertEquals(600 * 1024, server.getVimeo().getVideos().get(videoId).getReceived());
        // The video's id is sent exactly once with set_video, and the page received upload
        // progress calls.
        assertTrue(host.idleUntil(() -> server.getCommands("set_video").size() == 1, 40000));
        assertEquals(videoId, server.getCommands("set_video").get(0).get("gdoc_id").getAsString());
        assertTrue(page.stream().anyMatch(s -> s.startsWith("onUploadProgress(")));

        // The server knows the video now, without a private id: it is posted again, not uploaded.
        assertTrue(server.getCommands("set_video").get(0).get("vimeo_private_id").isJsonNull());
        // Posting the same two files again gives the second clip the video id from the first post,
        // and Vimeo still holds one video, so the video was not sent again.
        postAlbum(main, "Passeio de novo", foto, video);
        assertTrue(host.idleUntil(() -> posted().size() == 2, 60000));
        assertEquals(videoId, posted().get(1).getAsJsonArray("files").get(1).getAsJsonObject().get("gdoc_id").getAsString());
        assertEquals(1, server.getVimeo().getVideos().size());
    }

    @Test
    public void refusedFilesShowTheirAlertAndPostNothing() throws Exception {
        MainActivity main = loggedInWithStorage();
        // A file in the cache folder set to a large sparse length before every case. The last case
        // expects the size alert for grande.mp4.
        java.io.File grande = new java.io.File(host.getApplication().getCacheDir(), "gallery-grande.mp4");
        // Twenty-one small images make the case for too many files.
        Uri[] many = new Uri[21];
        for (int i = 0; i < many.length; i++) {
            many[i] = host.getGallery().add("foto" + i + ".png", "image/png", png(8, 8));
        }
        // Each row holds a picker result and the alert expected for it: an empty file, a text
        // file, too many files, and a file too large.
        Object[][] cases = {
                {pick(host.getGallery().add("vazio.png", "image/png", new byte[0])), R.string.arquivo_em_branco},
                {pick(host.getGallery().add("notas.txt", "text/plain", "x".getBytes())), R.string.tipo_arquivo_nao_suportado},
                {pick(many), R.string.numero_maximo_arquivos_excedidos},
                {pick(host.getGallery().add("grande.mp4", "video/mp4", new byte[1])), R.string.tamanho_arquivo_maior_permitido},
        };
        for (Object[] refused : cases) {
            try (java.io.RandomAccessFile sparse = new java.io.RandomAccessFile(grande, "rw")) {
                sparse.setLength(419430401L);
            }
            // Reopens sending in group 50 for each case.
            main.doHabilitarEnviarMensagemFeed(50, 7, 1, null, 0, 0);
            main.findViewById(R.id.btCamera).performClick();
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, (Intent) refused[0]);
            String expected = main.getString((Integer) refused[1]);
            assertTrue(expected, host.idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                    && expected.equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 40000));
            // Dismissing the alert and resetting the dialog record keeps one case's alert from
            // satisfying the next case's wait.
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
            org.robolectric.shadows.ShadowAlertDialog.reset();
            // Drains the intents started so far. Each must have no explicit component, so none of
            // them opened the confirm screen.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                assertNull(started.getComponent());
            }
        }
        grande.delete();
        // No refused pick led to a post_clip command.
        assertTrue(server.getCommands("post_clip").isEmpty());
    }

    private static evnedor.android.data.ClipAlbum album(MainActivity main, String name) throws Exception {
        // Writes a 32x24 PNG to a temporary POST_ file in the app's folder and wraps it as an
        // image ClipAlbum with its path, md5 and size.
        java.io.File file = java.io.File.createTempFile("POST_", ".tmp", EvneDorUtils.getEvneDorDir(main));
        java.nio.file.Files.write(file.toPath(), png(32, 24));
        return new evnedor.android.data.ClipAlbum(evnedor.core.enums.ClipAlbumType.IMAGEM, name, file.getAbsolutePath(),
                DigestUtils.md5Hex(file), file.length());
    }

    @Test
    public void confirmScreenRemovesAddsAndCancelsGivingTheCaptionBack() throws Exception {
        MainActivity main = loggedInWithStorage();
        java.util.ArrayList<evnedor.android.data.ClipAlbum> files = new java.util.ArrayList<>();
        files.add(album(main, "a.png"));
        files.add(album(main, "b.png"));
        java.io.File a = new java.io.File(files.get(0).getArquivo());
        java.io.File b = new java.io.File(files.get(1).getArquivo());
        // Starts the confirm screen directly with two files, multiple selection allowed and the
        // caption Feira.
        Intent intent = new Intent(main, evnedor.android.activities.ConfirmPostActivity.class)
                .putExtra("files", files).putExtra("allow_multiple", true).putExtra("legenda", "Feira");
        Activity confirm = org.robolectric.Robolectric.buildActivity(evnedor.android.activities.ConfirmPostActivity.class, intent).setup().get();
        android.view.ViewGroup thumbs = confirm.findViewById(R.id.vThumbs);
        assertTrue(host.idleUntil(() -> thumbs.getChildCount() == 2, 40000));

        thumbs.getChildAt(0).performClick();
        // Removing the selected first file deletes it from disk and leaves one thumbnail.
        confirm.findViewById(R.id.btRemover).performClick();
        assertFalse(a.exists());
        assertTrue(host.idleUntil(() -> thumbs.getChildCount() == 1, 40000));

        // Add is visible because multiple files are allowed, and a picked image brings the count
        // back to two.
        assertEquals(android.view.View.VISIBLE, confirm.findViewById(R.id.btAdd).getVisibility());
        confirm.findViewById(R.id.btAdd).performClick();
        Intent picker = shadowOf(confirm).getNextStartedActivityForResult().intent;
        shadowOf(confirm).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(host.getGallery().add("c.png", "image/png", png(16, 16))));
        assertTrue(host.idleUntil(() -> thumbs.getChildCount() == 2, 40000));

        // Cancelling returns RESULT_CANCELED with the caption, and the remaining file b is
        // deleted.
        confirm.findViewById(R.id.btCancelar).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertEquals("Feira", shadowOf(confirm).getResultIntent().getStringExtra("legenda"));
        assertFalse(b.exists());
    }

    @Test
    public void knownVideoIsNotUploadedAgainAndAnExpiredTokenIsRenewed() throws Exception {
        MainActivity main = loggedInWithStorage();
        List<String> page = host.watch(main.findViewById(R.id.webView));
        Uri video = host.getGallery().add("aula.mp4", "video/mp4", new byte[100 * 1024]);
        // The same video is picked twice. scripts marks where the page's list stood, so each round
        // waits only for its own setArquivoSelecionado.
        for (int vez = 1; vez <= 2; vez++) {
            int scripts = page.size();
            main.doSelecionarArquivo();
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
            assertTrue(host.idleUntil(() -> page.subList(scripts, page.size()).stream().anyMatch(s -> s.startsWith("setArquivoSelecionado(")), 40000));
            // set_video must still number one after the second round, and Vimeo must hold one
            // video, so the second pick was not uploaded again.
            assertTrue(host.idleUntil(() -> server.getCommands("set_video").size() == 1, 40000));
        }
        assertEquals(1, server.getVimeo().getVideos().size());

        // Drive refuses an expired token; the app asks the web server for a new one and goes on.
        Uri foto = host.getGallery().add("foto.png", "image/png", png(20, 20));
        main.doSelecionarArquivo();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(foto));
        // A first image upload finishes before tokens expire, so the request_token count taken
        // next is the baseline.
        assertTrue(host.idleUntil(() -> page.stream().anyMatch(s -> s.contains("GDOC_IMAGEM")), 40000));
        int tokens = server.getCommands("request_token").size();
        server.getDrive().expireTokens();
        int scripts = page.size();
        main.doSelecionarArquivo();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(foto));
        assertTrue(host.idleUntil(() -> page.subList(scripts, page.size()).stream().anyMatch(s -> s.contains("GDOC_IMAGEM")), 40000));
        // After Drive expires its tokens the next upload still finishes, with exactly one more
        // request_token command.
        assertEquals(tokens + 1, server.getCommands("request_token").size());
    }

    @Test
    public void viewedFileIsCheckedCachedAndOpened() throws Exception {
        MainActivity main = loggedInWithStorage();
        // A small PDF is stored in Drive and viewed by its id and md5.
        byte[] pdf = "%PDF-1.4 boletim".getBytes();
        DriveStandIn.DriveFile boletim = server.getDrive().store("boletim.pdf", "application/pdf", pdf);
        List<String> page = host.watch(main.findViewById(R.id.webView));

        main.doViewFile(1, boletim.id, DigestUtils.md5Hex(pdf), 1);
        Intent[] view = new Intent[1];
        // The view intent opens the file as application/pdf. Before that, the page got progress
        // calls and a finish call for its id.
        assertTrue(host.idleUntil(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null, 40000));
        assertEquals(String.valueOf(view[0]), Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        assertTrue(page.stream().anyMatch(s -> s.startsWith("onDownloadProgress('" + boletim.id + "'")));
        assertTrue(host.idleUntil(() -> page.contains("onDownloadFinish('" + boletim.id + "');"), 40000));

        // The second view opens the cached copy, without Drive.
        boletim.content = new byte[0];
        main.doViewFile(1, boletim.id, DigestUtils.md5Hex(pdf), 1);
        assertTrue(host.idleUntil(() -> shadowOf(main).getNextStartedActivity() != null, 40000));

        // Content that does not match its md5 is refused; a missing file shows its message.
        main.doViewFile(1, boletim.id, DigestUtils.md5Hex(pdf), 2);
        assertTrue(host.idleUntil(() -> main.getString(R.string.storage_arquivo_corrompido).equals(latestAlert()), 40000));
        // An unknown id gives the download-failure alert.
        main.doViewFile(1, "inexistente", "", 1);
        assertTrue(host.idleUntil(() -> main.getString(R.string.falha_baixando_arquivo).equals(latestAlert()), 40000));
    }

    private static String latestAlert() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown, else the latest dialog's message as text.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void pageFileChooserGetsThePickedImage() throws Exception {
        MainActivity main = loggedInWithStorage();
        WebView web = main.findViewById(R.id.webView);
        Uri[][] chosen = new Uri[1][];
        Uri foto = host.getGallery().add("perfil.png", "image/png", png(10, 10));
        // Calls the page's file chooser directly. It must accept the request, and the callback
        // keeps the uris it receives.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Only images are asked for, and the one picked uri is exactly what reaches the callback.
        assertEquals("image/*", picker.getType());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(foto));
        assertArrayEquals(new Uri[]{foto}, chosen[0]);
    }
}
