// Stand-in (not part of the app): the restaurant's Foods server, on 127.0.0.1 (HTTP + UDP discovery), state in memory from stubs/data/foods-seed.json.
package com.beltato.foods.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Stand-in for the restaurant's Foods server (the program the app reaches over HTTP through
 * api/FoodsAPIService, and over UDP through Util/ServerDiscovery). It cannot be had here, so this
 * small server answers every endpoint of FoodsAPIService from the seed file /foods-seed.json
 * (stubs/data) and keeps its state in memory: each start works on a fresh copy of the seed.
 *
 * Network: HTTP on 127.0.0.1 at a free port; UDP discovery on 127.0.0.1:4002, answering the message
 * "ELLO_FOODS_DISCOVER" with {"nome": NOME, "porta": http port}. Every HTTP request needs Basic
 * auth of a seed user (401 otherwise).
 *
 * Public API (tests and the start command):
 *   ServidorFoods.inicia()          starts HTTP and UDP; throws IOException if a port cannot be had
 *   getPorta()                      the HTTP port
 *   para()                          stops both at once and frees their ports
 *   pedidoDaMesa(n), pedido(id)     the open order of table n / the order of that id (copies), or null
 *   pagamentosRecebidos()           the payments accepted by POST pedidos/pagar, in order
 *   mesaBloqueada(n), cartaoBloqueado(n)
 *   ultimaNfce()                    the last NFC-e answer (as ResultadoPagamento reads it), or null
 *   requisicoes()                   every request received, as "GET /mesas/3"
 *   cabecalhosLogin()               the headers of the last GET login (names in lower case)
 *   configuracoes()                 the live settings GET configuracoes answers (a test may change them)
 *
 * Statuses: a table is 0 (free), 2 (occupied) or 7 (waiting for the cashier), the status of its open
 * order. An order paid in full becomes 4 (closed) and a cancelled one 9; either frees its table.
 * GET mesas/{n} and GET cartoes/{n} lock the table/card (423 while locked) until
 * DELETE /mesas/bloqueadas/{n}, DELETE /cartoes/bloqueados/{n} or POST pedidos/libera.
 * Refusals answer {"erro": message}: 400 bad request/item, 403, 404 unknown, 409 order closed, 423.
 */
public class ServidorFoods {

    public static final String USUARIO = "garcom";
    public static final String SENHA = "1234";
    public static final String NOME = "Foods-Servidor";
    public static final int PORTA_DESCOBERTA = 4002;
    public static final String MENSAGEM_DESCOBERTA = "ELLO_FOODS_DISCOVER";

    public static final int LIVRE = 0;
    public static final int OCUPADA = 2;
    public static final int FECHADO = 4;
    public static final int AGUARDANDO_CAIXA = 7;
    public static final int CANCELADO = 9;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final ObjectNode seed;
    private final Map<Long, ObjectNode> pedidos = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> grupos = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> produtos = new LinkedHashMap<>();
    /** Mesa -> praca; a mesa ou cartao -> id do seu pedido aberto. */
    private final Map<Integer, String> pracaDaMesa = new TreeMap<>();
    private final Set<Integer> cartoes = new TreeSet<>();
    private final Map<Integer, Long> pedidoDaMesa = new HashMap<>();
    private final Map<Integer, Long> pedidoDoCartao = new HashMap<>();
    private final Set<Integer> mesasBloqueadas = new HashSet<>();
    private final Set<Integer> cartoesBloqueados = new HashSet<>();
    private final List<JsonNode> pagamentosRecebidos = new ArrayList<>();
    private final Map<Long, ObjectNode> nfces = new HashMap<>();
    private final List<String> requisicoes = new ArrayList<>();
    private Map<String, String> cabecalhosLogin = new HashMap<>();
    private ObjectNode ultimaNfce;
    private long proximoPedido = 1;
    private long proximoItem = 1;
    private int proximaNfce;

    private HttpServer http;
    private DatagramSocket udp;

    /** Erro de negocio: vira a resposta HTTP com esse codigo e {"erro": mensagem}. */
    private static class Falha extends RuntimeException {
        final int codigo;

        Falha(int codigo, String mensagem) {
            super(mensagem);
            this.codigo = codigo;
        }
    }

    private ServidorFoods(ObjectNode seed) {
        this.seed = seed;
        ((ObjectNode) seed.get("configuracoes")).put("logo_cliente", geraLogo());
        proximaNfce = seed.path("fiscal").path("proximoNumero").asInt(1);
        for (JsonNode praca : seed.path("pracas")) {
            for (JsonNode mesa : praca.path("mesas")) {
                pracaDaMesa.put(mesa.asInt(), praca.path("praca").asText());
            }
        }
        seed.path("cartoes").forEach(cartao -> cartoes.add(cartao.asInt()));
        seed.path("grupos").forEach(grupo -> grupos.put(grupo.path("idGrupo").asLong(), (ObjectNode) grupo));
        seed.path("produtos").forEach(produto -> produtos.put(produto.path("idProduto").asLong(), (ObjectNode) produto));
        for (JsonNode pedidoSeed : seed.path("pedidos")) {
            proximoPedido = Math.max(proximoPedido, pedidoSeed.path("id_pedido_foods").asLong() + 1);
            pedidoSeed.path("itens").forEach(item -> proximoItem = Math.max(proximoItem, item.path("idItemPedidoFoods").asLong() + 1));
        }
        for (JsonNode pedidoSeed : seed.path("pedidos")) {
            ObjectNode pedido = novoPedido(pedidoSeed.path("tipo").asText("M"), pedidoSeed.path("numero").asInt(), id(pedidoSeed));
            pedido.setAll((ObjectNode) pedidoSeed);
            ArrayNode itens = pedido.putArray("itens");
            pedidoSeed.path("itens").forEach(item -> itens.add(normalizaItem(item, pedidoSeed.path("idAtendente").asLong())));
            totaliza(pedido);
            if (aberto(pedido)) {
                (ehCartao(pedido) ? pedidoDoCartao : pedidoDaMesa).put(pedido.path("numero").asInt(), id(pedido));
            }
        }
    }

