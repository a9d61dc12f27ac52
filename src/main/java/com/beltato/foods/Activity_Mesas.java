/*
 * Shows the tables of the configured praca as a grid and opens the order of the table the user
 * taps or types. consulta fetches the list through FoodsAPI, keeps it in mesas, rebuilds the grid
 * adapter and counts statuses into the three summary buttons. onMesaClicada can find a table only
 * after a successful consulta has filled mesas. It then fetches that order and mostraMesa routes
 * it to product search or to the order screen, recording its number. Each onResume passes that
 * number to FoodsAPI.liberaMesa, starts payment synchronization, refreshes the pending-payments
 * banner from the local database and reloads the grid.
 */
package com.beltato.foods;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltato.foods.Util.DeviceUtils;
import com.beltato.foods.adapters.MesasGridViewAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.ui.BaseActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Activity_Mesas extends BaseActivity implements MesasGridViewAdapter.MesaClickListener {

    /**
     * Last list returned by obtemMesas; null until a successful response arrives, and localizaMesa
     * searches only this list.
     */
    private List<Pedido> mesas;
    private GridView grdMesas;
    private FoodsAPI api;
    private MesasGridViewAdapter mAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private EditText editSearchTable;
    private TextView txtAvisoPendencias;
    private Button btnLivres;
    private Button btnOcupadas;
    private Button btnPedidos;
    private Configuracoes configuracoes;
    /**
     * Set by mostraMesa just before leaving for another screen and never reset, so each onResume
     * hands it to liberaMesa again; on the first resume it is still 0.
     */
    private long ultimoNumeroMesaAberta = 0;

    private boolean isStoneAppAvailable() {
        return DeviceUtils.isStoneTerminal(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesas);

        grdMesas = findViewById(R.id.grdMesas);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        editSearchTable = findViewById(R.id.edit_search_table);
        txtAvisoPendencias = findViewById(R.id.txtAvisoPendencias);
        btnLivres = findViewById(R.id.btnLivres);
        btnOcupadas = findViewById(R.id.btnOcupadas);
        btnPedidos = findViewById(R.id.btnPedidos);
        // Pull-to-refresh reloads the grid through the same path as onResume and the menu refresh
        // item.
        swipeRefresh.setOnRefreshListener(this::consulta);
        configuracoes = new Configuracoes(this);
        // The configuration is set on FoodsAPI statically and also given to the instance this
        // screen uses for its requests.
        FoodsAPI.setConfig(configuracoes);
        api = new FoodsAPI(configuracoes);

        setupSearchTableListener();

        txtAvisoPendencias.setOnClickListener(view ->
                startActivity(new Intent(this, Activity_PagamentosPendentes.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, before the grid is reloaded by consulta at the end
        // of this method.
        FoodsAPI.liberaMesa(ultimoNumeroMesaAberta);
        new PaymentSynchronizationManager(this).startSynchronization();
        atualizarAvisoPendencias();
        consulta();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__mesas, menu);

        // Não exibe os itens de menu relativos a pagamentos se o app foi executado em um celular
        // comum
        if (!isStoneAppAvailable()) {
            menu.findItem(R.id.action_reimprimir).setVisible(false);
            menu.findItem(R.id.action_pagamentos_pendentes).setVisible(false);
            menu.findItem(R.id.action_cancelar_cobranca).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sair) {
            finish();
            return true;
        }
        if (id == R.id.action_atualiza_lista) {
            consulta();
            return true;
        }
        if (id == R.id.action_cancelar_cobranca) {
            startActivity(new Intent(this, Activity_Cancel.class));
            return true;
        }
        if (id == R.id.action_reimprimir) {
            startActivity(new Intent(this, ReprinterActivity.class));
            return true;
        }
        if (id == R.id.action_pagamentos_pendentes) {
            // The pending-payment lookup runs on a new thread; only the navigation or the toast
            // goes back to the UI thread.
            new Thread(() -> {
                boolean temPendentes = !AppDatabase.getInstance(getApplicationContext())
                        .pagamentoDao().getPagamentosPendentes().isEmpty();
                runOnUiThread(() -> {
                    if (temPendentes) {
                        startActivity(new Intent(this, Activity_PagamentosPendentes.class));
                    } else {
                        Toast.makeText(this, "Nenhum pagamento pendente.", Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSearchTableListener() {
        editSearchTable.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the keyboard's Done or Search action, or a hardware Enter key only on its
            // ACTION_DOWN event, so one key press is handled once.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String texto = v.getText().toString();
                // Empty text returns false and does nothing; "12" hides the keyboard, clears the
                // field and opens table 12, while "12a" shows a toast and leaves the text for
                // correction.
                if (texto.length() > 0) {
                    try {
                        int numeroDaMesaDigitado = Integer.parseInt(texto);
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.setText("");
                        onMesaClicada(numeroDaMesaDigitado);
                        return true;
                    } catch (NumberFormatException e) {
                        showToast("Digite um número de mesa válido.");
                        return false;
                    }
                }
            }
            return false;
        });
    }

    protected void consulta() {
        // The spinner is turned off in both onResponse and onFailure.
        swipeRefresh.setRefreshing(true);
        api.obtemMesas(configuracoes.getPraca(), new Callback<List<Pedido>>() {
            @Override
            public void onResponse(Call<List<Pedido>> call, Response<List<Pedido>> response) {
                Activity_Mesas.this.swipeRefresh.setRefreshing(false);
                // On an error code the previous list, grid and counters stay as they were.
                if (!response.isSuccessful()) {
                    showToast("Erro ao obter mesas. Código: " + response.code());
                    return;
                }
                Activity_Mesas.this.mesas = response.body();
                // A new adapter is built on each successful refresh rather than updating the old
                // one, and this activity is registered again as its click listener.
                mAdapter = new MesasGridViewAdapter(Activity_Mesas.this, R.layout.lista_mesas, mesas);
                mAdapter.setClickListener(Activity_Mesas.this);
                grdMesas.setAdapter(mAdapter);
                atualizaStatusMesas(mesas);
            }

            @Override
            public void onFailure(Call<List<Pedido>> call, Throwable t) {
                Activity_Mesas.this.swipeRefresh.setRefreshing(false);
                Activity_Mesas.this.showToast(t.getMessage());
            }
        });
    }

    private void atualizaStatusMesas(List<Pedido> listaMesas) {
        int qtMesasLivres = 0;
        int qtMesasOcupadas = 0;
        int qtMesasAguardando = 0;

        // A null body, such as an empty successful response, shows zero in all three counters.
        if (listaMesas != null) {
            for (Pedido mesa : listaMesas) {
                // Statuses other than 0, 2 and 7 are counted nowhere; for statuses 0, 2, 2, 7, 5
                // the buttons read 1 Livres, 2 Ocupadas and 1 Aguardando.
                switch ((int) mesa.getStatus()) {
                    case 0: // Livre
                        qtMesasLivres++;
                        break;
                    case 2: // Ocupada
                        qtMesasOcupadas++;
                        break;
                    case 7: // Status para "Aguardando Conferência"
                        qtMesasAguardando++;
                        break;
                }
            }
        }

        btnLivres.setText(qtMesasLivres + "\nLivres");
        btnOcupadas.setText(qtMesasOcupadas + "\nOcupadas");
        btnPedidos.setText(qtMesasAguardando + "\nAguardando");
    }

    /**
     * Atualiza o aviso de pendências de forma assíncrona.
     */
    private void atualizarAvisoPendencias() {
        new Thread(() -> {
            try {
                // Any exception from the count hides the banner instead of showing a stale one.
                final int qtdePendentes = AppDatabase.getInstance(getApplicationContext()).pagamentoDao().countPagamentosPendentes();
                runOnUiThread(() -> {
                    if (qtdePendentes > 0) {
                        // One pending payment uses the singular sentence; 3 gives "Existem 3
                        // pagamentos pendentes...".
                        String texto = (qtdePendentes == 1)
                                ? "Existe 1 pagamento pendente. Toque para revisar e reenviar."
                                : "Existem " + qtdePendentes + " pagamentos pendentes. Toque para revisar e reenviar.";
                        txtAvisoPendencias.setText(texto);
                        txtAvisoPendencias.setVisibility(View.VISIBLE);
                    } else {
                        txtAvisoPendencias.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> txtAvisoPendencias.setVisibility(View.GONE));
            }
        }).start();
    }

    @Override
    public void onMesaClicada(int numeroMesa) {
        // Handles both grid taps and numbers typed in the search field, and uses only the list
        // from the last successful consulta.
        Pedido pedido = localizaMesa(numeroMesa);
        if (pedido == null) {
            showToast("Mesa não encontrada.");
            return;
        }

        // Tables with status 7, the ones counted as Aguardando, are refused here without any
        // request.
        if (pedido.getStatus() == 7) {
            showToast("Mesa aguardando conferência do caixa.");
            return;
        }

        api.obtemPedido(pedido.getNumero(), new Callback<Pedido>() {
            @Override
            public void onResponse(Call<Pedido> call, Response<Pedido> response) {
                // The locked code is checked before the body, so a locked table never opens.
                if (response.code() == FoodsAPI.HTTP_RESPONSE_LOCKED) {
                    showToast("Mesa em uso!");
                    return;
                }

                // A present body opens the table; without one, a successful code means no open
                // order and anything else reports the code.
                if (response.body() != null) {
                    mostraMesa(response.body());
                } else {
                    if (response.isSuccessful()) {
                        showToast("Mesa sem pedido aberto.");
                    } else {
                        showToast("Erro ao obter dados da mesa. Código: " + response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<Pedido> call, Throwable t) {
                Activity_Mesas.this.showToast(t.getMessage());
            }
        });
    }

    /**
     * Linear scan; if two entries share a number the first one wins, and an unloaded list gives
     * null.
     */
    private Pedido localizaMesa(int numeroMesa) {
        if (mesas == null) return null;
        for (Pedido mesa : mesas) {
            if (mesa.getNumero() == numeroMesa) {
                return mesa;
            }
        }
        return null;
    }

    private void mostraMesa(Pedido pedido) {
        // totaliza runs on the received order before its item count decides which screen opens.
        pedido.totaliza();
        ultimoNumeroMesaAberta = pedido.getNumero();
        // An order with zero items starts at product search; otherwise the order screen opens;
        // both receive the order under the "pedido" extra.
        if (pedido.getQtdeItens() == 0) {
            startActivity(new Intent(Activity_Mesas.this, Activity_Pesquisa_Produto.class).putExtra("pedido", pedido));
        } else {
            startActivity(new Intent(Activity_Mesas.this, Activity_Pedido.class).putExtra("pedido", pedido));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling as well.
        finish();
    }
}
