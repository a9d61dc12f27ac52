/*
 * Loads the flavours offered for the product of the order item passed in the "item" extra and
 * shows them in a list, marking those the item already has. Items are matched by flavour id. The
 * server answer arrives on the main thread, and only then is the list filled and Confirm given its
 * listener. A failed request only shows the error text in a toast, so Confirm then does nothing.
 */
package com.beltato.foods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.beltato.foods.adapters.SaboresAdapter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Sabor;
import com.beltato.foods.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sabores do produto do item (extra "item"), com os sabores do item marcados; Confirmar devolve
 * os marcados no extra "sabores".
 */
public class Activity_Sabores extends BaseActivity {

    private ListView lstSabores;
    private Button btnConfirma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sabores);

        lstSabores = findViewById(R.id.lstSabores);
        btnConfirma = findViewById(R.id.btnConfirma);

        ItemPedido item = (ItemPedido) getIntent().getSerializableExtra("item");

        new FoodsAPI(new Configuracoes(this)).obtemSabores(item.getIdProduto(), new Callback<List<Sabor>>() {
            @Override
            public void onResponse(Call<List<Sabor>> call, Response<List<Sabor>> response) {
                // A successful answer with no body is treated as an empty list, so the screen
                // shows no rows instead of failing.
                List<Sabor> sabores = response.body() != null ? response.body() : new ArrayList<>();
                // Every offered flavour is compared with every flavour of the item; e.g. offered
                // ids 1, 2, 3 and item ids 2, 3 mark the rows for 2 and 3. The selection lives on
                // the offered objects, not on the item's.
                for (Sabor sabor : sabores) {
                    for (Sabor doItem : item.sabores) {
                        if (doItem.getIdSabor() == sabor.getIdSabor()) {
                            sabor.setSelecionado(true);
                        }
                    }
                }
                // The adapter gets the same list objects, so ticking a row changes the flags that
                // confirma later reads.
                SaboresAdapter adapter = new SaboresAdapter(Activity_Sabores.this);
                adapter.setSabores(sabores);
                lstSabores.setAdapter(adapter);
                // Confirm is wired only once the list is there.
                btnConfirma.setOnClickListener(view -> confirma(sabores));
            }

            @Override
            public void onFailure(Call<List<Sabor>> call, Throwable t) {
                showToast(t.getMessage());
            }
        });
    }

    /**
     * Keeps list order and returns an ArrayList, which is Serializable and can go into the result
     * intent. With nothing marked, the extra holds an empty list.
     */
    private void confirma(List<Sabor> sabores) {
        ArrayList<Sabor> marcados = new ArrayList<>();
        for (Sabor sabor : sabores) {
            if (sabor.isSelecionado()) {
                marcados.add(sabor);
            }
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("sabores", marcados));
        finish();
    }
}
