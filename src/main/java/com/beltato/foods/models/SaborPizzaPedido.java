package com.beltato.foods.models;

import java.io.Serializable;

/**
 * Sabor com identificador do sabor que foi escolhido para montar o pedido de pizza.
 */
public class SaborPizzaPedido implements Serializable {

    private static final long serialVersionUID = 1L;

    private long idSabor;

    public SaborPizzaPedido() {
    }

    /**
     * Only the flavour id is kept. The empty constructor plus setter supports bean-style creation.
     */
    public SaborPizzaPedido(long idSabor) {
        this.idSabor = idSabor;
    }

    public long getIdSabor() {
        return idSabor;
    }

    public void setIdSabor(long idSabor) {
        this.idSabor = idSabor;
    }
}
