/*
 * Robolectric tests of the third-party authorization form that MainActivity opens through
 * doNovoTerceiro and doEditarTerceiro. Each call passes a JSON of student and school settings and
 * two colours. The tests fill the form and press save. They check the alert for each invalid
 * input, the TerceiroMessage the server records, the size of the saved photo and the script the
 * page receives after a save. Native graphics mode lets the picked PNG decode and scale.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import evnedor.android.R;
import evnedor.android.StandInTestBase;
import evnedor.android.core.UploadsTest;
import evnedor.core.net.TerceiroMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerceiroTest extends StandInTestBase {

    /**
     * Form settings: student 4 named Ana Souza, creator 3, cpf and email mandatory, and Brazil
     * with code +55 as the phone country.
     */
    private static final String PARAMS = "{\"aluno.id\":4,\"aluno.nome\":\"Ana Souza\",\"criador_responsavel\":3,"
            + "\"escola.campos_obrigatorios\":\"cpf,email\",\"escola.country_code.nome\":\"Brasil\",\"escola.country_code.codigo\":\"+55\","
            + "\"escola.country_code.sigla\":\"BR\",\"escola.country_code.bandeira\":\"00\",\"escola.country_code.min_formatted_length\":14,"
            + "\"escola.country_code.max_formatted_length\":15,\"escola.country_code.max_length\":11}";

    private static String alert() {
        // Null when no dialog has been shown yet, else the latest dialog's message as text.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Sets the four text fields, and an empty string clears a field.
     */
    private static void fill(Activity form, String nome, String cpf, String email, String celular) {
        ((EditText) form.findViewById(R.id.edNome)).setText(nome);
        ((EditText) form.findViewById(R.id.edCPF)).setText(cpf);
        ((EditText) form.findViewById(R.id.edEmail)).setText(email);
        ((EditText) form.findViewById(R.id.edCelular)).setText(celular);
    }

    @Test
    public void newThirdPartyIsCheckedSavedAndThePageUpdated() throws Exception {
        // Storage and camera permissions are granted before login, so picking a photo is not
        // stopped by a permission prompt.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = loggedIn(0).get();
        List<String> page = host.watch(main.findViewById(R.id.webView));
        // The mandatory list cpf,email is why the CPF hint is checked to end with an asterisk.
        main.doNovoTerceiro(PARAMS, "#AA0000", "#FFFFFF");
        Activity form = host.openStartedActivity(main);
        assertEquals("Ana Souza", ((android.widget.TextView) form.findViewById(R.id.tvAlunoNome)).getText().toString());
        assertEquals("CPF *", ((EditText) form.findViewById(R.id.edCPF)).getHint().toString());

        // Rows run in order, and each fixes the field the row before failed on. So each alert is
        // the first check still failing: name, CPF required, CPF invalid, email, phone, and then
        // the authorization type.
        Object[][] wrong = {
                {"", "", "", "", R.string.nome_requerido},
                {"Carla Dias", "", "", "", R.string.cpf_requerido},
                {"Carla Dias", "529.982.247-24", "carla@example.com", "", R.string.cpf_invalido},
                {"Carla Dias", "52998224725", "carla@", "", R.string.email_invalido},
                {"Carla Dias", "52998224725", "carla@example.com", "1198765", R.string.celular_invalido},
                {"Carla Dias", "52998224725", "carla@example.com", "11987654321", R.string.tipo_requerido},
        };
        for (Object[] input : wrong) {
            fill(form, (String) input[0], (String) input[1], (String) input[2], (String) input[3]);
            form.findViewById(R.id.btSalvar).performClick();
            host.idle();
            assertEquals(form.getString((Integer) input[4]), alert());
        }
        // No invalid save reached the server.
        assertTrue(server.getMessageServer().getTerceiros().isEmpty());

        // A photo picked in the gallery is scaled to the form's 200x200.
        form.findViewById(R.id.btPhoto).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // Returns a 400x300 PNG from the gallery as the picker's result.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(host.getGallery().add("carla.png", "image/png", UploadsTest.png(400, 300))));
        assertTrue(((ImageView) form.findViewById(R.id.ivFoto)).getDrawable() instanceof BitmapDrawable);

        ((Spinner) form.findViewById(R.id.spTipoAutorizacao)).setSelection(0);
        // With a type chosen, every check passes and the form finishes.
        form.findViewById(R.id.btSalvar).performClick();
        assertTrue(host.idleUntil(form::isFinishing, 40000));
        TerceiroMessage saved = server.getMessageServer().getTerceiros().get(0);
        // The phone typed as 11987654321 is saved with the +55 code from PARAMS in front.
        assertEquals("+5511987654321", saved.getCelular());
        assertEquals("52998224725", saved.getCpf());
        assertEquals(4, saved.getAluno());
        // The saved photo decodes 200 pixels wide, from the 400-wide original.
        assertEquals(200, BitmapFactory.decodeByteArray(saved.getFoto(), 0, saved.getFoto().length).getWidth());
        // Feeds the form's result code to MainActivity, after which the page has been sent
        // updateTerceiros().
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(form).getResultCode(), null);
        host.idle();
        assertTrue(page.contains("updateTerceiros();"));

        // The server refuses the same CPF for another third party of the student.
        main.doEditarTerceiro(PARAMS, "{\"id\":9,\"nome\":\"Bia Dias\",\"cpf\":\"52998224725\",\"email\":\"bia@example.com\","
                + "\"celular\":\"11912345678\",\"relacao\":\"Tia\",\"tipo\":1,\"foto\":\"\",\"permissoes\":1,\"usuario_editavel\":true}", "#AA0000", "#FFFFFF");
        Activity edit = host.openStartedActivity(main);
        assertEquals("Bia Dias", ((EditText) edit.findViewById(R.id.edNome)).getText().toString());
        // tipo 1 in the authorization JSON selects the spinner's second entry.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spTipoAutorizacao)).getSelectedItemPosition());
        edit.findViewById(R.id.btSalvar).performClick();
        // The server's refusal appears as an alert, and the edit screen stays open.
        assertTrue(host.idleUntil(() -> "CPF já autorizado para este aluno".equals(alert()), 40000));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void authorizationWithoutItsOptionalMembersOpensForEditing() throws Exception {
        MainActivity main = loggedIn(0).get();
        // This authorization has no cpf or foto member, a null email and usuario_editavel false.
        main.doEditarTerceiro(PARAMS, "{\"id\":9,\"nome\":\"Bia Dias\",\"email\":null,\"celular\":\"11912345678\","
                + "\"relacao\":\"Tia\",\"tipo\":1,\"permissoes\":1,\"usuario_editavel\":false}", "#AA0000", "#FFFFFF");
        Activity edit = host.openStartedActivity(main);
        assertEquals("Bia Dias", ((EditText) edit.findViewById(R.id.edNome)).getText().toString());
        assertEquals("", ((EditText) edit.findViewById(R.id.edCPF)).getText().toString());
        // With permissoes 1 the pick-up checkbox is checked.
        assertTrue(((android.widget.CheckBox) edit.findViewById(R.id.cbRetirar)).isChecked());
        // The rest of the authorization was read: its user is not editable.
        assertFalse(edit.findViewById(R.id.edNome).isEnabled());
    }

    @Test
    public void schoolThatMakesNoFieldMandatoryNeedsOnlyANameAndAType() throws Exception {
        MainActivity main = loggedIn(0).get();
        // Emptying campos_obrigatorios leaves only the name and the type required, so empty CPF,
        // email and phone pass.
        main.doNovoTerceiro(PARAMS.replace("cpf,email", ""), "#AA0000", "#FFFFFF");
        Activity form = host.openStartedActivity(main);
        // The title bar takes the first colour, #AA0000, read back opaque as 0xFFAA0000.
        assertEquals(0xFFAA0000, ((ColorDrawable) form.findViewById(R.id.rlTitle).getBackground()).getColor());
        fill(form, "Carla Dias", "", "", "");
        ((Spinner) form.findViewById(R.id.spTipoAutorizacao)).setSelection(0);
        form.findViewById(R.id.btSalvar).performClick();
        assertTrue(host.idleUntil(form::isFinishing, 40000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The save reached the server carrying just the name that was filled in.
        assertEquals("Carla Dias", server.getMessageServer().getTerceiros().get(0).getNome());
    }
}
