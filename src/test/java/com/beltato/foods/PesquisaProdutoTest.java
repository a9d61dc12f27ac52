/*
 * Drives the product search screen end to end under Robolectric as a logged-in waiter, against the
 * server held in `servidor`. Static helpers reproduce what a device does between screens:
 * abrePedida opens the activity that the previous screen asked for, after passing its intent
 * through a Parcel, and devolve carries the finished screen's result back with receiveResult. Each
 * test therefore walks from search to the item editor, then to the complement or flavour picker,
 * and back in that order. Other helpers find group entries, the products sheet, grid cells and
 * cart rows by their displayed text, building the views through the adapters themselves. The tests
 * then check the cart, the footer totals and what the server stored.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.foods.adapters.ProdutosAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Grupo;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.models.Sabor;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Pesquisa de produtos, complementos e sabores contra o servidor substituto. */
@RunWith(RobolectricTestRunner.class)
public class PesquisaProdutoTest extends Ambiente {

    /**
     * Runs before every test so each screen sees attendant 1 in the session; the first test later
     * expects idAtendente 1 on the items the server stored.
     */
    @Before
    public void entraComoGarcom() {
        entra(ctx);
    }

    /** Guarda o atendente da sessão como o login guarda. */
    static void entra(Context ctx) {
        // commit() writes synchronously, so the value is already stored before the activity under
        // test reads the preferences.
        ctx.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit().putInt("idAtendente", 1).commit();
    }

    /** O produto como o servidor o entrega. */
    static Produto produto(Context ctx, long id) {
        // The Retrofit callback runs asynchronously, so the AtomicReference carries the body back
        // and espera polls until it is set. A failure throws AssertionError inside the callback,
        // while a response with a null body leaves the reference empty and espera keeps waiting.
        AtomicReference<Produto> produto = new AtomicReference<>();
        new FoodsAPI(new Configuracoes(ctx)).obtemProduto(id, new retrofit2.Callback<Produto>() {
            public void onResponse(retrofit2.Call<Produto> c, retrofit2.Response<Produto> r) { produto.set(r.body()); }
            public void onFailure(retrofit2.Call<Produto> c, Throwable t) { throw new AssertionError(t); }
        });
        espera(() -> produto.get() != null);
        return produto.get();
    }

    /** A intent como chega em outra tela de um aparelho: os extras passam por um Parcel. */
    static Intent copia(Intent intent) {
        // A full write and read through a Parcel makes extras that cannot be parcelled fail here
        // as they would on a device, and the receiving screen reads extras rebuilt from the parcel
        // rather than the test's own references.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start of what was just written; without it createFromParcel would begin
        // reading at the end of the data.
        parcel.setDataPosition(0);
        Intent copia = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copia;
    }

    /** Abre a tela que `origem` pediu por último para resultado. */
    static <T extends Activity> T abrePedida(Activity origem, Class<T> tipo) {
        // peek leaves the request in the shadow so devolve can take it later; the class-name check
        // fails at once if the screen started something other than `tipo`.
        Intent pedida = shadowOf(origem).peekNextStartedActivityForResult().intent;
        assertEquals(tipo.getName(), pedida.getComponent().getClassName());
        return Robolectric.buildActivity(tipo, copia(pedida)).setup().get();
    }

    /** Entrega a `origem` o resultado com que `tela` (aberta por abrePedida) terminou. */
    static void devolve(Activity origem, Activity tela) {
        // The screen must already have called finish. getNext removes the request that abrePedida
        // only peeked at, so a later abrePedida on the same origin sees the following request.
        assertTrue(tela.isFinishing());
        Intent pedida = shadowOf(origem).getNextStartedActivityForResult().intent;
        Intent resultado = shadowOf(tela).getResultIntent();
        // The result intent is parcel-copied like the request; a screen that finished without
        // result data passes null through unchanged.
        shadowOf(origem).receiveResult(pedida, shadowOf(tela).getResultCode(), resultado == null ? null : copia(resultado));
    }

