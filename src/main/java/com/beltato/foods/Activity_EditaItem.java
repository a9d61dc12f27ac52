/*
 * Dialog screen that builds one order item from the product passed in the launching Intent, lets
 * the user set its quantity and half-portion flag and pick add-ons and flavours, and then either
 * returns the order or sends it. onCreate reads the order, the product and an optional list of
 * pizza items, fills the summary rows, and registerEventHandlers wires the buttons. The add-on and
 * flavour screens report back through onActivityResult, which refreshes the summary through
 * atualizaDetalhes. Confirm and send both copy the form into the item with atualizaDadosItem and
 * then call inserirItem, which adds to the shared order at most once per screen. When itensPizza
 * is present, the screen only reviews an already composed pizza and sets its quantity.
 */
package com.beltato.foods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.beltato.foods.Util.Currency;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.ItensPedidoDisplayHelper;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.models.Sabor;
import com.beltato.foods.ui.BaseDialogActivity;
import com.beltato.foods.ui.EnvioPedidoCallback;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class Activity_EditaItem extends BaseDialogActivity implements EnvioPedidoCallback.EnvioPedidoListener {

    /**
     * Result code for an order that was sent to the server; 2 differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so callers can tell the cases apart.
     */
    public static int RESULT_PEDIDO_TRANSMITIDO = 2;

    ImageView imgComplementosChevron;
    ImageView imgSaboresChevron;
    EditText edtQtde;
    TextView imgMenos;
    TextView imgMais;
    TextView txtObservacao;
    SwitchCompat cbProdMeiaPorcao;
    LinearLayout btnEnviar;
    LinearLayout btnSabores;
    LinearLayout btnConfirmar;
    LinearLayout btnAdicionais;
    LinearLayout pnlObservacao;
    LinearLayout llMeiaPorcao;
    TextView txtComplementosContador;
    TextView txtComplementosDetalhes;
    TextView txtSaboresContador;
    TextView txtSaboresDetalhes;
    TextView txvTituloProduto;
    TextView txvSubtitulo;

    /**
     * Set by the first successful inserirItem, so pressing confirm or send again, for example
     * after a failed send, does not add the same item a second time.
     */
    private boolean itemJaEstaNoPedido;
    /**
     * Item built from the incoming product; it receives the add-on and flavour lists from the
     * child screens and the quantity and half-portion flag from atualizaDadosItem.
     */
    private ItemPedido item;
    /**
     * Order received through the Intent; items are added to it, and it is either returned to the
     * caller or sent to the server.
     */
    private Pedido pedido;
    /**
     * Pre-composed pizza items from the Intent; a non-null value switches the screen to
     * review-only mode, and the first entry supplies what is shown.
     */
    private List<ItemPedido> itensPizza;
    private ProgressDialog progressDialog;
    /**
     * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
     */
    private final int RETORNO_COMPLEMENTOS = 1;
    private final int RETORNO_SABORES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemJaEstaNoPedido = false;
        //Recebe toques fora da janela do diálogo
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        this.setContentView(R.layout.activity_edita_item);
        initViews();

        // The attendant id and commission percentage default to 0 when they are not stored in the
        // session, and both are stamped on the new item.
        SharedPreferences sessao = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        pedido = (Pedido) intent.getSerializableExtra("pedido");
        Produto produto = (Produto) intent.getSerializableExtra("produto");
        item = new ItemPedido(produto);
        item.setIdAtendente(sessao.getInt("idAtendente", 0));
        item.setTaxaServico(sessao.getFloat("percComissao", 0));

        // When the extra is absent this stays null, which is the normal single-product mode.
        this.itensPizza = (List<ItemPedido>) intent.getSerializableExtra("itensPizza");

        setTitle(produto.getDescricao());
        this.txvTituloProduto.setText(produto.getDescricao());
        cbProdMeiaPorcao.setText("");
        // Se o produto não utiliza sabores, oculta o botão
        if (produto.getQtdeSabores() == 0)
            btnSabores.setVisibility(View.GONE);
        // Verifica se o produto permite meia porção
        if (!produto.vendeMeiaPorcao())
            llMeiaPorcao.setVisibility(View.GONE);

        // In pizza mode the half-portion row is hidden, and both summary rows are forced visible
        // even for a product without flavours; their chevrons are hidden and the rows are made
        // non-clickable, because the composition is only reviewed here.
        if(itensPizza != null)  {
            llMeiaPorcao.setVisibility(View.GONE);
            btnAdicionais.setVisibility(View.VISIBLE);
            btnSabores.setVisibility(View.VISIBLE);
            btnAdicionais.setClickable(false);
            btnSabores.setClickable(false);
            imgComplementosChevron.setVisibility(View.GONE);
            imgSaboresChevron.setVisibility(View.GONE);
            txvSubtitulo.setText("Revise a composição e escolha a quantidade");
        }
        //Configurando quantidades fracionadas, caso o produto seja vendido fracionado.
        if (produto.vendeFracionado())
            edtQtde.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            edtQtde.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The starting quantity comes from the displayed item, so in pizza mode it is the first
        // pizza item's quantity; the cursor is then moved to the end of the text.
        this.edtQtde.setText(Currency.toString(this.itemExibido().getQuantidade()));
        this.edtQtde.setSelection(this.edtQtde.getText().length());
        this.edtQtde.clearFocus();
        //Mantém o teclado virtual oculto quando a tela for aberta
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The summary rows are filled from the same displayed item before the handlers are
        // registered.
        atualizaDetalhes();
        registerEventHandlers();
    }

    private void registerEventHandlers()  {
        //Ação do componente de imagem Mais
        this.imgMais.setOnClickListener(view -> {
            // Plus has no upper bound and keeps any fraction: 2.5 becomes 3.5.
            double qtdeAtual = getQuantidadeInformada();
            qtdeAtual = qtdeAtual +1;
            edtQtde.setText(Currency.toString(qtdeAtual));
        });
        this.imgMenos.setOnClickListener(view -> {
            double qtdeAtual = getQuantidadeInformada();
            // Minus never goes below 1: 3 becomes 2, 1.5 becomes 1 rather than 0.5, and 1 stays 1.
            qtdeAtual = Math.max(qtdeAtual - 1, 1);
            edtQtde.setText(Currency.toString(qtdeAtual));
        });
        this.edtQtde.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    // Runs on every layout pass and treats the keyboard as open when the hidden
                    // part of the root view is more than 15% of its height. With a root of 2000 px
                    // and a visible bottom at 1400, 600 > 300, so confirm and send are hidden
                    // until the keyboard closes.
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    edtQtde.getRootView()
                            .getWindowVisibleDisplayFrame(r);
                    int heightDiff = edtQtde.getRootView()
                        .getHeight() - r.bottom;
                    int visibility = View.VISIBLE;
                    if (heightDiff > edtQtde.getRootView()
                        .getHeight() * 0.15) { // if more than 15% of the screen
                        // Teclado vísivel
                        visibility = View.GONE;
                    }
                    btnEnviar.setVisibility(visibility);
                    btnConfirmar.setVisibility(visibility);
                });

        //Acão do botão de imagem adicionais
        this.btnAdicionais.setOnClickListener(view -> {
            // Passes the current add-on list so the child screen can show the current selection;
            // the answer comes back under RETORNO_COMPLEMENTOS.
            Intent intent = new Intent(this, Activity_Complementos.class);
            intent.putExtra("idProduto", item.getIdProduto());
            intent.putExtra("complementosSelecionados", (Serializable) item.complementos);
            startActivityForResult(intent, RETORNO_COMPLEMENTOS);
        });
        // Ação do botão de sabores
        this.btnSabores.setOnClickListener(view -> {
            Intent intent = new Intent(this, Activity_Sabores.class);
            // The whole item goes to the flavours screen, whose new flavour list comes back under
            // RETORNO_SABORES.
            intent.putExtra("item", item);
            startActivityForResult(intent, RETORNO_SABORES);
        });
        // setOnClickListener makes a view clickable again, so pizza mode turns both rows off here.
        this.btnAdicionais.setClickable(itensPizza == null);
        this.btnSabores.setClickable(itensPizza == null);
        this.btnConfirmar.setOnClickListener(view -> {
            // Confirm copies the form values into the item and inserts it; on success it returns
            // the order with RESULT_OK, and on a validation failure the dialog stays open with a
            // toast.
            atualizaDadosItem();
            if (inserirItem()) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("pedido", pedido));
                finish();
            }
        });
        this.btnEnviar.setOnClickListener(view -> {
            atualizaDadosItem();
            if (inserirItem()) {
                // Send inserts first, then shows a blocking progress dialog and posts the whole
                // order; this activity is passed as the listener, and its onPedidoTransmitido and
                // onErroTransmissao dismiss the dialog.
                progressDialog = ProgressDialog.show(this, "Aguarde...", "Enviando itens...");
                FoodsAPI api = new FoodsAPI(new Configuracoes(this));
                api.enviaPedido(this.pedido, new EnvioPedidoCallback(this.pedido, this));
            }
        });
    }

    /**
     * Binds every field to its layout view; it must run after setContentView and before any other
     * code in onCreate touches the views.
     */
    private void initViews()  {
        btnSabores = findViewById(R.id.btnSabores);
        btnConfirmar = findViewById(R.id.btnConfirmar);
        btnEnviar = findViewById(R.id.btnEnviar);
        btnAdicionais = findViewById(R.id.btnAdicionais);
        imgMenos = findViewById(R.id.imgMenos);
        imgMais = findViewById(R.id.imgMais);
        edtQtde = findViewById(R.id.edtQtde);
        llMeiaPorcao = findViewById(R.id.llMeiaPorcao);
        cbProdMeiaPorcao = findViewById(R.id.cbProdMeiaPorcao);
        txvTituloProduto = findViewById(R.id.txvTituloProduto);
        txvSubtitulo = findViewById(R.id.txvSubtitulo);
        txtComplementosContador = findViewById(R.id.txtComplementosContador);
        txtComplementosDetalhes = findViewById(R.id.txtComplementosDetalhes);
        txtSaboresContador = findViewById(R.id.txtSaboresContador);
        txtSaboresDetalhes = findViewById(R.id.txtSaboresDetalhes);
        txtObservacao = findViewById(R.id.txtObservacao);
        imgComplementosChevron = findViewById(R.id.imgComplementosChevron);
        imgSaboresChevron = findViewById(R.id.imgSaboresChevron);
        pnlObservacao = findViewById(R.id.pnlObservacao);
    }
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if(evt.getAction() == MotionEvent.ACTION_OUTSIDE){
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Only RESULT_OK updates the item; cancelling a child screen keeps the previous list. Both
       // lists are always written to item, never to a pizza item. Any exception, such as one from
       // a null data Intent, is shown as a toast.
       try {
           if (requestCode == RETORNO_COMPLEMENTOS) {
               if (resultCode == Activity.RESULT_OK) {
                   this.item.complementos = (List<Complemento>) data.getSerializableExtra("complementos");
                   atualizaDetalhes();
               }
           }
           if (requestCode == RETORNO_SABORES) {
               if (resultCode == Activity.RESULT_OK) {
                   this.item.sabores = (List<Sabor>) data.getSerializableExtra("sabores");
                   atualizaDetalhes();
               }
           }
       } catch (Exception ex)  {
           showToast("Erro : " + ex.toString());
       }
    }

    /**
     * Returns the first pizza item when the pizza list is non-empty; otherwise, including for an
     * empty list, it returns item.
     */
    private ItemPedido itemExibido() {
        return itensPizza != null && !itensPizza.isEmpty() ? itensPizza.get(0) : item;
    }

    private void atualizaDetalhes() {
        ItemPedido itemExibido = itemExibido();
        atualizaComplementos(itemExibido.complementos);
        atualizaSabores(itemExibido.sabores);

        String observacao = itemExibido.getObservacao();
        // The observation panel is shown only for non-blank text; null or text made only of spaces
        // hides it.
        boolean temObservacao = observacao != null && !observacao.trim().isEmpty();
        pnlObservacao.setVisibility(temObservacao ? View.VISIBLE : View.GONE);
        if (temObservacao) {
            txtObservacao.setText(observacao);
        }
    }

    private void atualizaComplementos(List<Complemento> complementos) {
        // A null list counts as 0. The counter reads "1 item" for one add-on and "N itens"
        // otherwise, including "0 itens".
        int qtd = complementos != null ? complementos.size() : 0;
        txtComplementosContador.setText(qtd == 1 ? "1 item" : qtd + " itens");
        if (qtd == 0) {
            txtComplementosDetalhes.setText("Toque para escolher");
            return;
        }

        // Builds one line per add-on: its quantity, then its description, then the price with two
        // decimals in the device locale only when the price is not zero. An add-on with quantity 2
        // and price 3.0 gives "2x  <description>    + R$ 3.00", with the locale's decimal
        // separator.
        StringBuilder detalhes = new StringBuilder();
        for (Complemento complemento : complementos) {
            detalhes.append(complemento.getQuantidade()).append("x  ")
                .append(complemento.getDescricao());
            if (complemento.getValor().doubleValue() != 0) {
                detalhes.append(String.format(Locale.getDefault(), "    + R$ %.2f", complemento.getValor()));
            }
            detalhes.append("\n");
        }
        // Drops the final newline; since qtd > 0 here, at least one newline was appended, so the
        // length is at least 1.
        detalhes.setLength(detalhes.length() - 1);
        txtComplementosDetalhes.setText(detalhes.toString());
    }

    private void atualizaSabores(List<Sabor> sabores) {
        // Same pattern as the add-ons but without a quantity: each flavour's description, with the
        // price appended only when it is not 0, and the final newline removed.
        int qtd = sabores != null ? sabores.size() : 0;
        txtSaboresContador.setText(qtd == 1 ? "1 sabor" : qtd + " sabores");
        if (qtd == 0) {
            txtSaboresDetalhes.setText("Toque para escolher");
            return;
        }

        StringBuilder detalhes = new StringBuilder();
        for (Sabor sabor : sabores) {
            detalhes.append(sabor.getDescricao());
            if (sabor.getValor() != 0) {
                detalhes.append(String.format(Locale.getDefault(), "    R$ %.2f", sabor.getValor()));
            }
            detalhes.append("\n");
        }
        detalhes.setLength(detalhes.length() - 1);
        txtSaboresDetalhes.setText(detalhes.toString());
    }

    @Override
    public void onBackPressed() {
      // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
      finish();
    }

    /**
     * Valida o item e o insere no pedido
     */
    private boolean inserirItem() {
        // Pizza mode skips validation. The first call scales the pizza items by the typed quantity
        // through escalaPizza and adds each one to the order; later calls only return true.
        if (this.itensPizza != null) {
            if (!this.itemJaEstaNoPedido)  {
                this.itemJaEstaNoPedido = true;
                double qtde = getQuantidadeInformada();
                ItensPedidoDisplayHelper.escalaPizza(itensPizza, qtde);
                for (ItemPedido itemPizza : itensPizza) {
                    this.pedido.adicionaItem(itemPizza);
                }
            }
            return true;
        }
        // For a single item, a failed validation shows its message, and false stops both confirm
        // and send; the item is added only on the first valid call.
        if (!this.item.validate()) {
            showToast(this.item.getValidationError());
            return false;
        }
        if (!this.itemJaEstaNoPedido)  {
            this.itemJaEstaNoPedido = true;
            this.pedido.adicionaItem(this.item);
        }
        return true;
    }

    private void atualizaDadosItem() {
        // Writes the typed quantity and the half-portion switch into item. In pizza mode item is
        // not what gets inserted; the quantity reaches the pizza items through inserirItem
        // instead.
        this.item.setQuantidade(getQuantidadeInformada());
        this.item.setMetadePorcao(this.cbProdMeiaPorcao.isChecked());
    }

    private double getQuantidadeInformada() {
        // Reads the text field on every call, so manual edits count as much as the plus and minus
        // buttons.
        return Currency.fromString(this.edtQtde.getText().toString());
    }

    @Override
    public void onPedidoTransmitido() {
        // On success the order is returned under RESULT_PEDIDO_TRANSMITIDO and the screen closes.
        progressDialog.dismiss();
        setResult(Activity_EditaItem.RESULT_PEDIDO_TRANSMITIDO, new Intent().putExtra("pedido", pedido));
        finish();
    }

    @Override
    public void onErroTransmissao() {
        // On failure only the progress dialog closes; the screen stays open, and
        // itemJaEstaNoPedido keeps a retry from adding the item again.
        progressDialog.dismiss();
    }
}
