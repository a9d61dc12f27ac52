/*
 * Copies an order's company, status, identifiers, table number and totals from a Pedido into a
 * flat body for the discount, status and cancel endpoints, naming several fields in snake_case
 * through Jackson's JsonProperty.
 */
package com.beltato.foods.api;

import com.beltato.foods.models.Pedido;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PedidoRequest {

    /**
     * Values are copied once, so later changes to the Pedido are not reflected; a null pedido
     * throws NullPointerException.
     */
    public PedidoRequest(Pedido pedido){

        empresa = pedido.getEmpresa();
        status = pedido.getStatus();
        idpedidofoods = pedido.getIdPedidoFoods();
        idpedidoello = pedido.getIdPedidoEllo();
        numeroMesa = pedido.getNumeroMesa();
        totalBruto = pedido.getTotalBruto();
        totalLiquido = pedido.getTotalLiquido();
        totalDesconto = pedido.getTotalDesconto();

    }
    public long empresa;
    public long status;
    @JsonProperty("id_pedido_foods")
    public long idpedidofoods;
    @JsonProperty("id_pedido_ello")
    public long idpedidoello;
    @JsonProperty("numero_mesa")
    public int numeroMesa;

    /**
     * The 0f defaults are always overwritten by the constructor.
     */
    @JsonProperty("total_bruto")
    public double totalBruto = 0f;

    @JsonProperty("total_liquido")
    public double totalLiquido = 0f;

    @JsonProperty("total_desconto")
    public double totalDesconto = 0f;

}
