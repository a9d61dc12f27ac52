/*
 * Tests the pizza builder with product 3001, named PIZZA G, from ServidorFoods. The Next button
 * steps through dough, crust and flavors, then a summary, and finally hands the built pizza to the
 * item editor, which sends it to the server. Helpers find list rows by their description text and
 * either tap them or read their check box. The second test checks that no step advances with
 * nothing chosen and that flavors are capped at two.
 */
package com.beltato.foods;

import static com.beltato.foods.PesquisaProdutoTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pedido;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** O montador de pizza (Activity_Composicao_Pizza) contra o servidor substituto. */
@RunWith(RobolectricTestRunner.class)
public class ComposicaoPizzaTest extends Ambiente {

    @Before
    public void entraComoGarcom() {
        PesquisaProdutoTest.entra(ctx);
    }

    /** O montador como a pesquisa o abre, com a PIZZA G do servidor, depois de a composição chegar. */
    private Activity_Composicao_Pizza abre(Pedido pedido) {
        Intent intent = new Intent(ctx, Activity_Composicao_Pizza.class).putExtra("pedido", pedido)
                .putExtra("produto", PesquisaProdutoTest.produto(ctx, 3001));
        Activity_Composicao_Pizza tela = Robolectric.buildActivity(Activity_Composicao_Pizza.class,
                PesquisaProdutoTest.copia(intent)).setup().get();
        // The composition loads from the server after start, so abre waits for the step label "1
        // de 4  |  Massa" before any test touches the lists.
        espera(() -> "1 de 4  |  Massa".equals(texto(tela.getWindow().getDecorView(), R.id.txtEtapas)));
        return tela;
    }

    private static void toca(Activity_Composicao_Pizza tela, int lista, String nome) {
        PesquisaProdutoTest.linha(tela.findViewById(lista), R.id.txtDescricao, nome).performClick();
    }

    private static boolean marcado(Activity_Composicao_Pizza tela, int lista, String nome) {
        return ((CheckBox) PesquisaProdutoTest.linha(tela.findViewById(lista), R.id.txtDescricao, nome)
                .findViewById(R.id.cbOpcao)).isChecked();
    }

    /** Um toque do dedo na view (descer e subir), como a tela o recebe. */
    private static void toque(View v) {
        // Sends ACTION_DOWN at time 0 and ACTION_UP at 10 ms on the same point. It then drains the
        // main looper so a click posted by the view runs before the caller checks anything.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void proximo(Activity_Composicao_Pizza tela) {
        tela.findViewById(R.id.btnProximo).performClick();
    }

