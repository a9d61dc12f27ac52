/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation FoodsAPI
 * calls; each method returns a Call that sends nothing until enqueued or executed. Paths without a
 * leading slash resolve relative to the base URL's path, while paths starting with "/" are
 * resolved from the host root and drop that path.
 */
package com.beltato.foods.api;

import com.beltato.foods.models.Cartao;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.ComposicaoPizza;
import com.beltato.foods.models.Empresa;
import com.beltato.foods.models.Grupo;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.models.Sabor;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FoodsAPIService {

  /**
   * The caller's map is sent as headers on this request only.
   */
  @GET("login")
  Call<ResponseBody> login(@HeaderMap Map<String, String> headers);

  @GET("configuracoes")
  Call<ResponseBody> obtemConfiguracoes();

  @GET("empresa")
  Call<Empresa> obtemDadosEmpresa();

  /**
   * praca goes out as the query parameter ?praca=...; Retrofit omits it when null.
   */
  @GET("mesas/")
  Call<List<Pedido>> consultaMesas(@Query("praca") String praca);

  /**
   * Leading slash: resolved from the host root, unlike the relative paths around it.
   */
  @DELETE("/mesas/bloqueadas/{numero}")
  Call<ResponseBody> liberaMesa(@Path("numero") long numero);

  @DELETE("/cartoes/bloqueados/{numero}")
  Call<ResponseBody> liberaCartao(@Path("numero") long numero);

  @GET("cartoes/{numero}")
  Call<Cartao> consultaCartao(@Path("numero") String numeroCartao);

  @GET("mesas/{numero}")
  Call<Pedido> consultaMesa(@Path("numero") String numeroMesa);

  /**
   * The Pedido is written as the JSON body by the converter the service was built with.
   */
  @POST("pedidos")
  Call<ResponseBody> enviaPedido(@Body Pedido pedido);

  @POST("pedidos/pagar")
  Call<ResponseBody> enviarPagamento(@Body Pagamento pagamento);

  @POST("pedidos/emitir-nfce")
  Call<ResponseBody> emitirNFCe(@Body Pagamento pagamento);

  @GET("pedidos/{id}/nfce")
  Call<ResponseBody> consultarNFCe(@Path("id") long idPedidoFoods);

  @POST("pedidos/atualizadesconto")
  Call<ResponseBody> atualizaDesconto(@Body PedidoRequest pedido);

  @POST("pedidos/atualizastatuspedido")
  Call<ResponseBody> atualizaStatusPedido(@Body PedidoRequest pedido);

  @POST("pedidos/cancelar")
  Call<ResponseBody> cancelarPedido(@Body PedidoRequest pedido);

  @POST("pedidos/libera")
  Call<ResponseBody> liberaPedidos();

  /**
   * Also rooted at the host because of the leading slash.
   */
  @GET("/grupos/{idgrupo}")
  Call<List<Grupo>> obtemGrupos(@Path("idgrupo") long idgrupo);

  /**
   * Boxed Long so a null idGrupo drops the query parameter and requests products without that
   * filter.
   */
  @GET("produtos")
  Call<List<Produto>> obtemProdutos(@Query("idgrupo") Long idGrupo);

  @GET("produtos/{idProduto}")
  Call<Produto> obtemProduto(@Path("idProduto") long idProduto);

  @GET("produtos/{idProduto}/complementos")
  Call<List<Complemento>> obtemComplementos(@Path("idProduto") long idProduto);

  @GET("produtos/{idProduto}/sabores")
  Call<List<Sabor>> obtemSabores(@Path("idProduto") long idProduto);

  @GET("produtos/{idProduto}/pizza")
  Call<ComposicaoPizza> obtemPizza(@Path("idProduto") long idProduto);

}
