/*
 * Robolectric tests that drive the settings hub and its credentials, terminal and features screens
 * the way a user would: click a row, type into the edit dialog, press OK, then save or leave.
 * Persisted values are read back through a fresh Configuracoes, so each test can tell an on-screen
 * edit apart from a saved one. The helpers chain together: dialogo opens the row's dialog,
 * confirma fills et_value and presses OK, and edita does both and returns the text the dialog
 * showed when it opened. The features tests save the stored modes before building the screen,
 * because the screen reads them when it is set up.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.beltato.foods.Util.DeviceInfoHeaders;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.stubs.ServidorFoods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** O hub de configurações e as telas de credenciais, terminal e funcionalidades. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesTest extends Ambiente {

    /** Toca na linha e devolve o diálogo de edição que ela abre. */
    static AlertDialog dialogo(Activity tela, int linha) {
        // The cast assumes the clicked row opened an androidx AlertDialog; getLatestDialog returns
        // whichever dialog was shown last, so a row that opens nothing would return an earlier
        // dialog.
        tela.findViewById(linha).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Digita o valor no diálogo e confirma com OK. */
    static void confirma(AlertDialog dialogo, String valor) {
        ((EditText) dialogo.findViewById(R.id.et_value)).setText(valor);
        // After OK the main looper is idled so the screen's update of its labels runs before the
        // caller asserts on them.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Edita a linha com o valor; devolve o que o diálogo mostrava ao abrir. */
    static String edita(Activity tela, int linha, String valor) {
        // The field is read before confirma overwrites it, so the returned string is the dialog's
        // initial content. The password dialog uses this to prove it opens empty, and the user
        // dialog to prove it opens with the current user.
        AlertDialog dialogo = dialogo(tela, linha);
        String mostrado = ((EditText) dialogo.findViewById(R.id.et_value)).getText().toString();
        confirma(dialogo, valor);
        return mostrado;
    }

    /**
     * Reads any view by id as a TextView; an id that is not a TextView fails with
     * ClassCastException.
     */
    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Builds a new instance from the context on each call, so assertions see what the screens
     * saved rather than their pending edits.
     */
    private Configuracoes salvas() {
        return new Configuracoes(ctx);
    }

    @Test
    public void resumoMostraAsConfiguracoesEAtualizaAoVoltarDeUmaTela() {
        // The controller is kept so the hub can be paused and stopped while another screen is
        // open, then restarted.
        ActivityController<Activity_Configuracoes> controle = Robolectric.buildActivity(Activity_Configuracoes.class).setup();
        Activity_Configuracoes hub = controle.get();

        // Nome do terminal em branco: o padrão do aparelho.
        assertEquals("Terminal · " + DeviceInfoHeaders.getDefaultTerminalName(), texto(hub, R.id.tv_status_title));
        // Subtitle format is host : port · user · Praça praça, pointing at the local test server's
        // port.
        assertEquals("127.0.0.1 : " + servidor.getPorta() + " · " + ServidorFoods.USUARIO + " · Praça " + PRACA,
                texto(hub, R.id.tv_status_sub));

        // Robolectric records the started Intent without launching it, so the terminal screen is
        // built by hand from that Intent after the hub is paused and stopped.
        hub.findViewById(R.id.card_terminal).performClick();
        Intent aberta = shadowOf(hub).getNextStartedActivity();
        controle.pause().stop();
        Activity_Terminal terminal = Robolectric.buildActivity(Activity_Terminal.class, aberta).setup().get();
        edita(terminal, R.id.row_nome_terminal, "Caixa 1");
        terminal.findViewById(R.id.btn_salvar).performClick();
        // Restarting and resuming the hub must refresh the summary with the name saved on the
        // terminal screen.
        controle.restart().resume();

        assertEquals("Terminal · Caixa 1", texto(hub, R.id.tv_status_title));
    }

    @Test
    public void cartoesAbremSuasTelasEVoltarDevolveAsConfiguracoes() {
        Activity_Configuracoes hub = Robolectric.buildActivity(Activity_Configuracoes.class).setup().get();
        // The two arrays are parallel: the card at index i must start the class at index i.
        // getNextStartedActivity removes each Intent, so every pass sees only its own.
        int[] cartoes = {R.id.card_conexao, R.id.card_credenciais, R.id.card_terminal, R.id.card_funcionalidades};
        Class<?>[] telas = {Activity_Conexao.class, Activity_Credenciais.class, Activity_Terminal.class,
                Activity_Funcionalidades.class};
        for (int i = 0; i < cartoes.length; i++) {
            hub.findViewById(cartoes[i]).performClick();
            assertEquals(telas[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        // Back on the hub returns RESULT_OK with the current Configuracoes serialized under
        // "configuracoes", and finishes.
        hub.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
        Configuracoes devolvidas = (Configuracoes) shadowOf(hub).getResultIntent().getSerializableExtra("configuracoes");
        assertEquals("127.0.0.1", devolvidas.getHost());
        assertEquals(ServidorFoods.USUARIO, devolvidas.getUsuario());
        assertTrue(hub.isFinishing());
    }

    @Test
    public void credenciaisSoGravamNoSalvarESenhaNuncaAparece() {
        // The password label is masked from the start and stays masked after a new password is
        // confirmed.
        Activity_Credenciais tela = Robolectric.buildActivity(Activity_Credenciais.class).setup().get();
        assertEquals("••••••••", texto(tela, R.id.tv_senha));

        AlertDialog senha = dialogo(tela, R.id.row_senha);
        EditText campoSenha = senha.findViewById(R.id.et_value);
        assertEquals("", campoSenha.getText().toString());
        // The input type mixes class and variation bits, so the password variation is checked with
        // a bitwise AND.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                campoSenha.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirma(senha, "98765");
        assertEquals("••••••••", texto(tela, R.id.tv_senha));
        // A blank user "   " is ignored: the dialog had shown the saved user and the label keeps
        // it.
        assertEquals(ServidorFoods.USUARIO, edita(tela, R.id.row_usuario, "   "));
        assertEquals(ServidorFoods.USUARIO, texto(tela, R.id.tv_usuario));
        edita(tela, R.id.row_usuario, "caixa");
        edita(tela, R.id.row_praca, "2");
        assertEquals("caixa", texto(tela, R.id.tv_usuario));
        // The user, password and praça edits so far live only on screen; storage still holds the
        // login user.
        assertEquals(ServidorFoods.USUARIO, salvas().getUsuario());

        // Saving shows the toast, finishes the screen and persists user, password and praça
        // together.
        tela.findViewById(R.id.btn_salvar).performClick();

        assertEquals("Credenciais salvas!", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
        assertEquals("caixa", salvas().getUsuario());
        assertEquals("98765", salvas().getSenha());
        assertEquals("2", salvas().getPraca());

        // A second screen edited and left through home finishes without writing anything, so the
        // stored user stays "caixa".
        Activity_Credenciais outra = Robolectric.buildActivity(Activity_Credenciais.class).setup().get();
        edita(outra, R.id.row_usuario, "gerente");
        assertTrue(shadowOf(outra).clickMenuItem(android.R.id.home));
        assertTrue(outra.isFinishing());
        assertEquals("caixa", salvas().getUsuario());
    }

    @Test
    public void terminalMostraOPadraoEGravaSoNoSalvar() {
        Activity_Terminal tela = Robolectric.buildActivity(Activity_Terminal.class).setup().get();
        assertEquals(DeviceInfoHeaders.getDefaultTerminalName(), texto(tela, R.id.tv_nome_terminal));

        // O diálogo abre vazio (o padrão só aparece no rótulo) e um nome em branco é ignorado.
        assertEquals("", edita(tela, R.id.row_nome_terminal, "  "));
        // The device default appears only in the label, while the stored name stays an empty
        // string until something is saved.
        assertEquals(DeviceInfoHeaders.getDefaultTerminalName(), texto(tela, R.id.tv_nome_terminal));
        edita(tela, R.id.row_nome_terminal, "Balcao");
        assertEquals("Balcao", texto(tela, R.id.tv_nome_terminal));
        assertEquals("", salvas().getNomeTerminal());
        // Leaving through home discards "Balcao", so storage still holds the empty name.
        assertTrue(shadowOf(tela).clickMenuItem(android.R.id.home));
        assertEquals("", salvas().getNomeTerminal());

        Activity_Terminal outra = Robolectric.buildActivity(Activity_Terminal.class).setup().get();
        edita(outra, R.id.row_nome_terminal, "Caixa 2");
        outra.findViewById(R.id.btn_salvar).performClick();

        assertEquals("Terminal salvo!", ShadowToast.getTextOfLatestToast());
        assertEquals("Caixa 2", salvas().getNomeTerminal());
        // A newly built screen shows the saved name, so the label is loaded from storage on setup.
        assertEquals("Caixa 2", texto(Robolectric.buildActivity(Activity_Terminal.class).setup().get(), R.id.tv_nome_terminal));
    }

    @Test
    public void funcionalidadesNoTerminalStoneOferecemFichaEVendaEGravamOsQuatroModos() {
        // Card mode and tables are saved first; in the default environment, where semStone() has
        // not been called, the screen checks rb_cartao and shows the ficha and venda options.
        Configuracoes config = salvas();
        config.setModoCartao(true);
        config.setUsaMesas(true);
        config.salva();
        Activity_Funcionalidades tela = Robolectric.buildActivity(Activity_Funcionalidades.class).setup().get();
        RadioGroup modo = tela.findViewById(R.id.rg_modo);
        assertEquals(R.id.rb_cartao, modo.getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.rb_ficha).getVisibility());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.rb_venda).getVisibility());

        // Choosing venda and saving writes all four modes: venda true; ficha, cartão and mesas
        // false. It also writes the two switches, while abrir lista de produtos stays false.
        modo.check(R.id.rb_venda);
        ((SwitchCompat) tela.findViewById(R.id.sw_solicitar_cliente)).setChecked(true);
        ((SwitchCompat) tela.findViewById(R.id.sw_imprimir)).setChecked(false);
        tela.findViewById(R.id.btn_salvar).performClick();

        assertEquals("Funcionalidades salvas!", ShadowToast.getTextOfLatestToast());
        Configuracoes gravadas = salvas();
        assertTrue(gravadas.isModoVenda());
        assertFalse(gravadas.isModoFicha());
        assertFalse(gravadas.isModoCartao());
        assertFalse(gravadas.getUsaMesas());
        assertTrue(gravadas.getPedeCliente());
        assertFalse(gravadas.isImprimeAoFechar());
        assertFalse(gravadas.isAbrirListaProdutos());
    }

    @Test
    public void funcionalidadesNoCelularEscondemFichaEVendaEIgnoramOModoFichaGravado() {
        // After semStone() the ficha and venda options are hidden, so a stored ficha mode cannot
        // be shown. The selection falls to rb_mesa because usaMesas was also stored.
        semStone();
        Configuracoes config = salvas();
        config.setModoFicha(true);
        config.setUsaMesas(true);
        config.salva();
        Activity_Funcionalidades tela = Robolectric.buildActivity(Activity_Funcionalidades.class).setup().get();

        assertEquals(View.GONE, tela.findViewById(R.id.rb_ficha).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.rb_venda).getVisibility());
        assertEquals(R.id.rb_mesa, ((RadioGroup) tela.findViewById(R.id.rg_modo)).getCheckedRadioButtonId());

        // Saving without touching anything rewrites ficha as false and keeps only mesas true.
        tela.findViewById(R.id.btn_salvar).performClick();

        Configuracoes gravadas = salvas();
        assertFalse(gravadas.isModoFicha());
        assertFalse(gravadas.isModoVenda());
        assertFalse(gravadas.isModoCartao());
        assertTrue(gravadas.getUsaMesas());
    }
}
