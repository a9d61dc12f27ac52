/*
 * Robolectric tests of the item editor, opened with the same pedido and produto extras the product
 * search passes, using a product fetched from the test server. Each test logs in first. It then
 * checks quantity stepping, the complementos round trip, half-portion pricing, validation messages
 * that keep the item out, and sending to the server. A confirmed item returns the order with
 * RESULT_OK. A successful send finishes with RESULT_PEDIDO_TRANSMITIDO and an order whose new
 * items have all been transmitted.
 */
package com.beltato.foods;

import static com.beltato.foods.PesquisaProdutoTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** O editor de item (Activity_EditaItem) contra o servidor substituto. */
@RunWith(RobolectricTestRunner.class)
public class EditaItemTest extends Ambiente {

    @Before
    public void entraComoGarcom() {
        // Runs PesquisaProdutoTest's login helper before every test; the confirmed item later
        // carries attendant id 1.
        PesquisaProdutoTest.entra(ctx);
    }

    /** O editor como a pesquisa o abre: extras pedido e produto (o do servidor). */
    private Activity_EditaItem abre(Pedido pedido, long idProduto) {
        // The product extra is the one the server returns for this id, and the Intent goes through
        // PesquisaProdutoTest.copia before the activity is built from it.
        Intent intent = new Intent(ctx, Activity_EditaItem.class).putExtra("pedido", pedido)
                .putExtra("produto", PesquisaProdutoTest.produto(ctx, idProduto));
        return Robolectric.buildActivity(Activity_EditaItem.class, PesquisaProdutoTest.copia(intent)).setup().get();
    }

    private static Pedido devolvido(Activity tela) {
        // Reads the order the editor returned under the "pedido" extra.
        return (Pedido) shadowOf(tela).getResultIntent().getSerializableExtra("pedido");
    }

    @Test
    public void quantidadeNuncaAbaixoDeUmComplementosEConfirmarAdicionaOItem() {
        // Product 2001 is "X-Burger" and offers neither half portion nor flavours.
        Activity_EditaItem tela = abre(new Pedido(4), 2001);
        EditText qtde = tela.findViewById(R.id.edtQtde);
        assertEquals("X-Burger", texto(tela.getWindow().getDecorView(), R.id.txvTituloProduto));
        assertEquals(View.GONE, tela.findViewById(R.id.llMeiaPorcao).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.btnSabores).getVisibility());

        // Two taps on plus from 1 give "3,00" (two decimals, comma separator). Three taps on minus
        // would reach 0, but the quantity stops at "1,00".
        tela.findViewById(R.id.imgMais).performClick();
        tela.findViewById(R.id.imgMais).performClick();
        assertEquals("3,00", qtde.getText().toString());
        for (int i = 0; i < 3; i++) tela.findViewById(R.id.imgMenos).performClick();
        assertEquals("1,00", qtde.getText().toString());

