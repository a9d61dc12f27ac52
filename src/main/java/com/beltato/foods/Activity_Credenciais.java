/*
 * Edits the user, password and praça in a Configuracoes object through one dialog per row, and
 * shows each change in its TextView. The password is never read back into a field: its view shows
 * only a mask or a dash, and its dialog always opens empty. salva() runs only when the save button
 * is pressed, and that button also closes the screen.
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

import com.beltato.foods.models.Configuracoes;

public class Activity_Credenciais extends AppCompatActivity {

    private Configuracoes configuracoes;
    /**
     * tvSenha never holds the real password, only a fixed mask or a dash.
     */
    private TextView tvUsuario, tvSenha, tvPraca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credenciais);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Credenciais");
        }

        configuracoes = new Configuracoes(this);
        tvUsuario = findViewById(R.id.tv_usuario);
        tvSenha = findViewById(R.id.tv_senha);
        tvPraca = findViewById(R.id.tv_praca);

        carregarValores();

        LinearLayout rowUsuario = findViewById(R.id.row_usuario);
        LinearLayout rowSenha = findViewById(R.id.row_senha);
        LinearLayout rowPraca = findViewById(R.id.row_praca);

        rowUsuario.setOnClickListener(v -> showEditDialog("Usuário", configuracoes.getUsuario(), false, valor -> {
            configuracoes.setUsuario(valor);
            tvUsuario.setText(valor);
        }));

        // Passing null and the password flag means the stored password is never displayed, and any
        // non-empty entry replaces it.
        rowSenha.setOnClickListener(v -> showEditDialog("Senha", null, true, valor -> {
            configuracoes.setSenha(valor);
            tvSenha.setText("••••••••");
        }));

        rowPraca.setOnClickListener(v -> showEditDialog("Praça", configuracoes.getPraca(), false, valor -> {
            configuracoes.setPraca(valor);
            tvPraca.setText(valor);
        }));

        findViewById(R.id.btn_salvar).setOnClickListener(v -> {
            configuracoes.salva();
            Toast.makeText(this, "Credenciais salvas!", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Each field falls back to a dash when null or empty; the password field shows only whether a
     * password is set.
     */
    private void carregarValores() {
        String usuario = configuracoes.getUsuario();
        tvUsuario.setText((usuario != null && !usuario.isEmpty()) ? usuario : "—");

        String senha = configuracoes.getSenha();
        tvSenha.setText((senha != null && !senha.isEmpty()) ? "••••••••" : "—");

        String praca = configuracoes.getPraca();
        tvPraca.setText((praca != null && !praca.isEmpty()) ? praca : "—");
    }

    /**
     * The flag switches the field to hidden-text input and skips prefilling. Other fields open
     * with the current value and the cursor at its end. Input that is empty after trimming is
     * ignored, so a value cannot be cleared from this screen.
     */
    private void showEditDialog(String titulo, String valorAtual, boolean isSenha, OnValorEditado callback) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_field, null);
        EditText et = dialogView.findViewById(R.id.et_value);

        // With the password flag, valorAtual is ignored entirely, even when the caller passes one.
        if (isSenha) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (valorAtual != null) {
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
     * Callback for a confirmed value that has been trimmed and is not empty.
     */
    private interface OnValorEditado {
        void onValor(String valor);
    }
}
