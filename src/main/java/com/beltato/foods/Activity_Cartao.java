package com.beltato.foods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Cartao;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.ui.BaseActivity;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Modo cartao: numero do cartao -> pedido do cartao. Um cartao sem mesa pede a mesa antes.
 */
public class Activity_Cartao extends BaseActivity {
    private EditText edtCartNum;
    private FoodsAPI api;
    /** Cartao aberto por ultimo; liberado no onResume, como a mesa em Activity_Mesas. */
    private long ultimoCartaoAberto = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao);

        edtCartNum = findViewById(R.id.edtCartNum);
        api = new FoodsAPI(new Configuracoes(this));
        findViewById(R.id.btnConfirmar).setOnClickListener(view -> abreCartao());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ultimoCartaoAberto > 0) {
            FoodsAPI.liberaCartao(ultimoCartaoAberto);
            ultimoCartaoAberto = 0;
        }
    }

    private void abreCartao() {
        String numero = edtCartNum.getText().toString().trim();
        if (TextUtils.isEmpty(numero)) {
            showToast("Informe o número do cartão.");
            edtCartNum.requestFocus();
            return;
        }

        api.obtemCartao(numero, new Callback<Cartao>() {
            @Override
            public void onResponse(Call<Cartao> call, Response<Cartao> response) {
                if (response.code() == FoodsAPI.HTTP_RESPONSE_LOCKED) {
                    showToast("Cartão em uso!");
                } else if (response.body() != null) {
                    edtCartNum.setText("");
                    if (response.body().possuiMesa()) {
                        mostraCartao(response.body());
                    } else {
                        pedeMesa(response.body());
                    }
                } else {
                    String erro = "";
                    try {
                        erro = response.errorBody() != null ? response.errorBody().string() : "";
                    } catch (IOException ignore) {
                    }
                    showToast(erro.isEmpty() ? "Erro ao obter dados do cartão. Código: " + response.code() : erro);
                }
            }

            @Override
            public void onFailure(Call<Cartao> call, Throwable t) {
                showToast(t.getMessage());
            }
        });
    }

    /** O cartao ja esta bloqueado no servidor: cancelar a mesa o libera. */
    private void pedeMesa(Cartao cartao) {
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("Cartão " + cartao.getNumero())
                .setView(R.layout.activity_cartao__mesa)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancelar", (dialog, which) -> FoodsAPI.liberaCartao(cartao.getNumero()))
                .create();

        dlg.setOnShowListener(dialog -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            EditText edtMesa = dlg.findViewById(R.id.edtMesa);
            String mesa = edtMesa.getText().toString().trim();
            if (TextUtils.isEmpty(mesa)) {
                showToast("Informe o número da mesa.");
                return;
            }
            dlg.dismiss();
            cartao.setNumeroMesa(Integer.parseInt(mesa));
            mostraCartao(cartao);
        }));
        dlg.show();
    }

    private void mostraCartao(Cartao cartao) {
        // Como Activity_Mesas.mostraMesa: sem itens abre a pesquisa de produtos, senao o pedido.
        cartao.totaliza();
        ultimoCartaoAberto = cartao.getNumero();
        Class<?> tela = cartao.getQtdeItens() == 0 ? Activity_Pesquisa_Produto.class : Activity_Pedido.class;
        startActivity(new Intent(this, tela).putExtra("pedido", cartao));
    }
}
