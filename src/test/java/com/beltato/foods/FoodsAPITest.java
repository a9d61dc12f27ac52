/*
 * Exercises FoodsAPI calls against the server object inherited from Ambiente, checking both what
 * the API returns and what the server recorded. Asynchronous calls go through responde, which
 * holds the test until the Retrofit callback has delivered a response. The synchronous payment and
 * NFC-e calls are checked directly. Each test uses the FoodsAPI built in criaApi from the saved
 * Configuracoes and reads lock, order and payment state back through servidor accessors.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltato.foods.Util.JsonUtils;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Cartao;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.ComposicaoPizza;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.Produto;
import com.beltato.foods.models.Sabor;
import com.beltato.foods.stubs.ServidorFoods;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Cada chamada do FoodsAPI contra o servidor Foods (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class FoodsAPITest extends Ambiente {

    /**
     * Rebuilt before each test from the Configuracoes saved in ctx.
     */
    private FoodsAPI api;

    @Before
    public void criaApi() {
        api = new FoodsAPI(new Configuracoes(ctx));
    }

    /** Faz a chamada assincrona e espera a resposta chegar na thread principal. */
    static <T> Response<T> responde(Consumer<Callback<T>> chamada) {
        // The callback stores the response here and espera polls until it is non-null; replies
        // with error statuses such as 404 or 401 still arrive through onResponse, so tests can
        // assert on code().
        AtomicReference<Response<T>> resposta = new AtomicReference<>();
        chamada.accept(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                resposta.set(response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Only transport failures reach onFailure, and they are turned into an
                // AssertionError instead of a response.
                throw new AssertionError(t);
            }
        });
        espera(() -> resposta.get() != null);
        return resposta.get();
    }

    private static JsonNode json(Response<ResponseBody> resposta) throws IOException {
        // Retrofit leaves body() null for unsuccessful responses, so this is only called on
        // successful ones.
        return JsonUtils.deserialize(resposta.body().string());
    }

    @Test
    public void cartoesEMesasFicamBloqueadosAteSeremLiberados() {
        // Typing the lambda parameter as Callback<Cartao> lets the compiler infer T for responde.
        Response<Cartao> cartao = responde((Callback<Cartao> cb) -> api.obtemCartao("501", cb));
        assertEquals(105, cartao.body().getIdPedidoFoods());
        assertEquals(6, cartao.body().getNumeroMesa());
        assertEquals("Batata frita", cartao.body().getItens().get(0).getDescricao());
        // Fetching card 501 leaves it locked on the server, so a second fetch gets
        // HTTP_RESPONSE_LOCKED instead of the card, while the unknown card 999 gets 404.
        assertTrue(servidor.cartaoBloqueado(501));
        assertEquals(FoodsAPI.HTTP_RESPONSE_LOCKED, responde((Callback<Cartao> cb) -> api.obtemCartao("501", cb)).code());
        assertEquals(404, responde((Callback<Cartao> cb) -> api.obtemCartao("999", cb)).code());

        // liberaCartao is static and its effect is not immediate from the test's view, so the test
        // polls the server until the lock clears.
        FoodsAPI.liberaCartao(501);
        espera(() -> !servidor.cartaoBloqueado(501));

        // Fetching table 2 locks it in the same way, and liberaMesa releases it.
        Response<Pedido> mesa = responde((Callback<Pedido> cb) -> api.obtemPedido(2, cb));
        assertEquals(101, mesa.body().getIdPedidoFoods());
        assertEquals(3, mesa.body().getItens().size());
        assertTrue(servidor.mesaBloqueada(2));
        FoodsAPI.liberaMesa(2);
        espera(() -> !servidor.mesaBloqueada(2));

        // liberaPedidos solta de uma vez tudo o que o terminal prendeu
        responde((Callback<Pedido> cb) -> api.obtemPedido(3, cb));
        // Table 3 and card 502 are both locked here, so a single liberaPedidos call on the
        // instance must be seen clearing both.
        responde((Callback<Cartao> cb) -> api.obtemCartao("502", cb));
        api.liberaPedidos();
        espera(() -> !servidor.mesaBloqueada(3) && !servidor.cartaoBloqueado(502));
    }

    @Test
    public void pedidoEnviadoRecebeDescontoStatusECancelamento() throws Exception {
        // Two units of product 2002 give the subTotal of 24.0 checked below, which means a unit
        // price of 12.0.
        Produto misto = responde((Callback<Produto> cb) -> api.obtemProduto(2002, cb)).body();
        Pedido novo = new Pedido(1);
        ItemPedido item = new ItemPedido(misto);
        item.setQuantidade(2);
        novo.adicionaItem(item);
        Response<ResponseBody> envio = responde((Callback<ResponseBody> cb) -> api.enviaPedido(novo, cb));
        assertEquals(200, envio.code());
        // The server assigns id_pedido_foods in the reply body, and the checks below find the
        // stored order by this id rather than by table 1.
        long id = json(envio).get("id_pedido_foods").asLong();
        JsonNode noServidor = servidor.pedidoDaMesa(1);
        assertEquals(id, noServidor.get("id_pedido_foods").asLong());
        assertEquals(2002, noServidor.get("itens").get(0).get("idProduto").asLong());
        assertEquals(24.0, noServidor.get("subTotal").asDouble(), 0.001);

        // Fetching table 1 again gives a Pedido that carries the server id, which the discount,
        // status and cancel calls use.
        Pedido pedido = responde((Callback<Pedido> cb) -> api.obtemPedido(1, cb)).body();
        pedido.setTotalDesconto(5.0);
        assertEquals(200, responde((Callback<ResponseBody> cb) -> api.atualizaDescontoPedido(pedido, cb)).code());
        // The server stores the discount under the lowercase key totaldesconto.
        assertEquals(5.0, servidor.pedido(id).get("totaldesconto").asDouble(), 0.001);

        pedido.setStatus(ServidorFoods.AGUARDANDO_CAIXA);
        assertEquals(200, responde((Callback<ResponseBody> cb) -> api.atualizaStatusPedido(pedido, cb)).code());
        assertEquals(ServidorFoods.AGUARDANDO_CAIXA, servidor.pedido(id).get("status").asInt());

        // Cancelling sets status CANCELADO and detaches the order from table 1, so pedidoDaMesa
        // then returns null.
        assertEquals(200, responde((Callback<ResponseBody> cb) -> api.cancelarPedido(pedido, cb)).code());
        assertEquals(ServidorFoods.CANCELADO, servidor.pedido(id).get("status").asInt());
        assertNull(servidor.pedidoDaMesa(1));
    }

    @Test
    public void produtoComplementosSaboresEPizza() {
        // Product 4001 sells half portions, at 18.0 against 30.0 for the full one.
        Produto batata = responde((Callback<Produto> cb) -> api.obtemProduto(4001, cb)).body();
        assertEquals("Batata frita", batata.getDescricao());
        assertEquals(30.0, batata.getPreco(), 0.001);
        assertTrue(batata.vendeMeiaPorcao());
        assertEquals(18.0, batata.getValorMeiaPorcao(), 0.001);
        // Product 3001 is flagged as a pizza and its composition is read below with obtemPizza,
        // while the unknown id 9999 gets 404.
        assertTrue(responde((Callback<Produto> cb) -> api.obtemProduto(3001, cb)).body().isPizza());
        assertEquals(404, responde((Callback<Produto> cb) -> api.obtemProduto(9999, cb)).code());

        List<Complemento> complementos = responde((Callback<List<Complemento>> cb) -> api.obtemComplementos(2001, cb)).body();
        assertEquals(3, complementos.size());
        assertEquals("Bacon", complementos.get(0).getDescricao());
        assertEquals(4.0, complementos.get(0).getValor(), 0.001);

        List<Sabor> sabores = responde((Callback<List<Sabor>> cb) -> api.obtemSabores(1010, cb)).body();
        assertEquals(3, sabores.size());
        assertEquals(1, sabores.get(0).getIdSabor());
        assertEquals("Laranja", sabores.get(0).getDescricao());

        // Index 1 in the massas, bordas and sabores lists is the second option the server sends.
        ComposicaoPizza pizza = responde((Callback<ComposicaoPizza> cb) -> api.obtemPizza(3001, cb)).body();
        assertEquals(2, pizza.getTamanho().getLimiteSabores());
        assertEquals(2, pizza.getMassas().get(1).getIdMassa());
        assertEquals(3.0, pizza.getMassas().get(1).getPreco(), 0.001);
        assertEquals("Catupiry", pizza.getBordas().get(1).getDescricao());
        assertEquals(4, pizza.getSabores().size());
        assertEquals(50.0, pizza.getSabores().get(1).getPreco(), 0.001);
    }

    @Test
    public void pagamentoSincronoFechaPedidoEEmiteNfce() throws Exception {
        // mesa 5: 3 x 9,00 + 10% de servico
        Pagamento pagamento = new Pagamento();
        pagamento.setIdPedidoFoods(103);
        // 3 x 9.00 = 27.00, plus 10% = 2.70, gives 29.70, the full amount, which is why the server
        // reports the order as closed.
        pagamento.setValor(29.70);
        pagamento.setForma(1);
        // garantirUuid gives the payment a UUID, which the server records under the key UUID, as
        // checked below.
        pagamento.garantirUuid();
        // The synchronous call returns its Response on the test thread, so responde is not needed.
        Response<ResponseBody> envio = api.enviarPagamentoSync(pagamento);
        assertTrue(envio.isSuccessful());
        assertTrue(json(envio).get("fechado").asBoolean());
        assertEquals(pagamento.getUuid(), servidor.pagamentosRecebidos().get(0).get("UUID").asText());
        assertEquals(ServidorFoods.FECHADO, servidor.pedido(103).get("status").asInt());

        JsonNode nfce = json(api.emitirNFCeSync(pagamento));
        assertTrue(nfce.get("nfce_autorizada").asBoolean());
        // 44 characters is the length of an NFC-e access key.
        assertEquals(44, nfce.get("nfce_chave").asText().length());
        JsonNode consulta = json(api.consultarStatusNFCeSync(103));
        assertEquals(nfce.get("nfce_chave").asText(), consulta.get("nfce_chave").asText());
        // Order 101 has no NFC-e issued, so the status query answers 404.
        assertEquals(404, api.consultarStatusNFCeSync(101).code());

        // sem configuracoes (nenhum login ainda) nao ha servidor a quem enviar
        FoodsAPI.setConfig(null);
        // With the static config cleared and a null Configuracoes, the call throws IOException
        // before anything reaches the server, as the unchanged count of one received payment
        // shows.
        try {
            new FoodsAPI(null).enviarPagamentoSync(pagamento);
            fail("enviou sem configuracoes");
        } catch (IOException esperado) {
            assertEquals(1, servidor.pagamentosRecebidos().size());
        }
    }

    @Test
    public void credenciaisBasicChegamAoServidorESenhaErradaRecebe401() throws Exception {
        // The login body map is empty, so the credentials travel only in the Basic authorization
        // header built from the saved Configuracoes.
        Response<ResponseBody> login = responde((Callback<ResponseBody> cb) -> api.login(new HashMap<>(), cb));
        assertEquals(1, json(login).get("idAtendente").asLong());
        // "garcom:1234" em Base64
        assertEquals("Basic Z2FyY29tOjEyMzQ=", servidor.cabecalhosLogin().get("authorization"));

        // A separate FoodsAPI with a wrong password gets 401, delivered through onResponse rather
        // than onFailure.
        Configuracoes errada = new Configuracoes(ctx);
        errada.setSenha("errada");
        Response<ResponseBody> recusado = responde((Callback<ResponseBody> cb) -> new FoodsAPI(errada).login(new HashMap<>(), cb));
        assertEquals(401, recusado.code());
        assertFalse(recusado.isSuccessful());
    }
}
