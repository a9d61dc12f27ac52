/*
 * Guides the user through building one pizza order item in four steps: dough, crust, flavours and
 * summary. The options come from a composition fetched from the API for the product passed in the
 * Intent, and composicao stays null until that response arrives. Selection state lives on the
 * option objects themselves, set by the click handlers and read back by validation, pricing, the
 * summary and montaItem. The buttons and the back key move etapaAtual up or down, and exibeEtapa
 * redraws after each move. From the summary, the built ItemPedido goes to Activity_EditaItem, and
 * any result other than cancel is passed back to this activity's caller.
 */
package com.beltato.foods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltato.foods.adapters.OpcaoPizzaAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.BordaPizza;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.ComposicaoPizza;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.MassaPizza;
import com.beltato.foods.models.OpcaoPizza;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.PizzaPedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.models.Sabor;
import com.beltato.foods.models.SaborPizza;
import com.beltato.foods.models.SaborPizzaPedido;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Activity_Composicao_Pizza extends Activity {

    /**
     * Request code for Activity_EditaItem, matched again in onActivityResult.
     */
    private static final int RETORNO_QUANTIDADE = 10;
    /**
     * Step values must stay consecutive from 0: proximaEtapa and etapaAnterior step by one, and
     * exibeEtapa indexes its titles array with them.
     */
    private static final int ETAPA_MASSA = 0;
    private static final int ETAPA_BORDA = 1;
    private static final int ETAPA_SABORES = 2;
    private static final int ETAPA_RESUMO = 3;

    private TextView txtTitulo;
    private TextView txtEtapas;
    private TextView txtResumo;
    private EditText edtObservacao;

    private LinearLayout pnlMassa;
    private LinearLayout pnlBorda;
    private LinearLayout pnlSabores;
    private View pnlResumo;
    private LinearLayout pnlNavegacao;

    private Button btnAnterior;
    private Button btnProximo;

    private OpcaoPizzaAdapter massasAdapter;
    private OpcaoPizzaAdapter bordasAdapter;
    private OpcaoPizzaAdapter saboresAdapter;

    private Pedido pedido;
    private Produto produto;
    private ComposicaoPizza composicao;

    private int etapaAtual;
    /**
     * Comes from the composition's size. It stays 0 when the response has no size, and
     * onSaborClick then refuses every flavour.
     */
    private int limiteSabores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composicao_pizza);

        // Both extras are read before initViews, because the title and the composition request
        // both use produto.
        pedido = (Pedido) getIntent().getSerializableExtra("pedido");
        produto = (Produto) getIntent().getSerializableExtra("produto");

        initViews();
        carregaComposicao();
    }

    private void initViews() {
        txtTitulo = findViewById(R.id.txtTitulo);
        txtEtapas = findViewById(R.id.txtEtapas);
        txtResumo = findViewById(R.id.txtResumo);
        edtObservacao = findViewById(R.id.edtObservacao);

        pnlMassa = findViewById(R.id.pnlMassa);
        pnlBorda = findViewById(R.id.pnlBorda);
        pnlSabores = findViewById(R.id.pnlSabores);
        pnlResumo = findViewById(R.id.pnlResumo);
        pnlNavegacao = findViewById(R.id.pnlNavegacao);

        btnAnterior = findViewById(R.id.btnAnterior);
        btnProximo = findViewById(R.id.btnProximo);

        txtTitulo.setText(produto.getDescricao());

        massasAdapter = new OpcaoPizzaAdapter(this);
        bordasAdapter = new OpcaoPizzaAdapter(this);
        saboresAdapter = new OpcaoPizzaAdapter(this);

        // Massa and borda clicks index straight into the composition lists, so adapter positions
        // are taken to match those lists. Flavours go through the adapter instead, because the
        // search filter changes their positions.
        massasAdapter.setOnOpcaoClickListener((sender, position) -> onMassaOuBordaClick(composicao.getMassas(), position));
        bordasAdapter.setOnOpcaoClickListener((sender, position) -> onMassaOuBordaClick(composicao.getBordas(), position));
        saboresAdapter.setOnOpcaoClickListener((sender, position) -> onSaborClick(position));

        ListView lstMassas = findViewById(R.id.lstMassas);
        ListView lstBordas = findViewById(R.id.lstBordas);
        ListView lstSabores = findViewById(R.id.lstSabores);

        lstMassas.setAdapter(massasAdapter);
        lstBordas.setAdapter(bordasAdapter);
        lstSabores.setAdapter(saboresAdapter);

        btnAnterior.setOnClickListener(view -> etapaAnterior());
        btnProximo.setOnClickListener(view -> proximaEtapa());

        EditText edtPesquisaSabor = findViewById(R.id.edtPesquisaSabor);
        edtPesquisaSabor.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, and also when exibeEtapa clears the field, which
                // restores the full flavour list.
                filterSabores(s.toString());
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
    }

    private void filterSabores(String text) {
        // The guard matters because typing can happen before the composition has loaded.
        if (composicao != null && composicao.getSabores() != null) {
            if (text.isEmpty()) {
                saboresAdapter.setOpcoes(composicao.getSabores());
            } else {
                // The matching is a case-insensitive substring search. The filtered list holds the
                // same SaborPizza objects as the composition, so a flavour picked while filtered
                // is still counted by qtdeSaboresSelecionados, which walks the full list.
                List<SaborPizza> filtered = new ArrayList<>();
                for (SaborPizza sabor : composicao.getSabores()) {
                    if (sabor.getDescricao().toLowerCase().contains(text.toLowerCase())) {
                        filtered.add(sabor);
                    }
                }
                saboresAdapter.setOpcoes(filtered);
            }
        }
    }

    private void carregaComposicao() {
        final ProgressDialog progDlg = ProgressDialog.show(this, "Aguarde...", "Consultando composicao...");
        FoodsAPI api = new FoodsAPI(new Configuracoes(this));
        api.obtemPizza(produto.getIdProduto(), new Callback<ComposicaoPizza>() {
            @Override
            public void onResponse(Call<ComposicaoPizza> call, Response<ComposicaoPizza> response) {
                // The dialog is dismissed in both callbacks, before any finish, so it never
                // outlives the activity.
                progDlg.dismiss();
                // An error status or an empty body means the product has nothing to compose, so
                // the screen closes instead of showing empty steps.
                if (!response.isSuccessful() || response.body() == null) {
                    showToast("Produto sem composicao de pizza configurada.");
                    finish();
                    return;
                }
                composicao = response.body();
                exibeComposicao();
            }

            @Override
            public void onFailure(Call<ComposicaoPizza> call, Throwable t) {
                progDlg.dismiss();
                showToast(t.getMessage());
                finish();
            }
        });
    }

    private void exibeComposicao() {
        // Without a size, the title keeps the product description set in initViews.
        if (composicao.getTamanho() != null) {
            limiteSabores = composicao.getTamanho().getLimiteSabores();
            txtTitulo.setText("PIZZA " + composicao.getTamanho().getDescricao());
        }
        massasAdapter.setOpcoes(composicao.getMassas());
        bordasAdapter.setOpcoes(composicao.getBordas());
        saboresAdapter.setOpcoes(composicao.getSabores());

        // When only one massa or borda is offered it is selected up front, so the user can just
        // press Proximo.
        preSelecionaUnica(composicao.getMassas(), massasAdapter);
        preSelecionaUnica(composicao.getBordas(), bordasAdapter);

        // Every load restarts the wizard at the first step.
        etapaAtual = ETAPA_MASSA;
        exibeEtapa();
    }

    private void preSelecionaUnica(List<? extends OpcaoPizza> opcoes, OpcaoPizzaAdapter adapter) {
        if (opcoes != null && opcoes.size() == 1) {
            opcoes.get(0).setSelecionado(true);
            adapter.notifyDataSetChanged();
        }
    }

    private void onMassaOuBordaClick(List<? extends OpcaoPizza> opcoes, int position) {
        OpcaoPizza opcao = opcoes.get(position);
        // Works like a radio group that can also be cleared. Clicking the selected option leaves
        // nothing selected, and clicking another one leaves only that option selected. The choice
        // is read before the reset loop, which would otherwise always make it false.
        boolean seleciona = !opcao.isSelecionado();
        for (OpcaoPizza item : opcoes) {
            item.setSelecionado(false);
        }
        if (seleciona) {
            opcoes.get(position).setSelecionado(true);
        }
        // Both adapters are refreshed because this handler serves either list.
        massasAdapter.notifyDataSetChanged();
        bordasAdapter.notifyDataSetChanged();
    }

    private void onSaborClick(int position) {
        SaborPizza sabor = (SaborPizza) saboresAdapter.getItem(position);
        if (sabor.isSelecionado()) {
            sabor.setSelecionado(false);
        } else if (qtdeSaboresSelecionados() < limiteSabores) {
            sabor.setSelecionado(true);
        } else {
            showToast(String.format("Quantidade maxima de sabores atingida (%d/%d)", qtdeSaboresSelecionados(), limiteSabores));
        }
        saboresAdapter.notifyDataSetChanged();
    }

    private void proximaEtapa() {
        // Forward movement is blocked until the current step is complete.
        if (!etapaValida()) {
            return;
        }
        // On the summary step, Proximo opens the item editor and does not change steps.
        if (etapaAtual == ETAPA_RESUMO) {
            abreEdicaoItem();
            return;
        }
        if (etapaAtual < ETAPA_RESUMO) {
            etapaAtual++;
            exibeEtapa();
        }
    }

    private void etapaAnterior() {
        // Going back from the first step leaves the screen.
        if (etapaAtual == ETAPA_MASSA) {
            finish();
            return;
        }
        etapaAtual--;
        exibeEtapa();
    }

    private boolean etapaValida() {
        // A step whose option list is empty passes without a selection, so a pizza with no crusts
        // offered can still go forward.
        if (etapaAtual == ETAPA_MASSA && !composicao.getMassas().isEmpty() && selecionada(composicao.getMassas()) == null) {
            showToast("Selecione a massa.");
            return false;
        }
        if (etapaAtual == ETAPA_BORDA && !composicao.getBordas().isEmpty() && selecionada(composicao.getBordas()) == null) {
            showToast("Selecione a borda.");
            return false;
        }
        if (etapaAtual == ETAPA_SABORES && qtdeSaboresSelecionados() == 0) {
            showToast("Selecione ao menos um sabor.");
            return false;
        }
        return true;
    }

    private void exibeEtapa() {
        pnlMassa.setVisibility(etapaAtual == ETAPA_MASSA ? View.VISIBLE : View.GONE);
        pnlBorda.setVisibility(etapaAtual == ETAPA_BORDA ? View.VISIBLE : View.GONE);
        pnlSabores.setVisibility(etapaAtual == ETAPA_SABORES ? View.VISIBLE : View.GONE);
        pnlResumo.setVisibility(etapaAtual == ETAPA_RESUMO ? View.VISIBLE : View.GONE);
        pnlNavegacao.setVisibility(View.VISIBLE);
        
        // The flavour search is cleared whenever the flavour step is not shown, so coming back
        // shows every flavour again.
        if (etapaAtual != ETAPA_SABORES) {
            EditText edtPesquisaSabor = findViewById(R.id.edtPesquisaSabor);
            if (edtPesquisaSabor != null) {
                edtPesquisaSabor.setText("");
            }
        }

        String[] titulos = new String[] { "Massa", "Borda", "Sabores", "Resumo" };
        // For etapaAtual 2 this shows "3 de 4  |  Sabores".
        txtEtapas.setText(String.format("%d de 4  |  %s", etapaAtual + 1, titulos[etapaAtual]));

        btnAnterior.setText(etapaAtual == ETAPA_MASSA ? "Voltar" : "Anterior");
        btnProximo.setText("Proximo");

        // The summary is rebuilt each time it is entered, so it reflects any changes made on
        // earlier steps.
        if (etapaAtual == ETAPA_RESUMO) {
            atualizaResumo();
        }
    }

    private int qtdeSaboresSelecionados() {
        int qtde = 0;
        for (SaborPizza sabor : composicao.getSabores()) {
            if (sabor.isSelecionado()) {
                qtde++;
            }
        }
        return qtde;
    }

    /**
     * Returns the first selected option, or null if none is selected. The click handler keeps at
     * most one selected.
     */
    private OpcaoPizza selecionada(List<? extends OpcaoPizza> opcoes) {
        for (OpcaoPizza opcao : opcoes) {
            if (opcao.isSelecionado()) {
                return opcao;
            }
        }
        return null;
    }

    /**
     * Each selected flavour adds its price divided by the flavour count, rounded to two decimals,
     * and the massa and borda prices are added after that. Three flavours at 50, 40 and 45 give
     * 16.67 + 13.33 + 15.00 = 45.00 before massa and borda.
     */
    private double calculaTotalUnitario() {
        int qtdeSabores = qtdeSaboresSelecionados();
        double total = 0;
        // The guard avoids dividing by zero when no flavour is selected.
        if (qtdeSabores > 0) {
            for (SaborPizza sabor : composicao.getSabores()) {
                if (sabor.isSelecionado()) {
                    total += com.beltato.foods.Util.Currency.roundABNT(sabor.getPreco() / qtdeSabores, 2);
                }
            }
        }
        OpcaoPizza massa = selecionada(composicao.getMassas());
        if (massa != null) {
            total += massa.getPreco();
        }
        OpcaoPizza borda = selecionada(composicao.getBordas());
        if (borda != null) {
            total += borda.getPreco();
        }
        return total;
    }

    private void atualizaResumo() {
        // Skipped until the composition exists, because every line below reads from it.
        if (composicao == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Complementos\n");
        adicionaOpcaoResumo(sb, selecionada(composicao.getMassas()), "Massa ");
        adicionaOpcaoResumo(sb, selecionada(composicao.getBordas()), "Borda ");
        sb.append("\nSabores\n");
        int qtdeSabores = qtdeSaboresSelecionados();
        for (SaborPizza sabor : composicao.getSabores()) {
            if (!sabor.isSelecionado()) {
                continue;
            }
            // A single flavour is shown as "1", and n flavours as "1/n" each. The per-flavour
            // value uses the same rounding as calculaTotalUnitario, so the listed lines add up to
            // the flavour part of the total.
            String fracao = qtdeSabores == 1 ? "1" : "1/" + qtdeSabores;
            double valor = com.beltato.foods.Util.Currency.roundABNT(sabor.getPreco() / qtdeSabores, 2);
            sb.append(fracao).append(" ").append(sabor.getDescricao()).append("  R$ ").append(com.beltato.foods.Util.Currency.toString(valor)).append("\n");
        }
        double total = calculaTotalUnitario();
        sb.append("\nTotal  R$ ").append(com.beltato.foods.Util.Currency.toString(total));
        txtResumo.setText(sb.toString());
    }

    private void adicionaOpcaoResumo(StringBuilder sb, OpcaoPizza opcao, String prefixo) {
        if (opcao == null) {
            return;
        }
        // Produces a line such as "1 x Massa <description>  R$ <price>".
        sb.append("1 x ").append(prefixo).append(opcao.getDescricao()).append("  R$ ").append(com.beltato.foods.Util.Currency.toString(opcao.getPreco())).append("\n");
    }

    private void abreEdicaoItem() {
        ArrayList<ItemPedido> itens = new ArrayList<>();
        // The item is sent as a one-element list under "itensPizza", along with the order and the
        // product.
        itens.add(montaItem());
        Intent it = new Intent(this, Activity_EditaItem.class);
        it.putExtra("pedido", pedido);
        it.putExtra("produto", produto);
        it.putExtra("itensPizza", itens);
        startActivityForResult(it, RETORNO_QUANTIDADE);
    }

    private ItemPedido montaItem() {
        SharedPreferences prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE);
        ItemPedido item = new ItemPedido(produto);
        // Attendant id and commission rate come from the session preferences, and both default to
        // 0 when missing.
        item.setIdAtendente(prefs.getInt("idAtendente", 0));
        item.setTaxaServico(prefs.getFloat("percComissao", 0));
        item.setQuantidade(1);
        item.setObservacao(edtObservacao.getText().toString().trim());

        List<Complemento> complementos = new ArrayList<>();
        PizzaPedido pizza = new PizzaPedido();

        OpcaoPizza massa = selecionada(composicao.getMassas());
        if (massa != null) {
            // Massa and borda are recorded twice: as priced complements shown on the item, and as
            // ids on the PizzaPedido. The casts assume the massa list holds MassaPizza objects and
            // the borda list holds BordaPizza objects.
            complementos.add(new Complemento(0, "MASSA " + massa.getDescricao(), massa.getPreco(), 1));
            pizza.setIdMassa(((MassaPizza) massa).getIdMassa());
        }
        OpcaoPizza borda = selecionada(composicao.getBordas());
        if (borda != null) {
            complementos.add(new Complemento(0, "BORDA " + borda.getDescricao(), borda.getPreco(), 1));
            pizza.setIdBorda(((BordaPizza) borda).getIdBorda());
        }
        item.complementos = complementos;

        int qtdeSabores = qtdeSaboresSelecionados();
        double valorSabores = 0;
        // Each selected flavour gets a display entry named with its fraction and carrying its
        // rounded share, plus an id entry on the pizza. The rounding matches the summary.
        for (SaborPizza sabor : composicao.getSabores()) {
            if (sabor.isSelecionado()) {
                double valorSabor = com.beltato.foods.Util.Currency.roundABNT(sabor.getPreco() / qtdeSabores, 2);
                valorSabores += valorSabor;
                String fracao = qtdeSabores == 1 ? "1" : "1/" + qtdeSabores;
                item.sabores.add(new Sabor((int) sabor.getIdSabor(), fracao + " " + sabor.getDescricao(), valorSabor));
                pizza.getSabores().add(new SaborPizzaPedido(sabor.getIdSabor()));
            }
        }

        // The unit value is set to the sum of the flavour shares only. Massa and borda prices are
        // carried in the complements list.
        item.setValorUnitario(valorSabores);
        item.pizza = pizza;
        return item;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor returns the user to the summary. Any other result is passed up
        // unchanged and this screen closes.
        if (requestCode == RETORNO_QUANTIDADE && resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key moves back one step, and only closes the screen from the first step.
        etapaAnterior();
    }
}
