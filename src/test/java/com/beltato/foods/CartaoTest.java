/*
 * Walks card mode end to end against the ServidorFoods that Ambiente starts. Login opens the card
 * screen, and card 501 opens its order already tied to table 6. Opening the same card again is
 * refused while it is locked, and pausing and resuming the card screen releases the lock. Card 502
 * has no table, so a dialog asks for one and then product search opens. An item sent from the item
 * editor is then stored on the server under card 502 and table 7.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.beltato.foods.models.Cartao;
import com.beltato.foods.models.Configuracoes;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Modo cartão, do login ao pedido do cartão (501: mesa 6 com itens; 502: vazio, sem mesa). */
@RunWith(RobolectricTestRunner.class)
public class CartaoTest extends Ambiente {

    /**
     * Waits until the activity has started another one, then consumes that Intent so the next call
     * sees the following one.
     */
    private static Intent proximaTela(android.app.Activity tela) {
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        return shadowOf(tela).getNextStartedActivity();
    }

    private static void abre(Activity_Cartao tela, String numero) {
        ((EditText) tela.findViewById(R.id.edtCartNum)).setText(numero);
        tela.findViewById(R.id.btnConfirmar).performClick();
    }

    @Test
    public void cartaoAbrePedidoEmUsoRecusadoSemMesaPedeAMesaEAVoltaLibera() {
        Configuracoes config = new Configuracoes(ctx);
        // Card mode is saved before login, so pressing enter on the login screen opens
        // Activity_Cartao instead of the usual next screen.
        config.setModoCartao(true);
        config.salva();
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        login.findViewById(R.id.btnEnt).performClick();
        Intent aberta = proximaTela(login);
        assertEquals(Activity_Cartao.class.getName(), aberta.getComponent().getClassName());
        ActivityController<Activity_Cartao> controle = Robolectric.buildActivity(Activity_Cartao.class, aberta).setup();
        Activity_Cartao tela = controle.get();

        // A blank number is refused with a toast and opens nothing.
        abre(tela, " ");
        assertEquals("Informe o número do cartão.", ShadowToast.getTextOfLatestToast());
        abre(tela, "501");
        Intent pedido = proximaTela(tela);
        assertEquals(Activity_Pedido.class.getName(), pedido.getComponent().getClassName());
        Activity_Pedido p = Robolectric.buildActivity(Activity_Pedido.class, PesquisaProdutoTest.copia(pedido)).setup().get();
        assertEquals("Cartão: 501 Mesa: 6", p.getTitle().toString());
        // A second open of 501 while its order holds the card is refused. espera is needed because
        // the server's answer arrives on the main looper.
        abre(tela, "501");
        espera(() -> "Cartão em uso!".equals(ShadowToast.getTextOfLatestToast()));
        // Pausing and resuming the card screen is what frees card 501 on the server; the test
        // polls cartaoBloqueado until it clears.
        controle.pause().resume();
        espera(() -> !servidor.cartaoBloqueado(501));

        abre(tela, "502");
        espera(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog mesa = (AlertDialog) ShadowDialog.getLatestDialog();
        mesa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the table field empty only warns and starts no screen. The same dialog
        // is then confirmed again once the number is filled in.
        assertEquals("Informe o número da mesa.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivity());
        ((EditText) mesa.findViewById(R.id.edtMesa)).setText("7");
        mesa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent pesquisa = proximaTela(tela);
        assertEquals(Activity_Pesquisa_Produto.class.getName(), pesquisa.getComponent().getClassName());

        // um item enviado pelo editor chega ao pedido do cartão 502, na mesa 7
        PesquisaProdutoTest.entra(ctx);
        Activity_Pesquisa_Produto produtos = Robolectric.buildActivity(Activity_Pesquisa_Produto.class,
                PesquisaProdutoTest.copia(pesquisa)).setup().get();
        produtos.onProdutoSelecionado(PesquisaProdutoTest.produto(ctx, 1001));
        Activity_EditaItem editor = PesquisaProdutoTest.abrePedida(produtos, Activity_EditaItem.class);
        editor.findViewById(R.id.btnEnviar).performClick();
        espera(editor::isFinishing);
        // The editor returns the saved Cartao in its result intent, and its Foods order id is used
        // to look up what the server stored.
        Cartao enviado = (Cartao) shadowOf(editor).getResultIntent().getSerializableExtra("pedido");
        JsonNode noServidor = servidor.pedido(enviado.getIdPedidoFoods());
        assertEquals(502, noServidor.path("numero").asInt());
        assertEquals(7, noServidor.path("numero_mesa").asInt());
        assertEquals("Coca-Cola lata", noServidor.path("itens").get(0).path("descricao").asText());
        // The card stays locked on the server after the item is sent. It is freed only when the
        // card screen is paused and resumed again.
        assertTrue(servidor.cartaoBloqueado(502));
        controle.pause().resume();
        espera(() -> !servidor.cartaoBloqueado(502));
    }
}
