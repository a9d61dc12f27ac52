/*
 * Lets the user set the server host, server name and port held in a Configuracoes object, either
 * by typing them or by picking a server found through ServerDiscovery. onCreate loads the current
 * values into two TextViews and wires the rows and buttons. Every edit goes through a
 * Configuracoes setter and updates the matching TextView, so the screen and the object stay in
 * step. Network lookups run on a worker thread and post their result back with runOnUiThread.
 * Nothing here calls salva() until the save button is pressed, and that button then closes the
 * screen.
 */
package com.beltato.foods;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beltato.foods.Util.ServerDiscovery;
import com.beltato.foods.models.Configuracoes;

import java.util.List;

public class Activity_Conexao extends AppCompatActivity {

    private Configuracoes configuracoes;
    private TextView tvServidor, tvPorta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conexao);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Conexão");
        }

        configuracoes = new Configuracoes(this);
        tvServidor = findViewById(R.id.tv_servidor);
        tvPorta = findViewById(R.id.tv_porta);

        // This must come after the field assignments above, because it reads configuracoes and
        // writes into tvServidor and tvPorta.
        carregarValores();

        LinearLayout rowServidor = findViewById(R.id.row_servidor);
        LinearLayout rowPorta = findViewById(R.id.row_porta);

        rowServidor.setOnClickListener(v -> {
            // When a server name is stored the dialog is prefilled with the name, otherwise with
            // the raw host, so the user edits whichever form they last entered.
            String nomeAtual = configuracoes.getNomeServidor();
            showEditDialog("Servidor",
                    (nomeAtual != null && !nomeAtual.isEmpty()) ? nomeAtual : configuracoes.getHost(),
                    false, this::salvarServidor);
        });

        // The dialog uses a numeric keyboard, but parseInt can still fail, for example on
        // "99999999999", which is beyond int range; then a toast is shown and the stored port is
        // left unchanged.
        rowPorta.setOnClickListener(v -> showEditDialog("Porta", String.valueOf(configuracoes.getPorta()), true, valor -> {
            try {
                configuracoes.setPorta(Integer.parseInt(valor));
                tvPorta.setText(valor);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Porta inválida", Toast.LENGTH_SHORT).show();
            }
        }));

        findViewById(R.id.btn_buscar_na_rede).setOnClickListener(v -> buscarServidoresNaRede());

        // Persists every edit made on this screen in one call and closes it; leaving through the
        // up arrow finishes without this call.
        findViewById(R.id.btn_salvar).setOnClickListener(v -> {
            configuracoes.salva();
            Toast.makeText(this, "Conexão salva!", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private void salvarServidor(String valor) {
        boolean ehIp = valor.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        if (ehIp) {
            configuracoes.setHost(valor);
            configuracoes.setNomeServidor("");
            tvServidor.setText(valor);
        } else {
            // Salva o nome e tenta resolver o IP imediatamente
            configuracoes.setNomeServidor(valor);
            // The suffix marks the lookup as pending; both outcomes below replace this text.
            tvServidor.setText(valor + "  (buscando...)");
            // The dialog is not cancelable, so the screen stays blocked until the lookup thread
            // dismisses it.
            AlertDialog progress = new AlertDialog.Builder(this)
                    .setMessage("Buscando \"" + valor + "\" na rede...")
                    .setCancelable(false)
                    .create();
            progress.show();
            new Thread(() -> {
                ServerDiscovery.ServerInfo info = ServerDiscovery.resolveByName(valor);
                // Views and dialogs may only be touched on the main thread, so the result is
                // handed back here.
                runOnUiThread(() -> {
                    progress.dismiss();
                    // On success the resolved host and port replace the stored ones. On null the
                    // name stays set and the host keeps its previous value, as the toast tells the
                    // user.
                    if (info != null) {
                        configuracoes.setHost(info.host);
                        configuracoes.setPorta(info.port);
                        tvServidor.setText(valor + "  (" + info.host + ")");
                        tvPorta.setText(String.valueOf(info.port));
                    } else {
                        tvServidor.setText(valor);
                        Toast.makeText(this,
                            "\"" + valor + "\" não encontrado agora. O IP será atualizado automaticamente na próxima abertura do app.",
                            Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        }
    }

    /**
     * Runs ServerDiscovery.discover() on a worker thread behind a blocking progress dialog, then
     * branches on the count: none gives a toast, exactly one is applied directly, and two or more
     * open a picker.
     */
    private void buscarServidoresNaRede() {
        AlertDialog progress = new AlertDialog.Builder(this)
                .setMessage("Buscando servidores na rede...")
                .setCancelable(false)
                .create();
        progress.show();

        new Thread(() -> {
            List<ServerDiscovery.ServerInfo> servers = ServerDiscovery.discover();
            runOnUiThread(() -> {
                progress.dismiss();
                if (servers.isEmpty()) {
                    Toast.makeText(this, "Nenhum servidor encontrado na rede", Toast.LENGTH_LONG).show();
                } else if (servers.size() == 1) {
                    preencherServidor(servers.get(0));
                    Toast.makeText(this, "Servidor encontrado: " + servers.get(0).name, Toast.LENGTH_SHORT).show();
                } else {
                    mostrarDialogServidores(servers);
                }
            });
        }).start();
    }

    /**
     * Builds the picker rows by hand inside container. Each row's listener captures its own
     * ServerInfo, so tapping a row applies that server and closes the dialog.
     */
    private void mostrarDialogServidores(List<ServerDiscovery.ServerInfo> servers) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_servidores_encontrados, null);
        LinearLayout container = dialogView.findViewById(R.id.container_servidores);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        // A transparent window background means only the inflated layout's own background is
        // visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        for (int i = 0; i < servers.size(); i++) {
            ServerDiscovery.ServerInfo s = servers.get(i);

            // Dividers go only between rows, so n servers get n-1 dividers.
            if (i > 0) {
                View divider = new View(this);
                // Full width; the height is one pixel.
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundResource(R.color.divider);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                // Converts 55 dp to pixels; at a density of 2.0 the start margin is 110 px.
                params.setMarginStart((int)(55 * getResources().getDisplayMetrics().density));
                divider.setLayoutParams(params);
                container.addView(divider);
            }

            View row = LayoutInflater.from(this).inflate(R.layout.item_servidor_descoberto, container, false);
            ((TextView) row.findViewById(R.id.tv_nome_servidor)).setText(s.name);
            ((TextView) row.findViewById(R.id.tv_host_servidor)).setText(s.host + ":" + s.port);
            row.setOnClickListener(v -> {
                preencherServidor(s);
                dialog.dismiss();
            });
            container.addView(row);
        }

        dialogView.findViewById(R.id.btn_cancelar).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Sets host, name and port together so all three describe the same server, and shows the name
     * with its host in the same format carregarValores uses.
     */
    private void preencherServidor(ServerDiscovery.ServerInfo s) {
        configuracoes.setHost(s.host);
        configuracoes.setNomeServidor(s.name);
        configuracoes.setPorta(s.port);
        tvServidor.setText(s.name + "  (" + s.host + ")");
        tvPorta.setText(String.valueOf(s.port));
    }

    /**
     * A stored name is shown with its host in parentheses. Without a name, the host is shown
     * alone, or a dash if the host is null or empty.
     */
    private void carregarValores() {
        String host = configuracoes.getHost();
        String nome = configuracoes.getNomeServidor();
        if (nome != null && !nome.isEmpty()) {
            tvServidor.setText(nome + "  (" + host + ")");
        } else {
            tvServidor.setText((host != null && !host.isEmpty()) ? host : "—");
        }
        tvPorta.setText(String.valueOf(configuracoes.getPorta()));
    }

    /**
     * A shared single-field editor. The cursor is placed after any prefilled text. The confirmed
     * text is trimmed, and the callback fires only when the result is not empty, so pressing OK on
     * a blank field changes nothing.
     */
    private void showEditDialog(String titulo, String valorAtual, boolean numerico, OnValorEditado callback) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_field, null);
        EditText et = dialogView.findViewById(R.id.et_value);

        if (numerico) et.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (valorAtual != null) {
            et.setText(valorAtual);
            et.setSelection(et.getText().length());
        }

        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setView(dialogView)
                .setPositiveButton("OK", (dialog, _which) -> {
                    String valor = et.getText().toString().trim();
                    if (!valor.isEmpty()) callback.onValor(valor);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() { finish(); return true; }

    /**
     * Receives the trimmed, non-empty text confirmed in showEditDialog.
     */
    private interface OnValorEditado {
        void onValor(String valor);
    }
}
