/*
 * Drives Activity_Mesas under Robolectric against the test server and database inherited from
 * Ambiente. It checks the table grid, the free, occupied and awaiting counters, opening a table by
 * tap or by typed number, the pending-payment banner and the options menu. abreMesas builds the
 * screen and waits for the grid adapter, and the static helpers then read that grid and the
 * started-activity queue, so every test opens the screen first. proximaTela consumes each started
 * intent, so consecutive checks see screens in the order they were started. Database writes go
 * through a single-thread executor that is shut down after every test.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Mesas da praça "1" do servidor (1..8; 2 e 3 ocupadas, 5 aguardando o caixa), abertura e menu. */
@RunWith(RobolectricTestRunner.class)
public class MesasTest extends Ambiente {

    /**
     * Room inserts are submitted here instead of running on the test thread, and a single thread
     * keeps them in submission order.
     */
    private final ExecutorService banco = Executors.newSingleThreadExecutor();
    private ActivityController<Activity_Mesas> controle;

    @After
    public void fechaBanco() {
        // shutdownNow drops any queued work, so no database task from one test runs into the next.
        banco.shutdownNow();
    }

    /** Abre a tela e espera a lista de mesas do servidor. */
    private Activity_Mesas abreMesas() {
        // The controller is kept so a test can pause and resume this same screen, as the
        // free-table test does to get the table released.
        controle = Robolectric.buildActivity(Activity_Mesas.class).setup();
        Activity_Mesas tela = controle.get();
        // A non-null adapter is taken as the sign that the table list has loaded, and tests read
        // the grid only after this.
        espera(() -> ((GridView) tela.findViewById(R.id.grdMesas)).getAdapter() != null);
        return tela;
    }

    /** O botão da mesa na grade, como o adaptador o monta. */
    private static Button mesa(Activity_Mesas tela, int numero) {
        GridView grade = tela.findViewById(R.id.grdMesas);
        ListAdapter adaptador = grade.getAdapter();
        for (int i = 0; i < adaptador.getCount(); i++) {
            // Each position is inflated fresh with no recycled view, so the returned button
            // carries the text, background and click listener the adapter sets, even though it is
            // not attached to the grid.
            Button botao = adaptador.getView(i, null, grade).findViewById(R.id.btnMesa);
            if (botao.getText().toString().equals(String.valueOf(numero))) return botao;
        }
        // Fails the test when no button text equals the number, for example asking for table 9 on
        // the eight-table grid.
        throw new AssertionError("Mesa " + numero + " fora da grade");
    }

    private static int fundo(Button botao) {
        // Reads the drawable resource the background was created from, so tests can assert the
        // status colour by resource id.
        return shadowOf(botao.getBackground()).getCreatedFromResId();
    }

