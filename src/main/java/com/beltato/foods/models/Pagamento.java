/*
 * Serializable payment record holding column-name constants for a "pagamento" table and Jackson
 * mappings for its JSON fields. Most fields are plain properties. garantirUuid is the one method
 * with logic: it gives the record an identifier when none is set.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

public class Pagamento implements Serializable {
    /**
     * Column names do not always match the JSON names: nsuHost has no JsonProperty, so Jackson
     * uses "nsuHost" from its getter, while its column is nsu_host.
     */
    public static final String TABLE_NAME = "pagamento";
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_IDREGISTRO_ELLO = "idregistro_ello";
    public static final String COLUNA_EMPRESA_ELLO = "empresa_ello";
    public static final String COLUNA_FORMA = "forma";
    public static final String COLUNA_PARCELAS = "parcelas";
    public static final String COLUNA_VALOR = "valor";
    public static final String COLUNA_BANDEIRA = "bandeira";
    public static final String COLUNA_DATA = "data";
    public static final String COLUNA_NSU_HOST = "nsu_host";
    public static final String COLUNA_STATUS_ENVIO = "statusenvio";
    public static final String COLUNA_REDE_AUT = "redeaut";
    public static final String COLUNA_COD_AUT = "codAut";
    public static final String COLUNA_IDPEDIDO_FOODS = "id_pedido_foods";
    public static final String COLUNA_IDPEDIDO_ELLO = "id_pedido_ello";
    public static final String COLUNA_TERMINAL = "terminal";
    public static final String COLUNA_UUID = "UUID";
    public static final String COLUNA_TIPO = "tipo";
    public static final String COLUNA_CPF_CNPJ = "cpf_cnpj";
    /**
     * Values for statusEnvio. Because 0 is also the int default, a new payment starts as
     * STATUS_NAO_ENVIADO.
     */
    public static final int STATUS_NAO_ENVIADO = 0;
    public static final int STATUS_NAO_ENVIAR = 9;



    private int id;

    /**
     * Pedido uses the same id_pedido_ello and id_pedido_foods JSON keys, which ties a payment to
     * its order in the payload.
     */
    @JsonProperty("id_pedido_ello")
    private long idPedidoEllo;

    private long idregistro;

    private long empresa;

    /**
     * forma and tipoCartao travel in JSON as tipo_forma and tipo_cartao; both are plain ints with
     * no range check here.
     */
    @JsonProperty("tipo_forma")
    private int forma;

    @JsonProperty("tipo_cartao")
    private int tipoCartao;

    /**
     * venda has a JSON key but no column constant among those above.
     */
    @JsonProperty("venda")
    private boolean venda;

    @JsonProperty("cpf_cnpj")
    private String cpfCnpj;

    private int parcelas;

    private String nsuHost;

    /**
     * Boxed so an unknown amount can stay null; Pedido.getTotalPago skips null values when
     * summing.
     */
    private Double valor;

    private String bandeira;

    private int statusEnvio;

    /**
     * The date is kept as text; this class neither parses nor checks its format.
     */
    private String data;

    private String redeAut;

    private String codAut;

    @JsonProperty("id_pedido_foods")
    private long idPedidoFoods;

    private String terminal;

    /**
     * Serialized under the key "UUID"; garantirUuid fills it when empty.
     */
    @JsonProperty("UUID")
    private String uuid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getIdPedidoEllo() {
        return idPedidoEllo;
    }

    public void setIdPedidoEllo(long idPedidoEllo) {
        this.idPedidoEllo = idPedidoEllo;
    }

    public long getIdregistro() {
        return idregistro;
    }

    public void setIdregistro(long idregistro) {
        this.idregistro = idregistro;
    }

    public long getEmpresa() {
        return empresa;
    }

    public void setEmpresa(long empresa) {
        this.empresa = empresa;
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    public int getParcelas() {
        return parcelas;
    }

    public void setParcelas(int parcelas) {
        this.parcelas = parcelas;
    }

    public int getTipoCartao() {
        return tipoCartao;
    }

    public void setTipoCartao(int tipoCartao) {
        this.tipoCartao = tipoCartao;
    }

    public int getForma() {
        return forma;
    }

    public void setForma(int forma) {
        this.forma = forma;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getNsuHost() {
        return nsuHost;
    }

    public void setNsuHost(String nsuHost) {
        this.nsuHost = nsuHost;
    }

    public String getBandeira() {
        return bandeira;
    }

    public void setBandeira(String bandeira) {
        this.bandeira = bandeira;
    }

    public int getStatusEnvio() {
        return statusEnvio;
    }

    public void setStatusEnvio(int statusEnvio) {
        this.statusEnvio = statusEnvio;
    }

    public String getRedeAut() {
        return redeAut;
    }

    public void setRedeAut(String redeAut) {
        this.redeAut = redeAut;
    }

    public String getCodAut() {
        return codAut;
    }

    public void setCodAut(String codAut) {
        this.codAut = codAut;
    }

    public long getIdPedidoFoods() {
        return idPedidoFoods;
    }

    public void setIdPedidoFoods(long idPedidoFoods) {
        this.idPedidoFoods = idPedidoFoods;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public boolean isVenda() {
        return venda;
    }

    public void setVenda(boolean venda) {
        this.venda = venda;
    }

    /**
     * Keeps any existing non-blank value and otherwise stores a random version 4 UUID string, so
     * repeated calls keep the first id. A value made only of spaces counts as missing.
     */
    public void garantirUuid() {
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
    }
}