    /** Linha da lista (montada pelo próprio adapter) cujo texto `idTexto` é `nome`. */
    static View linha(ListView lista, int idTexto, String nome) {
        // Lists fill after asynchronous loads, so this waits for an adapter. getView with a null
        // convertView builds a fresh row on each call; the row is detached but carries the
        // adapter's listeners, so clicks on it act on the adapter's data. Throws if no row has the
        // text.
        espera(() -> lista.getAdapter() != null);
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View linha = adapter.getView(i, null, lista);
            if (nome.equals(texto(linha, idTexto))) return linha;
        }
        throw new AssertionError(nome + " não está na lista");
    }

    static String texto(View raiz, int id) {
        // A missing id gives a NullPointerException and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /**
     * The order goes in directly as the "pedido" extra, without the Parcel copy used for screens
     * opened by abrePedida.
     */
    private Activity_Pesquisa_Produto abre(Pedido pedido) {
        return Robolectric.buildActivity(Activity_Pesquisa_Produto.class,
                new Intent(ctx, Activity_Pesquisa_Produto.class).putExtra("pedido", pedido)).setup().get();
    }

    /** Toca no grupo assim que a lista de grupos o mostra. */
    private static void tocaGrupo(Activity_Pesquisa_Produto tela, String nome) {
        // Groups arrive from the server, so this polls until the name shows up and then looks up
        // its position again. The null view and id 0 mean the click listener receives only the
        // position.
        ListView lista = tela.getSupportFragmentManager().findFragmentByTag("grupos").getView().findViewById(R.id.lstGrupo);
        espera(() -> posicao(lista, nome) >= 0);
        lista.performItemClick(null, posicao(lista, nome), 0);
    }

    /**
     * Returns -1 when the name is absent or the list is still empty; every item is assumed to be a
     * Grupo.
     */
    private static int posicao(ListView lista, String nome) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (nome.equals(((Grupo) lista.getAdapter().getItem(i)).getDescricao())) return i;
        }
        return -1;
    }

    /** A folha de produtos aberta, depois que os produtos chegaram. */
    private static Fragment_Produtos folha(Activity_Pesquisa_Produto tela) {
        // Polls until the fragment tagged "produtos" exists, has a view and its grid has an
        // adapter, then fetches it again because the lambda's local cannot leave it. Each call
        // looks it up anew, so after a dismiss the next call finds the sheet that opens for the
        // next group.
        espera(() -> {
            Fragment_Produtos folha = (Fragment_Produtos) tela.getSupportFragmentManager().findFragmentByTag("produtos");
            return folha != null && folha.getView() != null && grade(folha).getAdapter() != null;
        });
        return (Fragment_Produtos) tela.getSupportFragmentManager().findFragmentByTag("produtos");
    }

    private static RecyclerView grade(Fragment_Produtos folha) {
        return folha.getView().findViewById(R.id.lstProdutos);
    }

    /** A célula do produto como o adapter da grade a monta agora. */
    private static View celula(Fragment_Produtos folha, String nome) {
        ProdutosAdapter adapter = (ProdutosAdapter) grade(folha).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder of view type 0, bound and tested in turn until the
            // first match. Because the holder is new every time, a test must call celula again
            // after a click to see updated text, as the quantity checks do.
            ProdutosAdapter.ProdutoVH vh = adapter.createViewHolder(grade(folha), 0);
            adapter.bindViewHolder(vh, i);
            if (nome.equals(texto(vh.itemView, R.id.txtGridNome))) return vh.itemView;
        }
        throw new AssertionError(nome + " não está na grade");
    }

    /** Abre o carrinho e devolve a lista de itens do diálogo. */
    private static AlertDialog carrinho(Fragment_Produtos folha) {
        // Clicks the cart icon inside the sheet and returns whatever dialog was shown last, cast
        // to AlertDialog.
        folha.getView().findViewById(R.id.action_cart_root_fragment).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView itens(AlertDialog carrinho) {
        // Breadth-first walk from the dialog's decor view; the first ListView met is returned.
        List<View> pendentes = new ArrayList<>(List.of(carrinho.getWindow().getDecorView()));
        while (!pendentes.isEmpty()) {
            View v = pendentes.remove(0);
            if (v instanceof ListView) return (ListView) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pendentes.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("carrinho sem lista");
    }

    @Test
    public void mesaVaziaGrupoSubgrupoProdutoEditorCarrinhoEEnviar() {
        // Order for table 1, so the footer button sends items rather than billing.
        Activity_Pesquisa_Produto tela = abre(new Pedido(1));

        // Lanches -> X-Burger -> editor, com dois complementos escolhidos na sua tela
        tocaGrupo(tela, "Lanches");
        celula(folha(tela), "X-Burger").performClick();
        Activity_EditaItem editor = abrePedida(tela, Activity_EditaItem.class);
        // The order number survives the Parcel copy into the editor.
        assertEquals(1, ((Pedido) editor.getIntent().getSerializableExtra("pedido")).getNumero());
        editor.findViewById(R.id.btnAdicionais).performClick();
        Activity_Complementos complementos = abrePedida(editor, Activity_Complementos.class);
        ListView lstAcomp = complementos.findViewById(R.id.lstAcomp);
        // Bacon is clicked before Ovo, and the server check at the end expects the complements in
        // that same order.
        linha(lstAcomp, R.id.txtComlemento, "Bacon").findViewById(R.id.cbAcomp).performClick();
        linha(lstAcomp, R.id.txtComlemento, "Ovo").findViewById(R.id.cbAcomp).performClick();
        complementos.findViewById(R.id.btnConfirma).performClick();
        // The picker's result must reach the editor before the editor is confirmed; only then is
        // the editor's own result handed back to the search screen.
        devolve(editor, complementos);
        editor.findViewById(R.id.btnConfirmar).performClick();
        devolve(tela, editor);
        // The badge counts one item after the first confirmation.
        assertEquals("1", texto(folha(tela).getView(), R.id.txtCartBadgeFragment));
        // Closing the sheet lets the next tocaGrupo open a new one for the other group.
        folha(tela).dismiss();

        // Bebidas -> Sucos (subgrupo) -> Suco natural -> editor, com um sabor
        tocaGrupo(tela, "Bebidas");
        // Sucos is a subgroup, reached by tapping it in the same group list after Bebidas.
        tocaGrupo(tela, "Sucos");
        celula(folha(tela), "Suco natural").performClick();
        editor = abrePedida(tela, Activity_EditaItem.class);
        editor.findViewById(R.id.btnSabores).performClick();
        Activity_Sabores sabores = abrePedida(editor, Activity_Sabores.class);
        linha(sabores.findViewById(R.id.lstSabores), R.id.txtSabores, "Laranja").findViewById(R.id.cbSabores).performClick();
        sabores.findViewById(R.id.btnConfirma).performClick();
        devolve(editor, sabores);
        editor.findViewById(R.id.btnConfirmar).performClick();
        devolve(tela, editor);

        AlertDialog carrinho = carrinho(folha(tela));
        ListView lista = itens(carrinho);
        // The cart shows both items, the burger and the juice.
        assertEquals(2, lista.getAdapter().getCount());
        linha(lista, R.id.txtDescricaoItem, "Suco natural");
        Button enviar = carrinho.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enviar", enviar.getText().toString());
        enviar.performClick();

        // Sending is asynchronous, so the test waits for the screen to finish; a returned count of
        // 0 new items means nothing was left unsent.
        espera(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertEquals(0, ((Pedido) shadowOf(tela).getResultIntent().getSerializableExtra("pedido")).getQtdeItensNovos());
        // The server holds the table's items in the order they were added, each carrying its
        // chosen complements or flavours and the attendant id.
        JsonNode itens = servidor.pedidoDaMesa(1).path("itens");
        assertEquals(2, itens.size());
        assertEquals("X-Burger", itens.get(0).path("descricao").asText());
        assertEquals("Bacon", itens.get(0).path("complementos").get(0).path("descricao").asText());
        assertEquals("Ovo", itens.get(0).path("complementos").get(1).path("descricao").asText());
        assertEquals(1, itens.get(0).path("idAtendente").asInt());
        assertEquals("Laranja", itens.get(1).path("sabores").get(0).path("descricao").asText());
    }

    @Test
    public void gruposRecusadosPeloServidorSaoAvisados() {
        // Saving a changed password makes the server refuse the group request, and the toast shows
        // the HTTP code 401.
        Configuracoes config = new Configuracoes(ctx);
        config.setSenha("trocada");
        config.salva();
        abre(new Pedido(1));
        espera(() -> ShadowToast.showedToast("Erro ao obter grupos. Código: 401"));
    }

    @Test
    public void pizzaAbreOMontadorEPedidoTransmitidoFechaATela() {
        Activity_Pesquisa_Produto tela = abre(new Pedido(6));
        tocaGrupo(tela, "Pizzas");
        celula(folha(tela), "PIZZA G").performClick();

        // A pizza product opens the composition screen instead of the item editor, carrying
        // product 3001 and order 6.
        Intent montador = shadowOf(tela).peekNextStartedActivityForResult().intent;
        assertEquals(Activity_Composicao_Pizza.class.getName(), montador.getComponent().getClassName());
        assertEquals(3001, ((Produto) montador.getSerializableExtra("produto")).getIdProduto());
        assertEquals(6, ((Pedido) montador.getSerializableExtra("pedido")).getNumero());

        // O editor (pelo montador) já enviou o pedido: a pesquisa o devolve e fecha
        shadowOf(tela).receiveResult(montador, Activity_EditaItem.RESULT_PEDIDO_TRANSMITIDO,
                new Intent().putExtra("pedido", new Pedido(6)));
        // When the composition screen reports RESULT_PEDIDO_TRANSMITIDO, the search screen
        // finishes at once with RESULT_OK.
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
    }

    @Test
    public void fichaMaisMenosCarrinhoEFaturarComOTotal() {
        // A new tab order opens the products sheet directly; its footer button reads Faturar and
        // stays disabled while the tab is empty.
        Activity_Pesquisa_Produto tela = abre(Pedido.novaFicha());
        Fragment_Produtos folha = folha(tela);
        View rodape = folha.getView();
        assertEquals("Faturar", texto(rodape, R.id.btnRodapeFaturar));
        assertFalse(rodape.findViewById(R.id.btnRodapeFaturar).isEnabled());

        // Add, plus and minus leave a quantity of 1; each celula call rebinds the cell, so each
        // click lands on current state.
        celula(folha, "Coca-Cola lata").findViewById(R.id.btnGridAdd).performClick();
        celula(folha, "Coca-Cola lata").findViewById(R.id.btnGridMais).performClick();
        celula(folha, "Coca-Cola lata").findViewById(R.id.btnGridMenos).performClick();
        assertEquals("1", texto(celula(folha, "Coca-Cola lata"), R.id.txtGridQtd));
        assertEquals("1", texto(rodape, R.id.txtCartBadgeFragment));
        // One can gives the footer total R$ 6,00, so a single can is priced at 6.00 here.
        assertEquals("R$ 6,00", texto(rodape, R.id.txtRodapeTotal));

        // O carrinho: excluir um item e +/- de outro mudam o pedido, o selo e o rodapé
        celula(folha, "Agua mineral").findViewById(R.id.btnGridAdd).performClick();
        // Two distinct products make two cart rows.
        ListView lista = itens(carrinho(folha));
        assertEquals(2, lista.getAdapter().getCount());
        // Deleting a row updates the open dialog's adapter in place, from 2 rows to 1, without
        // reopening the cart.
        linha(lista, R.id.txtDescricaoItem, "Agua mineral").findViewById(R.id.imgDelete).performClick();
        assertEquals(1, lista.getAdapter().getCount());
        linha(lista, R.id.txtDescricaoItem, "Coca-Cola lata").findViewById(R.id.btnMais).performClick();
        assertEquals("2", texto(rodape, R.id.txtCartBadgeFragment));
        // The plus in the cart gives 2 cans, and 2 × 6.00 = R$ 12,00 in the footer.
        assertEquals("R$ 12,00", texto(rodape, R.id.txtRodapeTotal));
        linha(lista, R.id.txtDescricaoItem, "Coca-Cola lata").findViewById(R.id.btnMenos).performClick();
        assertEquals("1", texto(rodape, R.id.txtCartBadgeFragment));
        // Closes the cart before clicking the footer button.
        ShadowDialog.getLatestDialog().dismiss();

        rodape.findViewById(R.id.btnRodapeFaturar).performClick();
        // Billing starts asynchronously, so the test waits until a request for a result appears.
        espera(() -> shadowOf(tela).peekNextStartedActivityForResult() != null);
        Intent faturamento = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(activity_faturamento.class.getName(), faturamento.getComponent().getClassName());
        Pedido ficha = (Pedido) faturamento.getSerializableExtra("pedido");
        // The balance equals the single remaining can, 6.00.
        assertEquals(6.0, ficha.getSaldo(), 0.001);
        // By the time billing opens, the tab already exists on the server under idPedidoFoods,
        // holding one item of quantity 1.
        JsonNode itens = servidor.pedido(ficha.getIdPedidoFoods()).path("itens");
        assertEquals(1, itens.size());
        assertEquals(1.0, itens.get(0).path("quantidade").asDouble(), 0);
    }

    @Test
    public void buscaNaFolhaFiltraPorNomeEPorCodigo() {
        // With this setting the sheet opens without tapping a group; for table order 7 the footer
        // button reads Enviar.
        Configuracoes config = new Configuracoes(ctx);
        config.setAbrirListaProdutos(true);
        config.salva();
        Fragment_Produtos folha = folha(abre(new Pedido(7)));
        assertEquals("Enviar", texto(folha.getView(), R.id.btnRodapeFaturar));
        EditText busca = folha.getView().findViewById(R.id.edit_search_product);

        // Lower-case "burger" matches X-Burger, so the name filter ignores case; "400" then
        // matches two products, and celula checks that each is present.
        busca.setText("burger");
        assertEquals(1, grade(folha).getAdapter().getItemCount());
        celula(folha, "X-Burger");
        busca.setText("400");
        assertEquals(2, grade(folha).getAdapter().getItemCount());
        celula(folha, "Batata frita");
        celula(folha, "Picanha na chapa (kg)");
    }

    @Test
    public void complementosVemMarcadosComAQuantidadeEVoltamEscolhidos() {
        // Bacon arrives already chosen, with quantity 2.
        ArrayList<Complemento> escolhidos = new ArrayList<>(List.of(new Complemento(1, "Bacon", 4.0, 2)));
        Intent intent = new Intent(ctx, Activity_Complementos.class).putExtra("idProduto", 2001L)
                .putExtra("complementosSelecionados", escolhidos);
        Activity_Complementos tela = Robolectric.buildActivity(Activity_Complementos.class, intent).setup().get();
        ListView lista = tela.findViewById(R.id.lstAcomp);

        View bacon = linha(lista, R.id.txtComlemento, "Bacon");
        // Product 2001 offers three complements; Bacon is checked with its quantity 2 and Ovo is
        // unchecked.
        assertEquals(3, lista.getAdapter().getCount());
        assertTrue(((CheckBox) bacon.findViewById(R.id.cbAcomp)).isChecked());
        assertEquals("2", texto(bacon, R.id.txtQtdeComplemento));
        assertFalse(((CheckBox) linha(lista, R.id.txtComlemento, "Ovo").findViewById(R.id.cbAcomp)).isChecked());
        linha(lista, R.id.txtComlemento, "Cheddar").findViewById(R.id.cbAcomp).performClick();
        tela.findViewById(R.id.btnConfirma).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        // The result keeps Bacon with quantity 2 first and appends the newly checked Cheddar.
        List<Complemento> devolvidos = (List<Complemento>) shadowOf(tela).getResultIntent().getSerializableExtra("complementos");
        assertEquals(2, devolvidos.size());
        assertEquals("Bacon", devolvidos.get(0).getDescricao());
        assertEquals(2, devolvidos.get(0).getQuantidade());
        assertEquals("Cheddar", devolvidos.get(1).getDescricao());

        // A second screen built from the same intent and closed with back reports RESULT_CANCELED.
        Activity_Complementos outra = Robolectric.buildActivity(Activity_Complementos.class, intent).setup().get();
        outra.onBackPressed();
        assertTrue(outra.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(outra).getResultCode());
    }

    @Test
    public void saboresVemMarcadosComOsDoItemEVoltamEscolhidos() {
        // The item is built from product 1010 as the server delivers it, with Limao already
        // chosen.
        ItemPedido item = new ItemPedido(produto(ctx, 1010));
        item.sabores.add(new Sabor(2, "Limao"));
        Intent intent = new Intent(ctx, Activity_Sabores.class).putExtra("item", item);
        Activity_Sabores tela = Robolectric.buildActivity(Activity_Sabores.class, intent).setup().get();
        ListView lista = tela.findViewById(R.id.lstSabores);

        View limao = linha(lista, R.id.txtSabores, "Limao");
        assertEquals(3, lista.getAdapter().getCount());
        assertTrue(((CheckBox) limao.findViewById(R.id.cbSabores)).isChecked());
        assertFalse(((CheckBox) linha(lista, R.id.txtSabores, "Laranja").findViewById(R.id.cbSabores)).isChecked());
        // Clicking Limao unchecks it and Abacaxi is checked, so the result holds Abacaxi alone.
        limao.findViewById(R.id.cbSabores).performClick();
        linha(lista, R.id.txtSabores, "Abacaxi").findViewById(R.id.cbSabores).performClick();
        tela.findViewById(R.id.btnConfirma).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        List<Sabor> devolvidos = (List<Sabor>) shadowOf(tela).getResultIntent().getSerializableExtra("sabores");
        assertEquals(1, devolvidos.size());
        assertEquals("Abacaxi", devolvidos.get(0).getDescricao());

        // Leaving with back gives RESULT_CANCELED rather than a list of flavours.
        Activity_Sabores outra = Robolectric.buildActivity(Activity_Sabores.class, intent).setup().get();
        outra.onBackPressed();
        assertTrue(outra.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(outra).getResultCode());
    }
}