    private static String texto(Activity_Mesas tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Espera a próxima tela aberta e a devolve (consumida). */
    private static Intent proximaTela(Activity_Mesas tela) {
        // Peeking first means the wait does not consume the intent. The get that follows removes
        // it and leaves the next started screen for the next call.
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        return shadowOf(tela).getNextStartedActivity();
    }

    private static void esperaToast(String texto) {
        espera(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void digita(Activity_Mesas tela, String texto) {
        EditText campo = tela.findViewById(R.id.edit_search_table);
        campo.setText(texto);
        // After the text is set, the keyboard's search action is fired, as if the user had pressed
        // search.
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void mesasDaPracaComContagensECoresPorStatus() {
        Activity_Mesas tela = abreMesas();

        // The eight tables split as 5 free + 2 occupied + 1 awaiting the cashier, which matches
        // the three counter buttons below.
        assertEquals(8, ((GridView) tela.findViewById(R.id.grdMesas)).getAdapter().getCount());
        assertEquals("5\nLivres", texto(tela, R.id.btnLivres));
        assertEquals("2\nOcupadas", texto(tela, R.id.btnOcupadas));
        assertEquals("1\nAguardando", texto(tela, R.id.btnPedidos));
        // Tables 1, 2 and 5 stand for the free, occupied and awaiting states, each with its own
        // background resource.
        assertEquals(R.drawable.button_background_enabled_livre, fundo(mesa(tela, 1)));
        assertEquals(R.drawable.button_background_enabled_fechado, fundo(mesa(tela, 2)));
        assertEquals(R.drawable.button_background_disabled, fundo(mesa(tela, 5)));
    }

    @Test
    public void listaRecusadaPeloServidorAvisaSemFecharATela() {
        Configuracoes config = new Configuracoes(ctx);
        // Saving a changed password before the screen opens makes the server refuse the table list
        // with code 401.
        config.setSenha("trocada");
        config.salva();
        Activity_Mesas tela = Robolectric.buildActivity(Activity_Mesas.class).setup().get();
        esperaToast("Erro ao obter mesas. Código: 401");
        assertFalse(tela.isFinishing());
    }

    @Test
    public void mesaLivreAbrePesquisaEmUsoRecusadaEAVoltaALibera() {
        Activity_Mesas tela = abreMesas();

        // Tapping a free table starts product search with a new, empty order for that table and
        // locks the table on the server.
        mesa(tela, 1).performClick();
        Intent aberta = proximaTela(tela);
        assertEquals(Activity_Pesquisa_Produto.class.getName(), aberta.getComponent().getClassName());
        Pedido pedido = (Pedido) aberta.getSerializableExtra("pedido");
        assertEquals(1, pedido.getNumero());
        assertEquals(0, pedido.getQtdeItens());
        assertTrue(servidor.mesaBloqueada(1));

        // bloqueada enquanto aberta: o servidor responde 423
        mesa(tela, 1).performClick();
        // The second tap on the still-locked table only shows the in-use toast and starts no
        // screen.
        esperaToast("Mesa em uso!");
        assertNull(shadowOf(tela).getNextStartedActivity());

        // Pausing and then resuming the screen releases table 1 on the server again, and the wait
        // confirms the unlock.
        controle.pause().resume();
        espera(() -> !servidor.mesaBloqueada(1));
    }

    @Test
    public void numeroDigitadoAbreAMesaEStatusOuTextoInvalidoRecusados() {
        Activity_Mesas tela = abreMesas();

        // Typing an occupied table's number opens the order screen directly with its 4 items and
        // clears the field for the next search.
        digita(tela, "3");
        Intent aberta = proximaTela(tela);
        assertEquals(Activity_Pedido.class.getName(), aberta.getComponent().getClassName());
        Pedido pedido = (Pedido) aberta.getSerializableExtra("pedido");
        assertEquals(3, pedido.getNumero());
        assertEquals(4, pedido.getQtdeItens());
        assertEquals("", texto(tela, R.id.edit_search_table));

        // Eleven digits exceed the int range. The entry is refused and left in the field. The
        // refusal toasts here are checked without waiting, so they are raised during the editor
        // action itself.
        digita(tela, "99999999999");
        assertEquals("Digite um número de mesa válido.", ShadowToast.getTextOfLatestToast());
        assertEquals("99999999999", texto(tela, R.id.edit_search_table));

        // A well-formed number that is not in the grid gets a not-found toast.
        digita(tela, "99");
        assertEquals("Mesa não encontrada.", ShadowToast.getTextOfLatestToast());

        // Table 5, which is awaiting the cashier, is refused on the device: no GET for it reaches
        // the server and no screen opens.
        mesa(tela, 5).performClick();
        assertEquals("Mesa aguardando conferência do caixa.", ShadowToast.getTextOfLatestToast());
        assertFalse(servidor.requisicoes().contains("GET /mesas/5"));
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void avisoContaOsPendentesDoBancoEAbreALista() throws Exception {
        for (int i = 0; i < 2; i++) {
            Pagamento pagamento = new Pagamento();
            pagamento.setIdPedidoFoods(999); // pedido que o servidor recusa: continua pendente
            pagamento.setEmpresa(1);
            pagamento.setValor(10.0);
            // Each insert is awaited with a 10-second limit, so both rows exist before the screen
            // opens and counts them.
            banco.submit(() -> AppDatabase.getInstance(ctx).pagamentoDao().insert(pagamento)).get(10, TimeUnit.SECONDS);
        }
        Activity_Mesas tela = abreMesas();
        TextView aviso = tela.findViewById(R.id.txtAvisoPendencias);
        // The banner appears some time after opening, so the test waits for it before reading its
        // text.
        espera(() -> aviso.getVisibility() == View.VISIBLE);
        assertEquals("Existem 2 pagamentos pendentes. Toque para revisar e reenviar.", aviso.getText().toString());

        aviso.performClick();
        // Both the banner and the menu item lead to the pending-payments list.
        assertEquals(Activity_PagamentosPendentes.class.getName(), proximaTela(tela).getComponent().getClassName());
        shadowOf(tela).clickMenuItem(R.id.action_pagamentos_pendentes);
        assertEquals(Activity_PagamentosPendentes.class.getName(), proximaTela(tela).getComponent().getClassName());
    }

    @Test
    public void menuDeCobrancaSoNoTerminalStone() {
        Activity_Mesas tela = abreMesas();
        int[] itensStone = {R.id.action_reimprimir, R.id.action_pagamentos_pendentes, R.id.action_cancelar_cobranca};
        RoboMenu menu = new RoboMenu(tela);
        // Menu item visibility is decided in onCreateOptionsMenu, so a fresh RoboMenu is filled in
        // order to read it.
        tela.onCreateOptionsMenu(menu);
        for (int id : itensStone) assertTrue(menu.findItem(id).isVisible());

        shadowOf(tela).clickMenuItem(R.id.action_cancelar_cobranca);
        assertEquals(Activity_Cancel.class.getName(), proximaTela(tela).getComponent().getClassName());
        shadowOf(tela).clickMenuItem(R.id.action_reimprimir);
        assertEquals(ReprinterActivity.class.getName(), proximaTela(tela).getComponent().getClassName());
        shadowOf(tela).clickMenuItem(R.id.action_pagamentos_pendentes);
        // With no pending payments, the menu item shows a toast instead of opening the list.
        esperaToast("Nenhum pagamento pendente.");
        assertNull(shadowOf(tela).getNextStartedActivity());

        // After semStone, the same screen rebuilds its menu with the three Stone items hidden,
        // while the refresh item stays visible.
        semStone();
        menu = new RoboMenu(tela);
        tela.onCreateOptionsMenu(menu);
        for (int id : itensStone) assertFalse(menu.findItem(id).isVisible());
        assertTrue(menu.findItem(R.id.action_atualiza_lista).isVisible());

        shadowOf(tela).clickMenuItem(R.id.action_sair);
        assertTrue(tela.isFinishing());
    }
}