    @Test
    public void doisSaboresMassaEBordaChegamAoPedidoPeloEditor() {
        // The order is for table 8; the server lookup pedidoDaMesa(8) later finds the pizza by
        // this table.
        Activity_Composicao_Pizza tela = abre(new Pedido(8));
        assertEquals("PIZZA G", texto(tela.getWindow().getDecorView(), R.id.txtTitulo));
        toca(tela, R.id.lstMassas, "Integral");
        proximo(tela);
        toca(tela, R.id.lstBordas, "Catupiry");
        proximo(tela);
        toca(tela, R.id.lstSabores, "Calabresa");
        toca(tela, R.id.lstSabores, "Portuguesa");
        proximo(tela);

        // Worked total: the two halves are 22,50 + 25,00 = 47,50. The total of 58,50 leaves 11,00
        // for the dough and crust, which the editor later carries as two complements.
        String resumo = texto(tela.getWindow().getDecorView(), R.id.txtResumo);
        assertTrue(resumo, resumo.contains("1/2 Calabresa  R$ 22,50"));
        assertTrue(resumo, resumo.contains("1/2 Portuguesa  R$ 25,00"));
        assertTrue(resumo, resumo.endsWith("Total  R$ 58,50"));
        ((EditText) tela.findViewById(R.id.edtObservacao)).setText("sem cebola");
        proximo(tela);

        // O editor recebe a pizza montada: 47,50 dos sabores, massa e borda como complementos
        Activity_EditaItem editor = PesquisaProdutoTest.abrePedida(tela, Activity_EditaItem.class);
        // The pizza arrives as the first entry of the itensPizza list. Its unit value is the
        // flavor sum, and its total adds the dough and crust.
        ItemPedido item = ((List<ItemPedido>) editor.getIntent().getSerializableExtra("itensPizza")).get(0);
        assertEquals(47.5, item.getValorUnitario(), 0.001);
        assertEquals(58.5, item.getTotal(), 0.001);
        assertEquals("2 sabores", texto(editor.getWindow().getDecorView(), R.id.txtSaboresContador));
        assertEquals("2 itens", texto(editor.getWindow().getDecorView(), R.id.txtComplementosContador));
        // só para revisão: tocar as linhas de complementos e sabores não abre as suas telas
        Intent aberta = shadowOf(editor).peekNextStartedActivity();
        toque(editor.findViewById(R.id.btnAdicionais));
        toque(editor.findViewById(R.id.btnSabores));
        assertSame(aberta, shadowOf(editor).peekNextStartedActivity());
        editor.findViewById(R.id.btnEnviar).performClick();
        espera(editor::isFinishing);
        PesquisaProdutoTest.devolve(tela, editor);

        // Once the editor's result has reached the builder, the builder finishes with the editor's
        // transmitted-order result code.
        assertTrue(tela.isFinishing());
        assertEquals(Activity_EditaItem.RESULT_PEDIDO_TRANSMITIDO, shadowOf(tela).getResultCode());
        // On the server the pizza is the first item of table 8's order. Its complements come dough
        // first, then crust, each prefixed with its kind. The ids are 2 for both Integral and
        // Catupiry, and each flavor is described as a half.
        JsonNode pizza = servidor.pedidoDaMesa(8).path("itens").get(0);
        assertEquals(47.5, pizza.path("valorUnitario").asDouble(), 0.001);
        assertEquals("MASSA Integral", pizza.path("complementos").get(0).path("descricao").asText());
        assertEquals("BORDA Catupiry", pizza.path("complementos").get(1).path("descricao").asText());
        assertEquals(2, pizza.path("pizza").path("idMassa").asInt());
        assertEquals(2, pizza.path("pizza").path("idBorda").asInt());
        assertEquals(2, pizza.path("pizza").path("sabores").size());
        assertEquals("1/2 Calabresa", pizza.path("sabores").get(0).path("descricao").asText());
        assertEquals("sem cebola", pizza.path("observacao").asText());
    }

    @Test
    public void etapasSemEscolhaELimiteDeSaboresSaoRecusados() {
        Activity_Composicao_Pizza tela = abre(new Pedido(8));
        // Each step first warns when Next is pressed with nothing chosen. After a choice, the
        // first Next advances and the second repeats the check on the new step.
        proximo(tela);
        assertEquals("Selecione a massa.", ShadowToast.getTextOfLatestToast());
        toca(tela, R.id.lstMassas, "Tradicional");
        proximo(tela);
        proximo(tela);
        assertEquals("Selecione a borda.", ShadowToast.getTextOfLatestToast());
        toca(tela, R.id.lstBordas, "Sem borda");
        proximo(tela);
        proximo(tela);
        assertEquals("Selecione ao menos um sabor.", ShadowToast.getTextOfLatestToast());
        // The label still reading step 3 of 4 confirms that the refusal did not move past the
        // flavors.
        assertEquals("3 de 4  |  Sabores", texto(tela.getWindow().getDecorView(), R.id.txtEtapas));

        // Two flavors fill the cap of 2, so the third tap only warns and leaves Portuguesa
        // unchecked.
        toca(tela, R.id.lstSabores, "Calabresa");
        toca(tela, R.id.lstSabores, "Mussarela");
        toca(tela, R.id.lstSabores, "Portuguesa");
        assertEquals("Quantidade maxima de sabores atingida (2/2)", ShadowToast.getTextOfLatestToast());
        assertFalse(marcado(tela, R.id.lstSabores, "Portuguesa"));

        // A busca filtra os sabores; tocar num sabor marcado o desmarca e abre a vaga
        ((EditText) tela.findViewById(R.id.edtPesquisaSabor)).setText("mussa");
        // With the filter "mussa" the adapter holds just Mussarela, so its row is found and tapped
        // to uncheck it. Clearing the filter brings the full list back.
        ListView sabores = tela.findViewById(R.id.lstSabores);
        assertEquals(1, sabores.getAdapter().getCount());
        toca(tela, R.id.lstSabores, "Mussarela");
        ((EditText) tela.findViewById(R.id.edtPesquisaSabor)).setText("");
        toca(tela, R.id.lstSabores, "Portuguesa");
        assertTrue(marcado(tela, R.id.lstSabores, "Portuguesa"));
        assertFalse(marcado(tela, R.id.lstSabores, "Mussarela"));
        // The flavor panel is still shown: toggling flavors never moves the builder past step 3.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.pnlSabores).getVisibility());
    }
}
