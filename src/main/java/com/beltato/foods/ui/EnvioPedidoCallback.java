package com.beltato.foods.ui;

import com.beltato.foods.Util.JsonUtils;
import com.beltato.foods.models.Pedido;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback reutilizável para tratamento da resposta de envio de pedido à API.
 */
public class EnvioPedidoCallback implements Callback<ResponseBody> {

    private final Pedido pedido;
    private final EnvioPedidoListener listener;

    public EnvioPedidoCallback(Pedido pedido, EnvioPedidoListener listener) {
        this.pedido = pedido;
        this.listener = listener;
    }

    /**
     * Interface para comunicação com a Activity que inicia o envio.
     */
    public interface EnvioPedidoListener {
        void onPedidoTransmitido();
        void onErroTransmissao();
        /**
         * The signature matches BaseActivity.showToast, so such activities already provide it.
         */
        void showToast(String mensagem);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            String error = "";
            try {
                // If reading the error body fails, the toast shows only the generic message.
                error = response.errorBody().string();
            } catch (IOException e) {
                // ignora
            }
            listener.showToast("Falha no envio!\n" + error);
            listener.onErroTransmissao();
            return;
        }

        JsonNode resposta;
        try {
            // deserialize gives null for an answer that is not JSON.
            resposta = JsonUtils.deserialize(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
            resposta = null;
        }
        // An unreadable answer is reported as a failed send, and the order stays unmarked.
        if (resposta == null) {
            listener.showToast("Erro no envio! Resposta inválida do servidor.");
            listener.onErroTransmissao();
            return;
        }

        // The order is updated before the listener is notified, so onPedidoTransmitido sees the
        // transmitted state and the new id.
        pedido.marcaItensTransmitidos();
        // asInt yields 0 for a non-numeric value.
        pedido.setIdPedidoFoods(resposta.get("id_pedido_foods").asInt());
        listener.onPedidoTransmitido();
        listener.showToast("Enviado com sucesso!");
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        listener.showToast("Erro no envio! " + t.getMessage());
        listener.onErroTransmissao();
    }
}
