/*
 * Lists the payments the local database holds as pending and lets the user resend them. Database
 * reads and resends both go through one single-thread executor, so they run one at a time in
 * submission order; onDestroy shuts it down. The list is loaded in onCreate and again in every
 * onResume, so opening the screen loads it twice, and onCreate also starts
 * PaymentSynchronizationManager. Resending, from the top button or any row button, runs
 * SincronizadorPagamento.sincronizar for the whole batch and reloads the list after a success.
 */
package com.beltato.foods;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Pagamento;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Activity_PagamentosPendentes extends AppCompatActivity {

    private RecyclerView rvPagamentos;
    private TextView txtVazio;
    private PagamentosPendentesAdapter adapter;
    private Button btnReenviarTodos;
    /**
     * Single thread, so a reload queued after a resend reads the database only once that resend
     * has finished.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagamentos_pendentes);

        rvPagamentos = findViewById(R.id.rvPagamentosPendentes);
        txtVazio = findViewById(R.id.txtVazio);
        btnReenviarTodos = findViewById(R.id.btnReenviarTodos);

        rvPagamentos.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PagamentosPendentesAdapter();
        rvPagamentos.setAdapter(adapter);

        btnReenviarTodos.setOnClickListener(view -> reenviarPagamentosPendentes());

        new PaymentSynchronizationManager(this).startSynchronization();
        carregarPagamentosPendentes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        carregarPagamentosPendentes();
    }

    @Override
    protected void onDestroy() {
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Carrega a lista de pagamentos pendentes em uma thread de segundo plano.
     */
    private void carregarPagamentosPendentes() {
        backgroundExecutor.execute(() -> {
            try {
                // Any exception is only printed to the log, and the list and buttons keep their
                // previous state.
                List<Pagamento> pagamentos = AppDatabase.getInstance(getApplicationContext())
                        .pagamentoDao()
                        .getPagamentosPendentes();

                // Atualiza a interface na thread principal
                runOnUiThread(() -> {
                    adapter.setPagamentos(pagamentos);
                    // An empty list shows the empty-state text and hides the resend-all button; a
                    // non-empty one does the reverse.
                    txtVazio.setVisibility(pagamentos.isEmpty() ? View.VISIBLE : View.GONE);
                    btnReenviarTodos.setVisibility(pagamentos.isEmpty() ? View.GONE : View.VISIBLE);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reenvia os pagamentos pendentes em uma thread de segundo plano.
     */
    private void reenviarPagamentosPendentes() {
        backgroundExecutor.execute(() -> {
            // sincronizar reports one result for the whole batch. The list is reloaded only when
            // it succeeds, and only while the screen is still open (onDestroy shuts the executor).
            boolean sucesso = new SincronizadorPagamento(getApplicationContext()).sincronizar();
            runOnUiThread(() -> {
                if (sucesso) {
                    // Toasts use the application context, so they can still appear after this
                    // screen has closed.
                    Toast.makeText(getApplicationContext(), "Pagamento reenviado com sucesso!",
                            Toast.LENGTH_SHORT).show();
                    // Skipped once onDestroy has shut the executor, where execute would throw
                    // RejectedExecutionException.
                    if (!backgroundExecutor.isShutdown()) carregarPagamentosPendentes();
                } else {
                    Toast.makeText(getApplicationContext(), "Falha ao reenviar pagamento.",
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    class PagamentosPendentesAdapter
            extends RecyclerView.Adapter<PagamentosPendentesAdapter.ViewHolder> {

        /**
         * Null until the first load finishes; getItemCount reports 0 until then.
         */
        private List<Pagamento> pagamentos;

        void setPagamentos(List<Pagamento> lista) {
            this.pagamentos = lista;
            // Every row is rebound, since no per-item change is reported.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater()
                    .inflate(R.layout.item_pagamento_pendente, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Pagamento pagamento = pagamentos.get(position);

            // A null UUID is shown as a placeholder text instead of "null".
            String uuid = pagamento.getUuid() == null ? "gerando no reenvio" : pagamento.getUuid();
            // String.format uses the device's default locale, so a value of 12.5 shows as "12,50"
            // under a Brazilian locale and "12.50" under an English one.
            String info = "Pagamento: R$ " + String.format("%.2f", pagamento.getValor())
                    + "  | Pedido: " + pagamento.getIdPedidoEllo()
                    + "\nUUID: " + uuid;
            holder.txtInfo.setText(info);
            holder.txtStatus.setText("PENDENTE");
            // Each row's button resends the whole batch, not just this row's payment.
            holder.btnReenviar.setOnClickListener(
                    view -> Activity_PagamentosPendentes.this.reenviarPagamentosPendentes());
        }

        @Override
        public int getItemCount() {
            return pagamentos == null ? 0 : pagamentos.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView txtInfo;
            TextView txtStatus;
            /**
             * Kept as a plain View, since only a click listener is set on it.
             */
            View btnReenviar;

            ViewHolder(View itemView) {
                super(itemView);
                txtInfo = itemView.findViewById(R.id.txtInfoPagamento);
                txtStatus = itemView.findViewById(R.id.txtStatus);
                btnReenviar = itemView.findViewById(R.id.btnReenviar);
            }
        }
    }
}
