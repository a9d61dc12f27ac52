/*
 * Callback the hosting activity must implement to receive selected products.
 */
package com.beltato.foods;

import com.beltato.foods.models.Produto;

public interface ProdutoSelecionadoListener {
    void onProdutoSelecionado(Produto produto);

}
