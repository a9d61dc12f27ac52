package com.beltato.foods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.beltato.foods.adapters.ComplementosAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Complementos do produto (extra "idProduto"). Os ja escolhidos (extra "complementosSelecionados")
 * vem marcados com a sua quantidade; Confirmar devolve os marcados no extra "complementos".
 */
public class Activity_Complementos extends BaseActivity {

    private ListView lstAcomp;
    private Button btnConfirma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acompanhamento);

        lstAcomp = findViewById(R.id.lstAcomp);
        btnConfirma = findViewById(R.id.btnConfirma);

        long idProduto = getIntent().getLongExtra("idProduto", 0);
        List<Complemento> selecionados = (List<Complemento>) getIntent().getSerializableExtra("complementosSelecionados");

        new FoodsAPI(new Configuracoes(this)).obtemComplementos(idProduto, new Callback<List<Complemento>>() {
            @Override
            public void onResponse(Call<List<Complemento>> call, Response<List<Complemento>> response) {
                List<Complemento> complementos = response.body() != null ? response.body() : new ArrayList<>();
                for (Complemento complemento : complementos) {
                    for (Complemento selecionado : selecionados) {
                        if (selecionado.getIdComplemento() == complemento.getIdComplemento()) {
                            complemento.setSelecionado(true);
                            complemento.setQuantidade(selecionado.getQuantidade());
                        }
                    }
                }
                lstAcomp.setAdapter(new ComplementosAdapter(Activity_Complementos.this, complementos));
                // Confirm is wired only once the list is there, so it never returns an empty choice
                // by accident.
                btnConfirma.setOnClickListener(view -> confirma(complementos));
            }

            @Override
            public void onFailure(Call<List<Complemento>> call, Throwable t) {
                showToast(t.getMessage());
            }
        });
    }

    private void confirma(List<Complemento> complementos) {
        ArrayList<Complemento> marcados = new ArrayList<>();
        for (Complemento complemento : complementos) {
            if (complemento.isSelecionado()) {
                marcados.add(complemento);
            }
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("complementos", marcados));
        finish();
    }
}