    /**
     * Starts a server with a fresh copy of the seed: HTTP on 127.0.0.1 at a free port and the UDP
     * discovery answer on 127.0.0.1:4002.
     */
    public static ServidorFoods inicia() throws IOException {
        ObjectNode seed;
        try (InputStream in = ServidorFoods.class.getResourceAsStream("/foods-seed.json")) {
            if (in == null) {
                throw new IOException("foods-seed.json nao esta no classpath");
            }
            seed = (ObjectNode) JSON.readTree(in);
        }
        ServidorFoods servidor = new ServidorFoods(seed);
        servidor.abre();
        return servidor;
    }

    private void abre() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::atende);
        http.start();
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTA_DESCOBERTA));
        } catch (IOException e) {
            para();
            throw e;
        }
        Thread descoberta = new Thread(this::escutaDescoberta, "ServidorFoods-descoberta");
        descoberta.setDaemon(true);
        descoberta.start();
    }

    public int getPorta() {
        return http.getAddress().getPort();
    }

    /** Stops HTTP and UDP; both ports are free when this returns. */
    public void para() {
        if (udp != null) {
            udp.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    // ---- leitura do estado (testes) ----

    public synchronized JsonNode pedidoDaMesa(int numero) {
        Long id = pedidoDaMesa.get(numero);
        return id == null ? null : pedidos.get(id).deepCopy();
    }

    public synchronized JsonNode pedido(long id) {
        ObjectNode pedido = pedidos.get(id);
        return pedido == null ? null : pedido.deepCopy();
    }

    public synchronized List<JsonNode> pagamentosRecebidos() {
        return new ArrayList<>(pagamentosRecebidos);
    }

    public synchronized boolean mesaBloqueada(int numero) {
        return mesasBloqueadas.contains(numero);
    }

    public synchronized boolean cartaoBloqueado(int numero) {
        return cartoesBloqueados.contains(numero);
    }

    public synchronized JsonNode ultimaNfce() {
        return ultimaNfce == null ? null : ultimaNfce.deepCopy();
    }

    public synchronized List<String> requisicoes() {
        return new ArrayList<>(requisicoes);
    }

    public synchronized Map<String, String> cabecalhosLogin() {
        return new HashMap<>(cabecalhosLogin);
    }

    public ObjectNode configuracoes() {
        return (ObjectNode) seed.get("configuracoes");
    }

    // ---- HTTP ----

    private void atende(HttpExchange troca) throws IOException {
        String metodo = troca.getRequestMethod();
        String caminho = troca.getRequestURI().getPath();
        int codigo = 200;
        JsonNode resposta;
        try {
            byte[] bytes = troca.getRequestBody().readAllBytes();
            synchronized (this) {
                requisicoes.add(metodo + " " + caminho);
                ObjectNode usuario = autentica(troca.getRequestHeaders().getFirst("Authorization"));
                if (usuario == null) {
                    troca.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Foods\"");
                    throw new Falha(401, "Usuario ou senha invalidos");
                }
                JsonNode corpo = bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
                resposta = rota(metodo, caminho, parametros(troca.getRequestURI().getRawQuery()), corpo, usuario,
                        troca.getRequestHeaders());
            }
        } catch (Falha f) {
            codigo = f.codigo;
            resposta = erro(f.getMessage());
        } catch (com.fasterxml.jackson.core.JacksonException e) {
            codigo = 400;
            resposta = erro("JSON invalido: " + e.getOriginalMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            codigo = 500;
            resposta = erro(String.valueOf(e));
        }
        byte[] saida = JSON.writeValueAsBytes(resposta);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, saida.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(saida);
        }
    }

    /** Numeric path segments become "#" in the route key and are collected in n, in order. */
    private JsonNode rota(String metodo, String caminho, Map<String, String> query, JsonNode corpo,
                          ObjectNode usuario, Headers cabecalhos) {
        List<Long> n = new ArrayList<>();
        List<String> partes = new ArrayList<>();
        for (String parte : caminho.split("/")) {
            if (parte.matches("\\d{1,15}")) {
                n.add(Long.parseLong(parte));
                parte = "#";
            }
            if (!parte.isEmpty()) {
                partes.add(parte);
            }
        }
        return switch (metodo + " " + String.join("/", partes)) {
            case "GET login" -> login(usuario, cabecalhos);
            case "GET configuracoes" -> configuracoes();
            case "GET empresa" -> seed.get("empresa");
            case "GET mesas" -> mesas(query.get("praca"));
            case "GET mesas/#" -> abre(n.get(0).intValue(), false);
            case "GET cartoes/#" -> abre(n.get(0).intValue(), true);
            case "DELETE mesas/bloqueadas/#" ->
                    JSON.createObjectNode().put("numero", n.get(0)).put("liberada", mesasBloqueadas.remove(n.get(0).intValue()));
            case "DELETE cartoes/bloqueados/#" ->
                    JSON.createObjectNode().put("numero", n.get(0)).put("liberado", cartoesBloqueados.remove(n.get(0).intValue()));
            case "POST pedidos" -> recebePedido(corpo, usuario);
            case "POST pedidos/pagar" -> recebePagamento(corpo);
            case "POST pedidos/emitir-nfce" -> emiteNfce(corpo);
            case "GET pedidos/#/nfce" -> existe(nfces.get(n.get(0)), "Nenhuma NFC-e emitida para o pedido " + n.get(0));
            case "POST pedidos/atualizadesconto" -> atualizaDesconto(corpo);
            case "POST pedidos/atualizastatuspedido" -> atualizaStatus(corpo);
            case "POST pedidos/cancelar" -> cancela(corpo);
            case "POST pedidos/libera" -> liberaTudo();
            case "GET grupos/#" -> subgrupos(n.get(0));
            case "GET produtos" -> produtosDoGrupo(query.get("idgrupo"));
            case "GET produtos/#" -> produtoJson(produto(n.get(0)));
            case "GET produtos/#/complementos" -> lista(produto(n.get(0)).path("complementos"));
            case "GET produtos/#/sabores" -> lista(produto(n.get(0)).path("sabores"));
            case "GET produtos/#/pizza" -> existe(produto(n.get(0)).get("pizza"), "Produto sem composicao de pizza");
            default -> throw new Falha(404, "Recurso nao encontrado: " + metodo + " " + caminho);
        };
    }

    /** The authenticated user's id and name; keeps the request's headers (DeviceInfoHeaders). */
    private JsonNode login(ObjectNode usuario, Headers cabecalhos) {
        cabecalhosLogin = new HashMap<>();
        cabecalhos.forEach((nome, valores) -> cabecalhosLogin.put(nome.toLowerCase(Locale.ROOT), valores.get(0)));
        return JSON.createObjectNode().put("idAtendente", usuario.path("idAtendente").asLong())
                .put("nomeUsuario", usuario.path("nome").asText());
    }

    private JsonNode liberaTudo() {
        ObjectNode liberados = JSON.createObjectNode().put("mesas", mesasBloqueadas.size()).put("cartoes", cartoesBloqueados.size());
        mesasBloqueadas.clear();
        cartoesBloqueados.clear();
        return liberados;
    }

    private ObjectNode autentica(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credenciais;
        try {
            credenciais = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonNode usuario : seed.path("usuarios")) {
            if (credenciais.equals(usuario.path("usuario").asText() + ":" + usuario.path("senha").asText())) {
                return (ObjectNode) usuario;
            }
        }
        return null;
    }

    // ---- mesas e cartoes ----

    /** The tables of the praca (all when blank), in number order, with their status and totals. */
    private ArrayNode mesas(String praca) {
        ArrayNode lista = JSON.createArrayNode();
        pracaDaMesa.forEach((numero, pracaMesa) -> {
            if (praca != null && !praca.isBlank() && !praca.trim().equals(pracaMesa)) {
                return;
            }
            ObjectNode mesa = lista.addObject().put("tipo", "M").put("numero", numero).put("numero_mesa", numero);
            Long id = pedidoDaMesa.get(numero);
            if (id == null) {
                mesa.put("status", LIVRE).put("id_pedido_foods", 0).put("qtdeOcupantes", 0);
            } else {
                ObjectNode pedido = pedidos.get(id);
                for (String campo : List.of("status", "id_pedido_foods", "qtdeOcupantes", "nomeCliente", "subTotal",
                        "totalservicos", "totaldesconto", "saldo")) {
                    mesa.set(campo, pedido.get(campo));
                }
            }
        });
        return lista;
    }

    /** The table's or card's order (an empty one when free); locks it until released. */
    private JsonNode abre(int numero, boolean cartao) {
        String nome = (cartao ? "Cartao " : "Mesa ") + numero;
        if (cartao ? !cartoes.contains(numero) : !pracaDaMesa.containsKey(numero)) {
            throw new Falha(404, nome + " nao encontrado(a)");
        }
        if (!(cartao ? cartoesBloqueados : mesasBloqueadas).add(numero)) {
            throw new Falha(423, nome + " em uso");
        }
        Long id = (cartao ? pedidoDoCartao : pedidoDaMesa).get(numero);
        return id != null ? pedidos.get(id) : pedidoVazio(cartao ? "C" : "M", numero, 0).put("status", LIVRE);
    }

    // ---- pedidos ----

    private ObjectNode pedidoVazio(String tipo, int numero, long id) {
        ObjectNode pedido = JSON.createObjectNode();
        pedido.put("id_pedido_foods", id).put("id_pedido_ello", id).put("tipo", tipo).put("numero", numero)
                .put("numero_mesa", "M".equals(tipo) ? numero : 0).put("status", OCUPADA).put("qtdeOcupantes", 1)
                .put("nomeCliente", "").put("idAtendente", 0).put("empresa", 1).put("idregistro", id)
                .put("terminal", "").put("fichaEvento", false).put("totaldesconto", 0.0).put("totalcouvert", 0.0)
                .put("percentualServico", configuracoes().path("percServico").asDouble());
        pedido.putArray("itens");
        pedido.putArray("pagamentos");
        totaliza(pedido);
        return pedido;
    }

    private ObjectNode novoPedido(String tipo, int numero, long id) {
        ObjectNode pedido = pedidoVazio(tipo, numero, id > 0 ? id : proximoPedido++);
        pedidos.put(id(pedido), pedido);
        return pedido;
    }

    private static boolean aberto(JsonNode pedido) {
        int status = pedido.path("status").asInt();
        return status != FECHADO && status != CANCELADO;
    }

    private static long id(JsonNode pedido) {
        return pedido.path("id_pedido_foods").asLong();
    }

    private static boolean ehCartao(JsonNode pedido) {
        return "C".equalsIgnoreCase(pedido.path("tipo").asText());
    }

    private static boolean ehAvulso(JsonNode pedido) {
        String tipo = pedido.path("tipo").asText().toUpperCase(Locale.ROOT);
        return pedido.path("fichaEvento").asBoolean() || tipo.equals("F") || tipo.equals("B");
    }

    /**
     * Adds the posted order's new items (novo true) to the table's or card's open order, or, for a
     * ficha/venda, to an order of its own; answers its id.
     */
    private JsonNode recebePedido(JsonNode corpo, ObjectNode usuario) {
        List<JsonNode> novos = new ArrayList<>();
        for (JsonNode item : corpo.path("itens")) {
            if (item.path("novo").asBoolean()) {
                validaItem(item);
                novos.add(item);
            }
        }
        if (novos.isEmpty()) {
            throw new Falha(400, "Pedido sem itens novos");
        }
        String tipo = corpo.path("tipo").asText("M").toUpperCase(Locale.ROOT);
        int numero = corpo.path("numero").asInt();
        ObjectNode pedido;
        if (ehAvulso(corpo)) {
            pedido = pedidos.get(corpo.path("id_pedido_foods").asLong());
            if (pedido == null || !aberto(pedido) || !ehAvulso(pedido)) {
                pedido = novoPedido(tipo, numero, 0);
                pedido.put("fichaEvento", corpo.path("fichaEvento").asBoolean());
            }
        } else {
            boolean cartao = tipo.equals("C");
            if (cartao ? !cartoes.contains(numero) : !pracaDaMesa.containsKey(numero)) {
                throw new Falha(404, (cartao ? "Cartao " : "Mesa ") + numero + " nao encontrado(a)");
            }
            Map<Integer, Long> abertos = cartao ? pedidoDoCartao : pedidoDaMesa;
            Long id = abertos.get(numero);
            pedido = id != null ? pedidos.get(id) : novoPedido(cartao ? "C" : "M", numero, 0);
            abertos.put(numero, id(pedido));
            if (cartao) {
                pedido.put("numero_mesa", corpo.path("numero_mesa").asInt());
            }
        }
        if (corpo.path("qtdeOcupantes").asLong() > 0) {
            pedido.put("qtdeOcupantes", corpo.path("qtdeOcupantes").asLong());
        }
        if (!corpo.path("nomeCliente").asText().isBlank()) {
            pedido.put("nomeCliente", corpo.path("nomeCliente").asText());
        }
        if (corpo.hasNonNull("terminal")) {
            pedido.put("terminal", corpo.path("terminal").asText());
        }
        pedido.put("idAtendente", usuario.path("idAtendente").asLong());
        ArrayNode itens = (ArrayNode) pedido.get("itens");
        for (JsonNode item : novos) {
            itens.add(normalizaItem(item, usuario.path("idAtendente").asLong()));
        }
        if (pedido.path("status").asInt() == LIVRE) {
            pedido.put("status", OCUPADA);
        }
        totaliza(pedido);
        return JSON.createObjectNode().put("id_pedido_foods", id(pedido));
    }

    /** Refuses items the menu does not allow: unknown product, bad quantity, half portion, pizza. */
    private void validaItem(JsonNode item) {
        ObjectNode produto = produtos.get(item.path("idProduto").asLong());
        if (produto == null) {
            throw new Falha(400, "Produto " + item.path("idProduto").asLong() + " nao cadastrado");
        }
        double quantidade = item.path("quantidade").asDouble();
        if (quantidade <= 0 || (quantidade != Math.rint(quantidade) && "N".equals(produto.path("fracionado").asText("N")))) {
            throw new Falha(400, "Quantidade invalida para " + produto.path("descricao").asText());
        }
        if ("S".equals(item.path("meiaporcao").asText()) && "N".equals(produto.path("vende_meia_porcao").asText("N"))) {
            throw new Falha(400, produto.path("descricao").asText() + " nao vende meia porcao");
        }
        if (item.hasNonNull("pizza")) {
            JsonNode composicao = produto.path("pizza");
            int sabores = item.path("pizza").path("sabores").size();
            if (composicao.isMissingNode() || sabores == 0 || sabores > composicao.path("tamanho").path("limiteSabores").asInt()) {
                throw new Falha(400, "Sabores invalidos para " + produto.path("descricao").asText());
            }
        }
    }

    /** An order line as the server keeps and answers it; total is quantity x unit price. */
    private ObjectNode normalizaItem(JsonNode origem, long idAtendente) {
        ObjectNode item = JSON.createObjectNode();
        long id = origem.path("idItemPedidoFoods").asLong();
        double quantidade = origem.path("quantidade").asDouble();
        double unitario = origem.path("valorUnitario").asDouble();
        item.put("idItemPedidoFoods", id > 0 ? id : proximoItem++)
                .put("idProduto", origem.path("idProduto").asLong())
                .put("descricao", origem.path("descricao").asText())
                .put("quantidade", quantidade)
                .put("valorUnitario", unitario)
                .put("total", r2(quantidade * unitario))
                .put("taxaServico", origem.path("taxaServico").asDouble())
                .put("meiaporcao", origem.path("meiaporcao").asText("N"))
                .put("observacao", origem.path("observacao").asText(""))
                .put("localConsumo", origem.path("localConsumo").asText(""))
                .put("idAtendente", origem.path("idAtendente").asLong() > 0 ? origem.path("idAtendente").asLong() : idAtendente)
                .put("novo", false);
        item.set("complementos", lista(origem.path("complementos")));
        item.set("sabores", lista(origem.path("sabores")));
        if (origem.hasNonNull("pizza")) {
            item.set("pizza", origem.get("pizza").deepCopy());
        }
        return item;
    }

    /** Line total with its complements (a zero complement quantity counts once), as the app sums it. */
    private static double totalItem(JsonNode item) {
        double total = item.path("quantidade").asDouble() * item.path("valorUnitario").asDouble();
        for (JsonNode complemento : item.path("complementos")) {
            total += complemento.path("valor").asDouble() * Math.max(1, complemento.path("quantidade").asInt());
        }
        return total;
    }

    private static void totaliza(ObjectNode pedido) {
        double produtos = 0;
        double servicos = 0;
        for (JsonNode item : pedido.path("itens")) {
            double total = totalItem(item);
            produtos += total;
            servicos += total * item.path("taxaServico").asDouble() / 100;
        }
        double pago = 0;
        for (JsonNode pagamento : pedido.path("pagamentos")) {
            pago += pagamento.path("valor").asDouble();
        }
        pedido.put("subTotal", r2(produtos)).put("totalservicos", r2(servicos)).put("totalPago", r2(pago))
                .put("saldo", r2(produtos + servicos + pedido.path("totalcouvert").asDouble()
                        - pedido.path("totaldesconto").asDouble() - pago));
    }

    /** Closes an open order whose payments cover its total, freeing its table or card. */
    private void verificaFechamento(ObjectNode pedido) {
        totaliza(pedido);
        if (aberto(pedido) && pedido.path("itens").size() > 0 && pedido.path("saldo").asDouble() <= 0.005) {
            pedido.put("status", FECHADO);
            liberaLugar(pedido);
        }
    }

    private void liberaLugar(ObjectNode pedido) {
        if (ehAvulso(pedido)) {
            return;
        }
        (ehCartao(pedido) ? pedidoDoCartao : pedidoDaMesa).remove(pedido.path("numero").asInt(), id(pedido));
    }

    /** The order named by id_pedido_foods, or else the open order of numero_mesa. */
    private ObjectNode pedidoDe(JsonNode corpo) {
        long id = corpo.path("id_pedido_foods").asLong();
        if (id <= 0 && pedidoDaMesa.containsKey(corpo.path("numero_mesa").asInt())) {
            id = pedidoDaMesa.get(corpo.path("numero_mesa").asInt());
        }
        ObjectNode pedido = pedidos.get(id);
        if (pedido == null) {
            throw new Falha(404, "Pedido " + id + " nao encontrado");
        }
        return pedido;
    }

    /**
     * Records a payment on its order (id_pedido_foods) and closes the order when paid in full. A
     * payment whose UUID was already recorded (a resend) is answered again without recording it.
     */
    private JsonNode recebePagamento(JsonNode corpo) {
        if (!corpo.isObject()) {
            throw new Falha(400, "Pagamento invalido");
        }
        String uuid = corpo.path("UUID").asText("");
        if (!uuid.isBlank()) {
            for (ObjectNode pedido : pedidos.values()) {
                for (JsonNode pagamento : pedido.path("pagamentos")) {
                    if (uuid.equals(pagamento.path("UUID").asText())) {
                        return resumoPagamento(pedido).put("duplicado", true);
                    }
                }
            }
        }
        ObjectNode pedido = pedidoAbertoDe(corpo);
        if (!(corpo.path("valor").asDouble() > 0)) {
            throw new Falha(400, "Valor do pagamento invalido");
        }
        ObjectNode pagamento = corpo.deepCopy();
        pagamento.put("statusEnvio", 1);
        ((ArrayNode) pedido.get("pagamentos")).add(pagamento);
        pagamentosRecebidos.add(pagamento);
        verificaFechamento(pedido);
        return resumoPagamento(pedido).put("duplicado", false);
    }

    private static ObjectNode resumoPagamento(ObjectNode pedido) {
        return JSON.createObjectNode().put("id_pedido_foods", id(pedido))
                .put("status", pedido.path("status").asInt()).put("saldo", pedido.path("saldo").asDouble())
                .put("fechado", pedido.path("status").asInt() == FECHADO);
    }

    private ObjectNode pedidoAbertoDe(JsonNode corpo) {
        ObjectNode pedido = pedidoDe(corpo);
        if (!aberto(pedido)) {
            throw new Falha(409, "Pedido " + id(pedido) + " ja esta fechado");
        }
        return pedido;
    }

    private JsonNode atualizaDesconto(JsonNode corpo) {
        if (!configuracoes().path("permitedesconto").asBoolean()) {
            throw new Falha(403, "Desconto nao permitido");
        }
        ObjectNode pedido = pedidoAbertoDe(corpo);
        double desconto = corpo.path("total_desconto").asDouble();
        if (desconto < 0 || desconto > pedido.path("subTotal").asDouble() + pedido.path("totalservicos").asDouble()) {
            throw new Falha(400, "Desconto invalido");
        }
        pedido.put("totaldesconto", r2(desconto));
        verificaFechamento(pedido);
        return resumoPagamento(pedido).put("totaldesconto", pedido.path("totaldesconto").asDouble());
    }

    /** Moves an open order between occupied (2) and waiting for the cashier (7), or closes it (4). */
    private JsonNode atualizaStatus(JsonNode corpo) {
        ObjectNode pedido = pedidoAbertoDe(corpo);
        int status = corpo.path("status").asInt();
        if (status != OCUPADA && status != AGUARDANDO_CAIXA && status != FECHADO) {
            throw new Falha(400, "Status invalido: " + status);
        }
        pedido.put("status", status);
        if (!aberto(pedido)) {
            liberaLugar(pedido);
        }
        return resumoPagamento(pedido);
    }

    private JsonNode cancela(JsonNode corpo) {
        ObjectNode pedido = pedidoAbertoDe(corpo);
        pedido.put("status", CANCELADO);
        liberaLugar(pedido);
        return resumoPagamento(pedido);
    }

    // ---- NFC-e ----

    /**
     * Builds and "authorizes" the NFC-e of a paid order (once per order: later calls answer the same
     * one). An order with a balance answers nfce_autorizada false with the reason in nfce_erro.
     */
    private JsonNode emiteNfce(JsonNode corpo) {
        ObjectNode pedido = pedidoDe(corpo);
        long id = id(pedido);
        if (nfces.containsKey(id)) {
            return nfces.get(id);
        }
        totaliza(pedido);
        String motivo = pedido.path("status").asInt() == CANCELADO ? "Pedido cancelado"
                : pedido.path("saldo").asDouble() > 0.005
                ? String.format(Locale.US, "Pedido com saldo em aberto de R$ %.2f", pedido.path("saldo").asDouble())
                : null;
        if (motivo != null) {
            return JSON.createObjectNode().put("status", pedido.path("status").asInt()).put("nfce_autorizada", false)
                    .put("nfce_situacao", "REJEITADA").put("nfce_erro", motivo);
        }
        String documento = corpo.path("cpf_cnpj").asText("").replaceAll("\\D", "");
        for (JsonNode pagamento : pedido.path("pagamentos")) {
            String doc = pagamento.path("cpf_cnpj").asText("").replaceAll("\\D", "");
            if (documento.isEmpty() && !doc.isEmpty()) {
                documento = doc;
            }
        }
        JsonNode fiscal = seed.path("fiscal");
        int numero = proximaNfce++;
        int serie = fiscal.path("serie").asInt(1);
        ZonedDateTime agora = ZonedDateTime.now(ZoneId.of("America/Cuiaba")).truncatedTo(ChronoUnit.SECONDS);
        String base = fiscal.path("cUF").asText() + agora.format(DateTimeFormatter.ofPattern("yyMM"))
                + seed.path("empresa").path("cnpj").asText().replaceAll("\\D", "") + "65"
                + String.format("%03d%09d1%08d", serie, numero, (id * 7919 + numero) % 100000000L);
        String chave = base + digitoChave(base);
        String parametros = chave + "|2|2|" + fiscal.path("idCsc").asInt();
        String qrcode = fiscal.path("urlConsulta").asText() + "?p=" + parametros + "|"
                + sha1(parametros + fiscal.path("csc").asText());
        String dataHora = agora.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));

        // The NFC-e is built and marked authorized here, with cStat 100 and a made-up protocol
        // number in its XML, without being sent to any tax authority. A real NFC-e gets its
        // authorization and protocol from the state tax authority's web service.
        ObjectNode resultado = JSON.createObjectNode().put("status", pedido.path("status").asInt()).put("id_pedido_foods", id)
                .put("nfce_autorizada", true).put("nfce_situacao", "AUTORIZADA").put("nfce_emitindo", false)
                .put("nfce_chave", chave).put("nfce_numero", numero).put("nfce_serie", serie).put("nfce_qrcode", qrcode)
                .put("nfce_xml", xmlNfce(pedido, chave, dataHora, documento, qrcode))
                .put("nfce_erro", "");
        nfces.put(id, resultado);
        ultimaNfce = resultado;
        return resultado;
    }

    /** The authorized NFC-e (nfeProc) with the groups NfcePrinter reads: emit, dest, ICMSTot, infCpl, infProt. */
    private String xmlNfce(ObjectNode pedido, String chave, String dataHora, String documento, String qrcode) {
        JsonNode fiscal = seed.path("fiscal");
        JsonNode empresa = seed.path("empresa");
        double produtos = pedido.path("subTotal").asDouble();
        double outros = pedido.path("totalservicos").asDouble() + pedido.path("totalcouvert").asDouble();
        double desconto = pedido.path("totaldesconto").asDouble();
        double total = r2(produtos + outros - desconto);
        double tributos = r2(total * fiscal.path("aliquotaTributos").asDouble() / 100);
        String numero = chave.substring(25, 34).replaceFirst("^0+", "");

        StringBuilder det = new StringBuilder();
        int nItem = 1;
        for (JsonNode item : pedido.path("itens")) {
            JsonNode produto = this.produtos.getOrDefault(item.path("idProduto").asLong(), JSON.createObjectNode());
            det.append("<det nItem=\"").append(nItem++).append("\">").append(grupo("prod",
                    tag("cProd", item.path("idProduto").asLong()), tag("xProd", item.path("descricao").asText()), tag("CFOP", 5102),
                    tag("uCom", "S".equals(produto.path("fracionado").asText()) ? "KG" : "UN"),
                    tag("qCom", String.format(Locale.US, "%.4f", item.path("quantidade").asDouble())),
                    tag("vUnCom", valor(item.path("valorUnitario").asDouble())), tag("vProd", valor(totalItem(item)))))
                    .append("</det>");
        }
        StringBuilder pag = new StringBuilder();
        double pago = 0;
        for (JsonNode pagamento : pedido.path("pagamentos")) {
            pago += pagamento.path("valor").asDouble();
            pag.append(grupo("detPag", tag("tPag", meioPagamento(pagamento)), tag("vPag", valor(pagamento.path("valor").asDouble()))));
        }
        String dest = documento.length() == 11 || documento.length() == 14
                ? grupo("dest", tag(documento.length() == 11 ? "CPF" : "CNPJ", documento), tag("indIEDest", 9)) : "";
        String infCpl = String.format(new Locale("pt", "BR"), "Valor aproximado dos tributos R$ %.2f (%.2f%%) Fonte: IBPT. Pedido %d",
                tributos, fiscal.path("aliquotaTributos").asDouble(), id(pedido));

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
                + "<NFe><infNFe versao=\"4.00\" Id=\"NFe" + chave + "\">"
                + grupo("ide", tag("cUF", fiscal.path("cUF").asText()), tag("cNF", chave.substring(35, 43)), tag("natOp", "VENDA"),
                        tag("mod", 65), tag("serie", Integer.parseInt(chave.substring(22, 25))), tag("nNF", numero),
                        tag("dhEmi", dataHora), tag("tpNF", 1), tag("tpEmis", 1), tag("cDV", chave.substring(43)), tag("tpAmb", 2))
                + grupo("emit", tag("CNPJ", chave.substring(6, 20)), tag("xNome", empresa.path("nome").asText()),
                        grupo("enderEmit", tag("xLgr", empresa.path("endereco").asText()),
                                tag("xMun", fiscal.path("municipio").asText()), tag("UF", fiscal.path("uf").asText()),
                                tag("fone", empresa.path("telefone").asText().replaceAll("\\D", ""))),
                        tag("IE", fiscal.path("ie").asText()), tag("CRT", 1))
                + dest + det
                + grupo("total", grupo("ICMSTot", tag("vBC", "0.00"), tag("vICMS", "0.00"), tag("vProd", valor(produtos)),
                        tag("vFrete", "0.00"), tag("vDesc", valor(desconto)), tag("vOutro", valor(outros)), tag("vNF", valor(total)),
                        tag("vTotTrib", valor(tributos))))
                + grupo("pag", pag.toString(), tag("vTroco", valor(Math.max(0, pago - total))))
                + grupo("infAdic", tag("infCpl", infCpl)) + "</infNFe>"
                + grupo("infNFeSupl", tag("qrCode", qrcode), tag("urlChave", fiscal.path("urlConsulta").asText())) + "</NFe>"
                + "<protNFe versao=\"4.00\">" + grupo("infProt", tag("tpAmb", 2), tag("chNFe", chave), tag("dhRecbto", dataHora),
                        tag("nProt", "151" + dataHora.substring(2, 4) + String.format("%010d", Long.parseLong(numero))),
                        tag("cStat", 100), tag("xMotivo", "Autorizado o uso da NF-e"))
                + "</protNFe></nfeProc>";
    }

    /** tPag of the NFC-e: 01 cash, 02 cheque, 03 credit, 04 debit, 10 voucher, 17 PIX, 99 other. */
    private static String meioPagamento(JsonNode pagamento) {
        switch (pagamento.path("tipo_forma").asInt()) {
            case 1: return "01";
            case 2: return "02";
            case 3: return switch (pagamento.path("tipo_cartao").asInt()) { case 1 -> "03"; case 2 -> "10"; default -> "04"; };
            case 15: return "17";
            default: return "99";
        }
    }

    /** Check digit of the 43-digit access key: weights 2..9 from the right, modulo 11. */
    private static int digitoChave(String base) {
        int soma = 0;
        int peso = 2;
        for (int i = base.length() - 1; i >= 0; i--) {
            soma += (base.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static String sha1(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tag(String nome, Object valor) {
        String texto = String.valueOf(valor).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + nome + ">" + texto + "</" + nome + ">";
    }

    private static String grupo(String nome, String... filhos) {
        return "<" + nome + ">" + String.join("", filhos) + "</" + nome + ">";
    }

    private static String valor(double valor) {
        return String.format(Locale.US, "%.2f", valor);
    }

    // ---- grupos e produtos ----

    /** The groups whose parent is idPai (0 = top level), with their sub-group and product counts. */
    private ArrayNode subgrupos(long idPai) {
        if (idPai != 0 && !grupos.containsKey(idPai)) {
            throw new Falha(404, "Grupo " + idPai + " nao encontrado");
        }
        ArrayNode lista = JSON.createArrayNode();
        for (ObjectNode grupo : grupos.values()) {
            if (grupo.path("idGrupoPai").asLong() == idPai) {
                long id = grupo.path("idGrupo").asLong();
                int subgrupos = 0;
                for (ObjectNode outro : grupos.values()) {
                    subgrupos += outro.path("idGrupoPai").asLong() == id ? 1 : 0;
                }
                lista.addObject().put("idGrupo", id).put("descricao", grupo.path("descricao").asText())
                        .put("idGrupoPai", idPai).put("qtdeSubgrupos", subgrupos)
                        .put("qtdeProdutos", produtosDoGrupo(String.valueOf(id)).size());
            }
        }
        return lista;
    }

    /** Products of the group and of its sub-groups; all products when no group is given. */
    private ArrayNode produtosDoGrupo(String idGrupo) {
        ArrayNode lista = JSON.createArrayNode();
        for (ObjectNode produto : produtos.values()) {
            long grupo = produto.path("idGrupo").asLong();
            boolean noGrupo = idGrupo == null || idGrupo.isBlank();
            while (!noGrupo && grupo != 0) {
                noGrupo = String.valueOf(grupo).equals(idGrupo.trim());
                grupo = grupos.containsKey(grupo) ? grupos.get(grupo).path("idGrupoPai").asLong() : 0;
            }
            if (noGrupo) {
                lista.add(produtoJson(produto));
            }
        }
        return lista;
    }

    private ObjectNode produto(long id) {
        ObjectNode produto = produtos.get(id);
        if (produto == null) {
            throw new Falha(404, "Produto " + id + " nao encontrado");
        }
        return produto;
    }

    /** A product as Produto reads it: flags filled in, counts of its complements and flavours. */
    private ObjectNode produtoJson(ObjectNode produto) {
        ObjectNode json = JSON.createObjectNode();
        json.put("fracionado", "N").put("vende_meia_porcao", "N").put("valor_meia_porcao", 0.0).put("eh_pizza", "N");
        json.setAll(produto);
        json.remove(List.of("complementos", "sabores", "pizza"));
        JsonNode grupo = grupos.get(produto.path("idGrupo").asLong());
        json.put("descricaoGrupo", grupo == null ? "" : grupo.path("descricao").asText())
                .put("qtdeComplementos", produto.path("complementos").size())
                .put("qtdeSabores", (produto.has("pizza") ? produto.path("pizza") : produto).path("sabores").size());
        return json;
    }

    // ---- descoberta UDP ----

    private void escutaDescoberta() {
        byte[] buffer = new byte[256];
        while (!udp.isClosed()) {
            try {
                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                udp.receive(pacote);
                String mensagem = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.UTF_8).trim();
                if (MENSAGEM_DESCOBERTA.equals(mensagem)) {
                    byte[] resposta = JSON.writeValueAsBytes(JSON.createObjectNode().put("nome", NOME).put("porta", getPorta()));
                    udp.send(new DatagramPacket(resposta, resposta.length, pacote.getSocketAddress()));
                }
            } catch (IOException e) {
                // socket fechado por para(): o laco termina
            }
        }
    }

    // ---- auxiliares ----

    private static JsonNode existe(JsonNode valor, String mensagem) {
        if (valor == null) {
            throw new Falha(404, mensagem);
        }
        return valor;
    }

    private static ObjectNode erro(String mensagem) {
        return JSON.createObjectNode().put("erro", mensagem);
    }

    private static ArrayNode lista(JsonNode origem) {
        return origem.isArray() ? ((ArrayNode) origem).deepCopy() : JSON.createArrayNode();
    }

    private static double r2(double valor) {
        return Math.round(valor * 100.0) / 100.0;
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> parametros = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                String nome = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), StandardCharsets.UTF_8);
                parametros.put(nome, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }

    /** The client's logo: a solid black disc on white, 160x80, as Base64 PNG. */
    private static String geraLogo() {
        BufferedImage imagem = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 160; x++) {
                boolean disco = (x - 80) * (x - 80) + (y - 40) * (y - 40) <= 32 * 32;
                imagem.setRGB(x, y, disco ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try {
            ImageIO.write(imagem, "png", saida);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(saida.toByteArray());
    }
}
