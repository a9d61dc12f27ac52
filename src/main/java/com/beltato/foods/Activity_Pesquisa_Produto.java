package com.beltato.foods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.beltato.foods.adapters.ItensPendentesAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Grupo;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.ui.BaseActivity;
import com.beltato.foods.ui.EnvioPedidoCallback;

import java.util.List;

/**
 * Pesquisa de produtos: grupos (Fragment_Grupos) e a folha de produtos do grupo escolhido
 * (Fragment_Produtos). Os produtos escolhidos entram no pedido recebido no extra "pedido".
 */
public class Activity_Pesquisa_Produto extends BaseActivity implements Fragment_Grupos.GrupoSelecionadoListener,
        ProdutoSelecionadoListener, Fragment_Produtos.GradeProdutosListener, Fragment_Produtos.CarrinhoClickListener,
        ItensPendentesAdapter.ItemRemovidoListener, EnvioPedidoCallback.EnvioPedidoListener {

    private static final int RETORNO_ITEM = 1;
    private static final int RETORNO_FATURAMENTO = 2;

    private Pedido pedido;
    private Fragment_Produtos fragmentProdutos;
    private ItensPendentesAdapter itensPendentesAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds Fragment_Grupos, which starts loading the groups as it is created.
        setContentView(R.layout.activity_pesquisa_produto);

        pedido = (Pedido) getIntent().getSerializableExtra("pedido");

        // Fichas (venda included) and the "open the product list" setting skip the groups: the
        // sheet opens at once with no group, and fichas load their group tabs themselves.
        if (pedido.isFicha() || new Configuracoes(this).isAbrirListaProdutos()) {
            abreProdutos(null);
        }
    }

    @Override
    public void onGrupoSelecionado(Grupo grupo) {
        abreProdutos(grupo);
    }

    private void abreProdutos(Grupo grupo) {
        fragmentProdutos = new Fragment_Produtos();
        fragmentProdutos.grupo = grupo;
        fragmentProdutos.pedido = pedido;
        fragmentProdutos.show(getSupportFragmentManager(), "produtos");
    }

    @Override
    public void onProdutoSelecionado(Produto produto) {
        if (produto.isPizza()) {
            abreItem(Activity_Composicao_Pizza.class, produto);
        } else if (pedido.isFicha() && produto.getQtdeSabores() == 0 && produto.getQtdeComplementos() == 0) {
            // One plain unit, built as the item editor builds it; the ficha grid counts these.
            SharedPreferences sessao = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE);
            ItemPedido item = new ItemPedido(produto);
            item.setIdAtendente(sessao.getInt("idAtendente", 0));
            item.setTaxaServico(sessao.getFloat("percComissao", 0));
            pedido.adicionaItem(item);
            atualizaProdutos();
        } else {
            abreItem(Activity_EditaItem.class, produto);
        }
    }

    private void abreItem(Class<?> tela, Produto produto) {
        startActivityForResult(new Intent(this, tela)
                .putExtra("pedido", pedido)
                .putExtra("produto", produto), RETORNO_ITEM);
    }

    /**
     * Takes one unit off the last new plain item of the product: its quantity less one, or the
     * item itself when it had one.
     */
    @Override
    public void onRemoverProduto(Produto produto) {
        List<ItemPedido> novos = pedido.getNovosItens();
        for (int i = novos.size() - 1; i >= 0; i--) {
            ItemPedido item = novos.get(i);
            if (item.getIdProduto() == produto.getIdProduto() && item.complementos.isEmpty()
                    && item.sabores.isEmpty() && item.pizza == null) {
                if (item.getQuantidade() > 1) {
                    item.setQuantidade(item.getQuantidade() - 1);
                    pedido.totaliza();
                } else {
                    pedido.removeItem(item);
                }
                break;
            }
        }
        atualizaProdutos();
    }

    @Override
    public void onCarrinhoClick() {
        itensPendentesAdapter = new ItensPendentesAdapter(this, this);
        itensPendentesAdapter.setFichaMode(pedido.isFicha());
        itensPendentesAdapter.setItens(pedido.getNovosItens());
        ListView lstItens = new ListView(this);
        lstItens.setAdapter(itensPendentesAdapter);
        new AlertDialog.Builder(this)
                .setTitle("Itens do pedido")
                .setView(lstItens)
                .setNegativeButton("Fechar", null)
                .setPositiveButton(pedido.isFicha() ? "Faturar" : "Enviar", (dialog, which) -> onFaturarClick())
                .show();
    }

    @Override
    public void onItensRemovidos(List<ItemPedido> itens) {
        for (ItemPedido item : itens) {
            pedido.removeItem(item);
        }
        itensPendentesAdapter.setItens(pedido.getNovosItens());
        atualizaProdutos();
    }

    @Override
    public void onQuantidadeAlterada() {
        pedido.totaliza();
        atualizaProdutos();
    }

    /**
     * Enviar (mesas) sends the order and gives it back; Faturar (fichas and venda) sends the new
     * items, if any, and then opens billing.
     */
    @Override
    public void onFaturarClick() {
        if (pedido.isFicha() && pedido.getQtdeItensNovos() == 0) {
            abreFaturamento();
            return;
        }
        // Dismissed in onPedidoTransmitido or onErroTransmissao.
        progressDialog = ProgressDialog.show(this, "Aguarde...", "Enviando itens...");
        new FoodsAPI(new Configuracoes(this)).enviaPedido(pedido, new EnvioPedidoCallback(pedido, this));
    }

    @Override
    public void onPedidoTransmitido() {
        progressDialog.dismiss();
        if (pedido.isFicha()) {
            atualizaProdutos();
            abreFaturamento();
        } else {
            devolvePedido();
        }
    }

    @Override
    public void onErroTransmissao() {
        progressDialog.dismiss();
    }

    private void abreFaturamento() {
        startActivityForResult(new Intent(this, activity_faturamento.class).putExtra("pedido", pedido),
                RETORNO_FATURAMENTO);
    }

    /** Back hands a table's order, unsent items included, to the screen that asked for it. */
    @Override
    public void onBackPressed() {
        if (pedido.isFicha()) {
            super.onBackPressed();
        } else {
            devolvePedido();
        }
    }

    private void devolvePedido() {
        setResult(Activity.RESULT_OK, new Intent().putExtra("pedido", pedido));
        finish();
    }

    /**
     * Hands the current order to the sheet and refreshes its grid, badge and footer.
     */
    private void atualizaProdutos() {
        if (fragmentProdutos != null) {
            fragmentProdutos.pedido = pedido;
            fragmentProdutos.atualizaGrade();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RETORNO_FATURAMENTO) {
            new FechamentoPagamento(this, new FechamentoPagamento.Listener() {
                @Override
                public void onPagamentoRegistrado(Pedido pedidoPago) {
                    pedido = pedidoPago;
                    atualizaProdutos();
                }

                @Override
                public void onPedidoFechado(Pedido pedidoPago) {
                    // A ficha goes back to the Fichas screen; a venda starts the next sale.
                    if (!pedidoPago.isVenda()) {
                        finish();
                        return;
                    }
                    pedido = Pedido.novaVenda();
                    atualizaProdutos();
                }
            }).processa(pedido, resultCode, data);
            return;
        }
        // The editor (directly or through the pizza builder) returns the order with the new item.
        if (requestCode == RETORNO_ITEM && resultCode == Activity.RESULT_OK) {
            pedido = (Pedido) data.getSerializableExtra("pedido");
            atualizaProdutos();
        } else if (requestCode == RETORNO_ITEM && resultCode == Activity_EditaItem.RESULT_PEDIDO_TRANSMITIDO) {
            pedido = (Pedido) data.getSerializableExtra("pedido");
            devolvePedido();
        }
    }
}
