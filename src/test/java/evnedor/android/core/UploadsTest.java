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

    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private MainActivity loggedInWithStorage() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return loggedIn(0).get();
    }

    private static String today(Calendar now) {
        return now.get(Calendar.YEAR) + "/" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
    }

    /** The folder path of a file, from the storage's root. */
    private String folderOf(DriveStandIn.DriveFile file) {
        StringBuilder path = new StringBuilder();
        for (DriveStandIn.DriveFile folder = server.getDrive().getFile(file.getParent()); folder.metadata.has("parents");
             folder = server.getDrive().getFile(folder.getParent())) {
            path.insert(0, "/" + folder.getName());
        }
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
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(foto));

        assertTrue(host.idleUntil(() -> page.stream().anyMatch(s -> s.startsWith("setArquivoSelecionado(")), 30000));
        String selecionado = page.stream().filter(s -> s.startsWith("setArquivoSelecionado(")).findFirst().get();
        DriveStandIn.DriveFile file = server.getDrive().getFiles().values().stream().filter(f -> f.content != null && f.content.length > 0).findFirst().get();
        assertTrue(selecionado, selecionado.contains("\"value\":\"" + file.id + "\""));
        assertTrue(selecionado.contains("\"value\":\"" + DigestUtils.md5Hex(file.content) + "\""));
        assertTrue(selecionado.contains("GDOC_IMAGEM"));
        assertEquals(today(Calendar.getInstance()), folderOf(file));
        assertEquals("anyone", file.metadata.getAsJsonObject("permission").get("type").getAsString());
        assertTrue(page.contains("onUploadFileFinish();"));
    }
}
