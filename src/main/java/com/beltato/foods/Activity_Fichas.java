/*
 * Ticket-number entry screen: a non-empty number starts a new order of type "F" in the product
 * search screen, and the menu offers settings and a short help dialog.
 */
package com.beltato.foods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.beltato.foods.models.Pedido;
import com.beltato.foods.ui.BaseActivity;

/**
 * Tela para informar o numero da ficha.
 */
public class Activity_Fichas extends BaseActivity {
    private EditText edtNumeroFicha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fichas);

        edtNumeroFicha = findViewById(R.id.edtNumeroFicha);
        Button btnAbrirFicha = findViewById(R.id.btnAbrirFicha);
        btnAbrirFicha.setOnClickListener(view -> abrirFicha());
    }

    private void abrirFicha() {
        // The input is trimmed, so a field holding only spaces counts as empty; in that case a
        // toast is shown and the field gets focus again.
        String numeroFicha = edtNumeroFicha.getText().toString().trim();
        if (TextUtils.isEmpty(numeroFicha)) {
            showToast("Informe o numero da ficha.");
            edtNumeroFicha.requestFocus();
            return;
        }

        // The number, parsed as an int, goes to the Pedido constructor; type "F" marks a ticket
        // order, which is handed to Activity_Pesquisa_Produto.
        Pedido pedido = new Pedido(Integer.parseInt(numeroFicha));
        pedido.setTipo("F");
        startActivity(new Intent(this, Activity_Pesquisa_Produto.class)
            .putExtra("pedido", pedido));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fichas, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings and info items are handled here and return true; any other id is passed to
        // the superclass.
        int id = item.getItemId();
        if (id == R.id.action_config) {
            startActivity(new Intent(this, Activity_Configuracoes.class));
            return true;
        }
        if (id == R.id.action_info) {
            new AlertDialog.Builder(this)
                .setTitle("Modo Ficha")
                .setMessage("Informe o numero da ficha e siga o mesmo fluxo de lancamento e fechamento usado para mesas.")
                .setPositiveButton("OK", null)
                .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
