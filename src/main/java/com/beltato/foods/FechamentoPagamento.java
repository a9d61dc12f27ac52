package com.beltato.foods;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.beltato.foods.models.Pedido;

/**
 * Fecha o resultado do faturamento (activity_faturamento): usado pelo pedido e pelo Faturar da
 * pesquisa de produtos (fichas e venda).
 */
public class FechamentoPagamento {

    public interface Listener {
        /** O pedido recebeu um pagamento e ainda tem saldo. */
        void onPagamentoRegistrado(Pedido pedido);

        /** O pedido esta pago: impressao e NFC-e ja foram pedidas. */
        void onPedidoFechado(Pedido pedido);
    }

    public FechamentoPagamento(AppCompatActivity activity, Listener listener) {
    }

    /** Trata o retorno do faturamento (resultCode e data de onActivityResult). */
    public void processa(Pedido pedido, int resultCode, Intent data) {
    }
}
