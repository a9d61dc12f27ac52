/*
 * Shows a full-height bottom sheet with a two-column product grid, a search box, a cart badge and
 * an optional total footer, all driven by the public pedido and grupo fields the caller sets
 * before showing it. For a ficha order, onCreateView first loads groups through consultaGrupos,
 * draws them as tabs and then loads the selected group's products through consulta; otherwise it
 * hides the tabs and loads products directly. Taps in the grid go through gridListenerImpl, which
 * stamps the selected group onto the product before passing it to the host activity's listeners.
 * After changing the order, the host calls atualizaGrade to redraw the grid, badge and footer.
 */
package com.beltato.foods;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.foods.adapters.GridSpacingItemDecoration;
import com.beltato.foods.adapters.ProdutosAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Grupo;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Fragment_Produtos extends BottomSheetDialogFragment {

    /**
     * Optional callbacks for the host activity; onAttach keeps them only if the context implements
     * this interface, so without it item removal and the footer button do nothing.
     */
    public interface GradeProdutosListener {
        void onRemoverProduto(Produto produto);
        void onFaturarClick();
    }

    /**
     * Optional like GradeProdutosListener; without it the cart icon stays visible but a click does
     * nothing.
     */
    public interface CarrinhoClickListener {
        void onCarrinhoClick();
    }

    private ProdutoSelecionadoListener listener;
    private GradeProdutosListener gradeListener;
    private CarrinhoClickListener carrinhoClickListener;
    /**
     * Set by the caller before the view is created; onCreateView copies it into grupoSelecionado,
     * and it is overwritten whenever a tab is chosen, so the caller can read back the last
     * selected group.
     */
    public Grupo grupo;
    private RecyclerView lstProdutos;
    private EditText editSearchProduct;
    private HorizontalScrollView scrollGrupoTabs;
    private LinearLayout llGrupoTabs;
    private List<Produto> produtos;
    private ProdutosAdapter mAdapter;
    /**
     * The order that the grid, badge and footer reflect; this fragment only reads it, while the
     * host changes it and then calls atualizaGrade.
     */
    public Pedido pedido;
    private Grupo grupoSelecionado;
    /**
     * Starts empty so that renderizaGrupoTabs draws no tabs until consultaGrupos replaces the
     * list.
     */
    private List<Grupo> grupos = new ArrayList<>();
    /**
     * True from the start of consulta until its callback runs; consultaGrupos checks it together
     * with produtos == null so that it never starts a second product query while one is running.
     */
    private boolean consultaProdutosEmAndamento;
    private FrameLayout cartRoot;
    private TextView txtCartBadge;
    private View rodapeProdutos;
    private TextView txtRodapeTotal;
    private TextView btnRodapeFaturar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_produtos, container, false);

        GridLayoutManager layout = new GridLayoutManager(getActivity(), 2 );

        lstProdutos = view.findViewById(R.id.lstProdutos);
        lstProdutos.setLayoutManager(layout);
        // The decoration uses the same span count of 2 as the layout manager, with 10 dp gaps and
        // no spacing at the outer edges.
        lstProdutos.addItemDecoration(new GridSpacingItemDecoration(2, dp(10), false));
        lstProdutos.setHasFixedSize(true);
        editSearchProduct = view.findViewById(R.id.edit_search_product);
        scrollGrupoTabs = view.findViewById(R.id.scrollGrupoTabs);
        llGrupoTabs = view.findViewById(R.id.llGrupoTabs);

        //Buscando o menu carrinho e o badge (no fragment)
        cartRoot = view.findViewById(R.id.action_cart_root_fragment);
        txtCartBadge = view.findViewById(R.id.txtCartBadgeFragment);

        // Working copy of the group, used by the product query, the tab highlight and aplicaGrupo.
        grupoSelecionado = grupo;
        // A ficha order cannot be dismissed by the user; onCreateDialog also routes the back key
        // to the activity.
        if (pedido != null && pedido.isFicha()) {
            setCancelable(false);
        }

        Configuracoes configuracoes = new Configuracoes(getActivity());
        // && binds before ||, so the footer shows for a ficha order, or whenever the
        // open-product-list setting is on, even with no order.
        boolean exibirRodape = pedido != null && pedido.isFicha() || configuracoes.isAbrirListaProdutos();

        //Nunca desativa o botão, apenas trata o click
        cartRoot.setVisibility(View.VISIBLE);
        atualizaBadge();
        cartRoot.setOnClickListener(v -> {
            if (carrinhoClickListener != null) {
                carrinhoClickListener.onCarrinhoClick();
            }
        });

        rodapeProdutos = view.findViewById(R.id.rodapeProdutos);
        txtRodapeTotal = view.findViewById(R.id.txtRodapeTotal);
        btnRodapeFaturar = view.findViewById(R.id.btnRodapeFaturar);
        if (exibirRodape) {
            rodapeProdutos.setVisibility(View.VISIBLE);
            // The same button reads "Faturar" for a ficha order and "Enviar" otherwise, and in
            // both cases it reports to onFaturarClick.
            btnRodapeFaturar.setText(pedido != null && pedido.isFicha() ? "Faturar" : "Enviar");
            btnRodapeFaturar.setOnClickListener(v -> {
                if (gradeListener != null) {
                    gradeListener.onFaturarClick();
                }
            });
        }
        // Runs even when the footer is hidden; it returns early until both the total view and
        // pedido exist.
        atualizaRodape();

        // Após view estar pronta, inicia consulta
        boolean ficha = pedido != null && pedido.isFicha();
        // Only ficha orders get group tabs; consultaGrupos then calls consulta itself, so the two
        // branches never query products twice.
        if(ficha){
            consultaGrupos();
        }else{
            scrollGrupoTabs.setVisibility(View.GONE);
            consulta();
        }

        // Listener de alteração de texto na busca de produtos
        editSearchProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters the list already loaded on every keystroke; no new request is sent.
                aplicaFiltroPesquisa();
            }
        });

        return view;
    }

    // Wrapper do método no adapter para aplicar o grupo selecionado
    private ProdutosAdapter.GridListener gridListenerImpl() {
        return new ProdutosAdapter.GridListener() {
            @Override
            public void onAdicionar(Produto produto) {
                // The group is stamped before the listener sees the product, so the host receives
                // the product tagged with the tab that was active when it was tapped.
                aplicaGrupo(produto);
                if (listener != null) {
                    listener.onProdutoSelecionado(produto);
                }
            }

            @Override
            public void onRemover(Produto produto) {
                aplicaGrupo(produto);
                if (gradeListener != null) {
                    gradeListener.onRemoverProduto(produto);
                }
            }
        };
    }

    // Método privado encapsulado para aplicar grupo no produto
    private void aplicaGrupo(Produto produto) {
        // With no group selected, the product keeps whatever group fields it already had.
        if (grupoSelecionado != null) {
            produto.setIdGrupo(grupoSelecionado.getIdGrupo());
            produto.setDescricaoGrupo(grupoSelecionado.getDescricao());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Resize mode shrinks the sheet when the keyboard opens, and the hidden state keeps
            // the keyboard closed when the sheet first appears.
            dialog.getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        dialog.setCanceledOnTouchOutside(false);

        if (pedido != null && pedido.isFicha()) {
            dialog.setCancelable(false);
            // The back key is consumed on key-up and handed to the activity, so the activity
            // decides how a ficha session ends instead of the sheet closing itself.
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    return true;
                }
                return false;
            });
        }

        // The sheet container can be found only once the dialog is shown, so its behavior is set
        // here; onStart repeats this together with the full-height layout.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet
            );
            if (bottomSheet != null) {
                configuraComportamentoBottomSheet(bottomSheet);
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet
            );
            if (bottomSheet != null) {
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                // MATCH_PARENT makes the sheet fill the screen height; together with the expanded
                // state it opens fully at once.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(layoutParams);
                configuraComportamentoBottomSheet(bottomSheet);
            }
        }
    }

    private void configuraComportamentoBottomSheet(FrameLayout bottomSheet) {
        // Locks the sheet open: it cannot be hidden, dragged or collapsed, so it closes only
        // through dialog cancel or the host.
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setHideable(false);
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(false);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    // A atividade que implementa esta interface será notificada
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // ProdutoSelecionadoListener is required, and attaching to a context without it throws
        // ClassCastException; the two checks below are optional.
        if (context instanceof ProdutoSelecionadoListener) {
            listener = (ProdutoSelecionadoListener) context;
        } else {
            throw new ClassCastException(context.toString() + " deve implementar ProdutoSelecionadoListener");
        }
        if (context instanceof CarrinhoClickListener) {
            carrinhoClickListener = (CarrinhoClickListener) context;
        }
        if (context instanceof GradeProdutosListener) {
            gradeListener = (GradeProdutosListener) context;
        }
    }

    /**
     * Gives the adapter the current pedido and redraws every item, then the badge and footer;
     * before the first product response mAdapter is null, so only the badge and footer change.
     */
    public void atualizaGrade(){
        if(mAdapter != null) {
            mAdapter.setPedido(pedido);
            mAdapter.notifyDataSetChanged();
        }
        atualizaBadge();

        atualizaRodape();
    }

    private void atualizaRodape() {
        if (txtRodapeTotal == null || pedido == null) return;
        Locale brasil = new Locale("pt", "BR");
        // Formats with the Brazilian locale, so a total of 12.5 shows as "R$ 12,50".
        txtRodapeTotal.setText(String.format(brasil, "R$ %.2f", pedido.getTotalNovos()));
        if (btnRodapeFaturar != null) {
            // Sending or billing is possible only while the order has at least one new unit.
            btnRodapeFaturar.setEnabled(pedido.getQtdeUnidadesNovas() > 0);
        }
    }

    protected void consulta(){
        // Without an activity there is no context for the progress dialog or the settings, so no
        // query is made.
        if (getActivity() == null) {
            return;
        }
        consultaProdutosEmAndamento = true;
        // Exibindo progress
        ProgressDialog dialog = ProgressDialog.show(getActivity(),
                "Aguarde...",
                "Consultando Produtos...");

        // A null id is sent when no group is selected.
        Long idGrupo = grupoSelecionado != null ? grupoSelecionado.getIdGrupo() : null;
        FoodsAPI foodsAPI = new FoodsAPI(new Configuracoes(getActivity()));
        foodsAPI.obtemProdutos(idGrupo, new Callback<List<Produto>>() {
            @Override
            public void onResponse(@NonNull Call<List<Produto>> call,
                                   @NonNull Response<List<Produto>> response) {
                // If the fragment has been detached in the meantime, the response is ignored.
                if (getActivity() == null) {
                    return;
                }
                consultaProdutosEmAndamento = false;
                //Fecha a barra de progresso.
                if(dialog.isShowing()) dialog.dismiss();

                //Recupera a lista de registros do Response
                produtos = response.body() != null ? response.body() : new ArrayList<>();

                // A new adapter is built on every response, so switching tabs replaces the whole
                // grid; it receives the order, the ficha flag and the group-stamping listener
                // before it is attached.
                mAdapter = new ProdutosAdapter(getActivity());
                mAdapter.setPedido(pedido);
                mAdapter.setFicha(pedido != null && pedido.isFicha());
                mAdapter.setGridListener(gridListenerImpl());
                lstProdutos.setAdapter(mAdapter);
                // Applies the current search text to the new list, so a search typed before a tab
                // switch stays in effect.
                aplicaFiltroPesquisa();
                atualizaRodape();

            }
            @Override
            public void onFailure(@NonNull Call<List<Produto>> call, @NonNull Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                // produtos is left unchanged, so after a failed first load it stays null.
                consultaProdutosEmAndamento = false;
                //Fecha a barra de progresso.
                if(dialog.isShowing()) dialog.dismiss();

                //Mensagem de alerta em caso de Fail.
                showToast(t.getMessage());
            }
        });
    }

    private void consultaGrupos(){
        if (getActivity() == null) {
            return;
        }
        FoodsAPI foodsAPI = new FoodsAPI(new Configuracoes(getActivity()));
        foodsAPI.obtemGrupos(0L, new Callback<List<Grupo>>() {
            @Override
            public void onResponse(@NonNull Call<List<Grupo>> call,
                                   @NonNull Response<List<Grupo>> response) {
                if (getActivity() == null) {
                    return;
                }
                grupos = response.body() != null ? response.body() : new ArrayList<>();
                // With no groups, the tabs are hidden and products load for whatever group is
                // already set, unless they are loaded or a query is running.
                if (grupos.isEmpty()) {
                    scrollGrupoTabs.setVisibility(View.GONE);
                    if (produtos == null && !consultaProdutosEmAndamento) {
                        consulta();
                    }
                    return;
                }

                // With no group chosen beforehand, the first group is selected; selecionaGrupo
                // draws the tabs and runs the query itself, so the checks below are skipped.
                if (grupoSelecionado == null) {
                    selecionaGrupo(grupos.get(0), true);
                    return;
                }

                // A group chosen beforehand is highlighted, and products load only once.
                renderizaGrupoTabs();
                if (produtos == null && !consultaProdutosEmAndamento) {
                    consulta();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Grupo>> call, @NonNull Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                // On failure the sheet falls back to the same path as an empty group list.
                scrollGrupoTabs.setVisibility(View.GONE);
                if (produtos == null && !consultaProdutosEmAndamento) {
                    consulta();
                }
            }
        });
    }

    /**
     * Updates both the working and the public group and redraws the tabs so the highlight moves;
     * tab clicks pass true, so tapping the current tab again also reloads.
     */
    private void selecionaGrupo(Grupo novoGrupo, boolean recarregarProdutos) {
        grupoSelecionado = novoGrupo;
        grupo = novoGrupo;
        renderizaGrupoTabs();
        if (recarregarProdutos) {
            consulta();
        }
    }

    private void renderizaGrupoTabs() {
        if (getActivity() == null || llGrupoTabs == null || scrollGrupoTabs == null) {
            return;
        }
        // Tabs are rebuilt from scratch on every call rather than updated, so each click listener
        // captures a group from the current list.
        llGrupoTabs.removeAllViews();
        for (Grupo itemGrupo : grupos) {
            TextView tab = new TextView(getActivity());
            tab.setText(itemGrupo.getDescricao());
            tab.setSingleLine(true);
            tab.setEllipsize(android.text.TextUtils.TruncateAt.END);
            tab.setTextSize(13);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(14), dp(7), dp(14), dp(7));

            boolean selecionado = mesmoGrupo(itemGrupo, grupoSelecionado);
            tab.setTextColor(Color.WHITE);
            // Only the background marks the selected tab; the text is white in both states.
            tab.setBackgroundResource(selecionado
                    ? R.drawable.bg_grupo_tab_selected
                    : R.drawable.bg_grupo_tab_unselected);
            tab.setOnClickListener(v -> selecionaGrupo(itemGrupo, true));

            // Every tab is 104 dp wide, so long names are cut to a single line with an ellipsis at
            // the end.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(104),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, dp(8), 0);
            llGrupoTabs.addView(tab, params);
        }
        scrollGrupoTabs.setVisibility(View.VISIBLE);
    }

    private boolean mesmoGrupo(Grupo a, Grupo b) {
        // False when either group is null, so no tab is highlighted while nothing is selected.
        return a != null && b != null && a.getIdGrupo() == b.getIdGrupo();
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density and rounds the result: 10 dp at density 2.75
        // gives 27.5, which rounds to 28 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }


    // Método para aplicar o filtro de pesquisa na lista de produtos
    private void aplicaFiltroPesquisa() {

        // There is nothing to filter until the first product response has created both the adapter
        // and the list.
        if (mAdapter == null || produtos == null) {
            return;
        }
        List<Produto> listaFiltrada = new ArrayList<>();

        // Lower-cased like the descriptions below, so matching ignores case.
        String busca = editSearchProduct.getText().toString().toLowerCase();

        if (busca.isEmpty()) {
            listaFiltrada.addAll(produtos);
        } else {
            // Filtra por descrição ou pelo ID digitado
            for (Produto p : produtos) {
                boolean matchDesc = (p.getDescricao() != null && p.getDescricao().toLowerCase().contains(busca));
                // The id matches as a substring of its decimal text: typing 12 matches ids 12, 112
                // and 120.
                boolean matchId = String.valueOf(p.getIdProduto()).contains(busca);
                if (matchDesc || matchId) {
                    listaFiltrada.add(p);
                }
            }
        }
        // The adapter always gets a new list, so filtering never changes the full produtos list.
        mAdapter.setProdutos(listaFiltrada);
    }

    private void showToast(String mensagem) {
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), mensagem, Toast.LENGTH_LONG).show();
    }



    /**
     * Public so the host can refresh only the count; it shows the number of new units, hides at
     * zero, and does nothing before the view exists or while there is no order.
     */
    public void atualizaBadge(){

        if (txtCartBadge != null && pedido != null) {
            int qtd = pedido.getQtdeUnidadesNovas();
            if (qtd > 0) {
                txtCartBadge.setVisibility(View.VISIBLE);
                txtCartBadge.setText(String.valueOf(qtd));
            } else {
                txtCartBadge.setVisibility(View.GONE);
            }
        }

    }

}
