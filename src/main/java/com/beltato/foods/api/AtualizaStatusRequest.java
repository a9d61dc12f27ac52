/*
 * Request data holding an order's company, two order ids, status and gross and net totals, all
 * copied from a Pedido when constructed.
 */
package com.beltato.foods.api;

import com.beltato.foods.models.Pedido;

public class AtualizaStatusRequest {

    public long empresa;
    public long idpedidofoods;
    public long idpedidoello;
    public long status;
    public double totalBruto = 0;
    public double totalLiquido = 0;

    /**
     * Needs a non-null pedido, since the first getter call would otherwise throw a
     * NullPointerException.
     */
    public AtualizaStatusRequest(Pedido pedido){

        empresa = pedido.getEmpresa();
        idpedidofoods = pedido.getIdPedidoFoods();
        idpedidoello = pedido.getIdPedidoEllo();
        status = pedido.getStatus();
        totalBruto = pedido.getTotalBruto();
        totalLiquido = pedido.getTotalLiquido();

    }

}
