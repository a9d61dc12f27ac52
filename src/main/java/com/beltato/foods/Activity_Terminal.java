package com.beltato.foods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beltato.foods.Util.DeviceInfoHeaders;
import com.beltato.foods.models.Configuracoes;

/**
 * Tela "Terminal" do menu do Foods.
 *
 * Uma linha clicavel com dialog para editar o nome do terminal. Se nao for
 * setado, exibe o nome padrao de DeviceInfoHeaders.
 */
public class Activity_Terminal extends AppCompatActivity {

    private Configuracoes configuracoes;
    private TextView tvNomeTerminal;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Terminal");
        }

        configuracoes = new Configuracoes(this);

        // --- Nome do terminal ---
        tvNomeTerminal = findViewById(R.id.tv_nome_terminal);
        // Only the label falls back to the default name. The stored value stays null or blank
        // until a name is entered in the dialog and Salvar is pressed.
        String nomeSalvo = configuracoes.getNomeTerminal();
        // Se nunca foi configurado, mostra o padrao -- mostrar o default na tela
        // nao grava nada por conta propria.
        String nomeExibido = (nomeSalvo == null || nomeSalvo.trim().isEmpty())
                ? DeviceInfoHeaders.getDefaultTerminalName() : nomeSalvo;
        tvNomeTerminal.setText(nomeExibido);
        // The dialog is seeded with the stored name, not the shown default, so a name that was
        // never set opens as an empty field.
        findViewById(R.id.row_nome_terminal).setOnClickListener(v ->
                showEditDialog("Nome do terminal", configuracoes.getNomeTerminal(), valor -> {
                    // This only updates the Configuracoes instance. Persisting it is left to
                    // salva() in the Salvar button.
                    configuracoes.setNomeTerminal(valor);
                    tvNomeTerminal.setText(valor);
                }));

        // --- Salvar: persiste o que foi atualizado em memoria pelo dialog
        findViewById(R.id.btn_salvar).setOnClickListener(v -> {
            configuracoes.salva();
            Toast.makeText(this, "Terminal salvo!", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /** Dialog simples com um unico campo de texto; valores vazios sao ignorados. */
    private void showEditDialog(String titulo, String valorAtual, OnValorEditado callback) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_field, null);
        EditText et = view.findViewById(R.id.et_value);
        if (valorAtual != null) {
            et.setText(valorAtual);
            et.setSelection(et.getText().length());
        }

        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setView(view)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Input is trimmed. Blank input leaves the previous name in place, so the name
                    // cannot be cleared from this dialog.
                    String valor = et.getText().toString().trim();
                    if (!valor.isEmpty()) callback.onValor(valor);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private interface OnValorEditado { void onValor(String valor); }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes without calling salva(), unlike the Salvar button.
        finish();
        return true;
    }

}
