/*
 * Wraps the Retrofit service for the server behind a lazily built singleton. The configuration is
 * a static field shared by every instance: setConfig stores it, getInstance builds the service
 * from it on first use, and reset drops the instance so the next getInstance rebuilds with
 * whatever configuration is stored then. Most methods enqueue the request and hand the outcome to
 * the caller's Callback; the Sync methods block on the calling thread and return the Response,
 * while liberaMesa, liberaCartao and liberaPedidos send a request and ignore the outcome.
 */
package com.beltato.foods.api;

import android.util.Log;

import com.beltato.foods.models.Cartao;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.ComposicaoPizza;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Empresa;
import com.beltato.foods.models.Grupo;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.models.Sabor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FoodsAPI {

  public static final int HTTP_RESPONSE_OK = 200;

  public static final int HTTP_BAD_REQUEST = 400;

  public static final int HTTP_RESPONSE_LOCKED = 423;

  public static String erro;

  /**
   * volatile so the unlocked read in getInstance sees a fully built instance.
   */
  private static volatile FoodsAPI instance;

  private FoodsAPIService api;

  /**
   * Static, so a configuration given to setConfig or to any constructor is the one later
   * getInstance calls build from.
   */
  private static Configuracoes configuracoes;

  public static void setConfig(Configuracoes config){
    configuracoes = config;
  }

  /**
   * A changed configuration only takes effect for the singleton after this, since getInstance
   * otherwise keeps the instance already built.
   */
  public static void reset(){

    instance = null;
  }

  /**
   * A null argument keeps the stored configuration; when none is stored either, api stays null
   * until a Sync method builds it.
   */
  public FoodsAPI(Configuracoes config){

    if (config != null) {
      configuracoes = config;
    }
    if (configuracoes != null) {
      api = ServiceGenerator.createService(configuracoes);
    }

  }

  public void login(Map<String, String> header, Callback<ResponseBody> callback){

    Call<ResponseBody> call = api.login(header);

    call.enqueue(callback);

  }
  public void obtemConfiguracoes(Callback<ResponseBody> callback){

    Call<ResponseBody> call = api.obtemConfiguracoes();

    call.enqueue(callback);

  }
  public void obtemEmpresa(Callback<Empresa> callback){

    Call<Empresa> call = api.obtemDadosEmpresa();

    call.enqueue(callback);

  }
  public void obtemMesas(String praca,Callback<List<Pedido>> callback){

    Call<List<Pedido>> call = api.consultaMesas(praca);

    call.enqueue(callback);

  }

  /**
   * Static and fire-and-forget: goes through the singleton and a NoopCallback, so neither the
   * response nor a failure reaches any caller.
   */
  public static void liberaMesa(long numero){

    Call<ResponseBody> call = getInstance().api.liberaMesa(numero);
    call.enqueue(new NoopCallback<>());

  }
  public static void liberaCartao(long numero){

    Call<ResponseBody> call = getInstance().api.liberaCartao(numero);
    call.enqueue(new NoopCallback<>());

  }
  public static FoodsAPI getInstance (){

    // Double-checked locking: the outer check skips the lock once built, and the inner one stops
    // two threads that both saw null from each constructing an instance.
    if (instance == null) {
      synchronized (FoodsAPI.class) {
        if (instance == null) {
            instance = new FoodsAPI(configuracoes);
        }
      }
    }
    return instance;
  }
  public void obtemCartao(String numero, Callback<Cartao> callback){

    Call<Cartao> call = api.consultaCartao(numero);

    call.enqueue(callback);

  }
  /**
   * Logs the body on success or the error body text otherwise, then forwards the same response or
   * failure to the caller's callback.
   */
  public void obtemPedido(long numeroMesa,final Callback<Pedido> callback){

    Call<Pedido> call = api.consultaMesa(String.valueOf(numeroMesa));
    call.enqueue(new Callback<Pedido>() {
      @Override
      public void onResponse(Call<Pedido> call, Response<Pedido> response) {
        if (response.isSuccessful()) {
          Log.d("FoodsAPI", "Resposta da API (sucesso): " + response.body());
        } else {
          try {
            Log.e("FoodsAPI", "Resposta da API (erro): " + response.errorBody().string());
          } catch (IOException e) {
            Log.e("FoodsAPI", "Erro ao ler corpo do erro da resposta da API", e);
          }
        }
        callback.onResponse(call, response);
      }

      @Override
      public void onFailure(Call<Pedido> call, Throwable t) {
        Log.e("FoodsAPI", "Falha na chamada da API", t);
        callback.onFailure(call, t);
      }
    });

  }
  public void enviaPedido(Pedido pedido, Callback<ResponseBody> callback){

    Call<ResponseBody> call = api.enviaPedido(pedido);
    call.enqueue(callback);

  }
  public void atualizaDescontoPedido(Pedido pedido, Callback<ResponseBody> callback){

    PedidoRequest request = new PedidoRequest(pedido);
    Call<ResponseBody> call = api.atualizaDesconto(request);
    call.enqueue(callback);

  }

  public void atualizaStatusPedido(Pedido pedido, Callback<ResponseBody> callback){

    PedidoRequest request = new PedidoRequest(pedido);
    Call<ResponseBody> call = api.atualizaStatusPedido(request);
    call.enqueue(callback);

  }
  public void cancelarPedido(Pedido pedido, Callback<ResponseBody> callback){

    PedidoRequest request = new PedidoRequest(pedido);
    Call<ResponseBody> call = api.cancelarPedido(request);
    call.enqueue(callback);

  }
  /**
   * Builds the service here if the instance was created before a configuration existed, and throws
   * IOException when there is still none, so callers handle it like a network error. execute()
   * blocks, so on Android it can't run on the main thread.
   */
  public Response<ResponseBody> enviarPagamentoSync(Pagamento pagamento) throws IOException {

    if (api == null && configuracoes != null) {
      api = ServiceGenerator.createService(configuracoes);
    }
    if (api == null) {
      throw new IOException("Foods API not initialized because configuration is missing");
    }
    Call<ResponseBody> call = api.enviarPagamento(pagamento);
    return call.execute();

  }
  /**
   * Same on-demand service creation and blocking call as enviarPagamentoSync, for NFC-e emission.
   */
  public Response<ResponseBody> emitirNFCeSync(Pagamento pagamento) throws IOException {

    if (api == null && configuracoes != null) {
      api = ServiceGenerator.createService(configuracoes);
    }
    if (api == null) {
      throw new IOException("Foods API not initialized because configuration is missing");
    }
    Call<ResponseBody> call = api.emitirNFCe(pagamento);
    return call.execute();

  }
  /**
   * Same pattern again, querying the NFC-e status of the given order id.
   */
  public Response<ResponseBody> consultarStatusNFCeSync(long idPedidoFoods) throws IOException {

    if (api == null && configuracoes != null) {
      api = ServiceGenerator.createService(configuracoes);
    }
    if (api == null) {
      throw new IOException("Foods API not initialized because configuration is missing");
    }
    Call<ResponseBody> call = api.consultarNFCe(idPedidoFoods);
    return call.execute();

  }
  /**
   * Sends the request and discards both the response and any failure.
   */
  public void liberaPedidos(){

    Call<ResponseBody> call = api.liberaPedidos();
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {

      }
    });

  }
  public void obtemGrupos(long idGrupo, Callback<List<Grupo>> callback){

    Call<List<Grupo>> call = api.obtemGrupos(idGrupo);
    call.enqueue(callback);

  }
  public void obtemProdutos(Long idGrupo, Callback<List<Produto>> callback){

    Call<List<Produto>> call = api.obtemProdutos(idGrupo);
    call.enqueue(callback);

  }
  public void obtemProduto(long idProduto, Callback<Produto> callback){

    Call<Produto> call = api.obtemProduto(idProduto);
    call.enqueue(callback);

  }
  public void obtemComplementos(long idProduto, Callback<List<Complemento>> callback){

    Call<List<Complemento>> call = api.obtemComplementos(idProduto);
    call.enqueue(callback);

  }
  public void obtemSabores(long idProduto, Callback<List<Sabor>> callback){
    Call<List<Sabor>> call = api.obtemSabores(idProduto);
    call.enqueue(callback);
  }
  public void obtemPizza(long idProduto, Callback<ComposicaoPizza> callback){

    Call<ComposicaoPizza> call = api.obtemPizza(idProduto);
    call.enqueue(callback);

  }

  /**
   * Callback that does nothing on either outcome, used by the fire-and-forget calls.
   */
  private static class NoopCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }
  }
}