        // Os complementos pedem a sua tela com os já escolhidos e voltam ao item
        tela.findViewById(R.id.btnAdicionais).performClick();
        // The complementos screen is started for a result and gets the product id and the list
        // already chosen, empty on the first visit.
        Intent pedida = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Complementos.class.getName(), pedida.getComponent().getClassName());
        assertEquals(2001, pedida.getLongExtra("idProduto", 0));
        assertTrue(((List<?>) pedida.getSerializableExtra("complementosSelecionados")).isEmpty());
        // A RESULT_OK carrying one complement (Bacon at 4.0) is fed back, and the counter reads "1
        // item".
        ArrayList<Complemento> bacon = new ArrayList<>(List.of(new Complemento(1, "Bacon", 4.0, 2)));
        shadowOf(tela).receiveResult(pedida, Activity.RESULT_OK, new Intent().putExtra("complementos", bacon));
        assertEquals("1 item", texto(tela.getWindow().getDecorView(), R.id.txtComplementosContador));

        // Quantity goes to 2 before confirming. The total 2 × 25.0 + 2 × 4.0 = 58.0 shows the
        // complement price is multiplied by the item quantity too.
        tela.findViewById(R.id.imgMais).performClick();
        tela.findViewById(R.id.btnConfirmar).performClick();

        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        Pedido pedido = devolvido(tela);
        assertEquals(1, pedido.getQtdeItensNovos());
        ItemPedido item = pedido.getItens().get(0);
        assertEquals(2.0, item.getQuantidade(), 0);
        assertEquals(1, item.getIdAtendente());
        assertEquals(2 * 25.0 + 2 * 4.0, pedido.getTotalNovos(), 0.001);
    }

    @Test
    public void meiaPorcaoCobraOPrecoDaMeia() {
        // Product 4001 offers half portion; with it checked, quantity 1 costs 18.0 per unit and in
        // total, and meiaPorcao is "S".
        Activity_EditaItem tela = abre(new Pedido(4), 4001);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.llMeiaPorcao).getVisibility());
        ((SwitchCompat) tela.findViewById(R.id.cbProdMeiaPorcao)).setChecked(true);
        tela.findViewById(R.id.btnConfirmar).performClick();

        ItemPedido item = devolvido(tela).getItens().get(0);
        assertEquals("S", item.meiaPorcao);
        assertEquals(18.0, item.getValorUnitario(), 0);
        assertEquals(18.0, item.getTotal(), 0);

        // marcada, recusada pela quantidade e desmarcada: o item volta a ser a porção inteira
        tela = abre(new Pedido(4), 4001);
        ((SwitchCompat) tela.findViewById(R.id.cbProdMeiaPorcao)).setChecked(true);
        ((EditText) tela.findViewById(R.id.edtQtde)).setText("0");
        // Half portion with quantity 0 is refused and the screen stays. Unchecking it and entering
        // 1 gives "N" and the whole price of 30.0.
        tela.findViewById(R.id.btnConfirmar).performClick();
        assertFalse(tela.isFinishing());
        ((SwitchCompat) tela.findViewById(R.id.cbProdMeiaPorcao)).setChecked(false);
        ((EditText) tela.findViewById(R.id.edtQtde)).setText("1");
        tela.findViewById(R.id.btnConfirmar).performClick();
        item = devolvido(tela).getItens().get(0);
        assertEquals("N", item.meiaPorcao);
        assertEquals(30.0, item.getTotal(), 0);
    }

    @Test
    public void produtoSemAsMarcasAbreSemMeiaPorcaoEComQuantidadeInteira() throws Exception {
        // A product parsed with null vende_meia_porcao and fracionado gets no half-portion row.
        // Its quantity field is plain TYPE_CLASS_NUMBER with no decimal flag. This one is built
        // straight from the Intent.
        Produto agua = new ObjectMapper().readValue("{\"idProduto\": 1002, \"descricao\": \"Agua mineral\","
                + " \"vende_meia_porcao\": null, \"fracionado\": null}", Produto.class);
        Intent intent = new Intent(ctx, Activity_EditaItem.class).putExtra("pedido", new Pedido(4)).putExtra("produto", agua);
        Activity_EditaItem tela = Robolectric.buildActivity(Activity_EditaItem.class, intent).setup().get();
        assertEquals(View.GONE, tela.findViewById(R.id.llMeiaPorcao).getVisibility());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) tela.findViewById(R.id.edtQtde)).getInputType());
    }

    @Test
    public void validacaoMostraAsMensagensEMantemOItemForaDoPedido() {
        // Product 3001 requires a flavour. Quantity 0 with no flavour gives both messages in one
        // toast, joined by a newline.
        Activity_EditaItem tela = abre(new Pedido(4), 3001);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.btnSabores).getVisibility());
        ((EditText) tela.findViewById(R.id.edtQtde)).setText("0");

        tela.findViewById(R.id.btnConfirmar).performClick();
        assertEquals("Quantidade Invalida!\nSabor obrigatorio para esse produto", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());

        ((EditText) tela.findViewById(R.id.edtQtde)).setText("1");
        // Send is refused for the missing flavour as well, and no POST /pedidos reaches the
        // server.
        tela.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Sabor obrigatorio para esse produto", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());
        assertFalse(servidor.requisicoes().contains("POST /pedidos"));
    }

    @Test
    public void enviarTransmiteEDevolvePedidoTransmitidoSemRepetirOItem() {
        Activity_EditaItem tela = abre(new Pedido(4), 2001);
        EditText qtde = tela.findViewById(R.id.edtQtde);

        // O servidor recusa 1,5 de um produto inteiro: a tela fica, com o item já no pedido
        qtde.setText("1,5");
        // The send runs in the background, so the test waits for the toast. The server refuses 1,5
        // of a whole product, and the screen stays open.
        tela.findViewById(R.id.btnEnviar).performClick();
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha no envio!"));
        assertFalse(tela.isFinishing());

        // The second send succeeds. The returned order has no new items left and carries the
        // server id, and the server's table 4 order has a single item of quantity 2, so the
        // refused attempt added no duplicate.
        qtde.setText("2");
        tela.findViewById(R.id.btnEnviar).performClick();
        espera(tela::isFinishing);

        assertEquals(Activity_EditaItem.RESULT_PEDIDO_TRANSMITIDO, shadowOf(tela).getResultCode());
        Pedido pedido = devolvido(tela);
        assertEquals(0, pedido.getQtdeItensNovos());
        assertTrue(pedido.getIdPedidoFoods() > 0);
        JsonNode itens = servidor.pedidoDaMesa(4).path("itens");
        assertEquals(1, itens.size());
        assertEquals(2.0, itens.get(0).path("quantidade").asDouble(), 0);
        assertEquals(pedido.getIdPedidoFoods(), servidor.pedidoDaMesa(4).path("id_pedido_foods").asLong());
    }

    @Test
    public void respostaQueNaoEJsonNoEnvioEAvisadaComoFalha() throws Exception {
        // paginaHtml is called before sending; the send ends with the invalid-response toast, the
        // progress dialog is gone, and the screen stays open.
        Activity_EditaItem tela = abre(new Pedido(4), 2001);
        paginaHtml();
        tela.findViewById(R.id.btnEnviar).performClick();
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Erro no envio! Resposta inválida do servidor.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tela.isFinishing());
    }
}
