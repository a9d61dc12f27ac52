/*
 * Serializable holder for a pizza selection: idMassa and idBorda, both 0 until set, and a list of
 * SaborPizzaPedido entries.
 */
package com.beltato.foods.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PizzaPedido implements Serializable {

    private static final long serialVersionUID = 1L;

    private long idMassa;
    private long idBorda;
    /**
     * Starts as an empty mutable list; setSabores replaces it with whatever list the caller
     * passes.
     */
    private List<SaborPizzaPedido> sabores = new ArrayList<SaborPizzaPedido>();

    public long getIdMassa() {
        return idMassa;
    }

    public void setIdMassa(long idMassa) {
        this.idMassa = idMassa;
    }

    public long getIdBorda() {
        return idBorda;
    }

    public void setIdBorda(long idBorda) {
        this.idBorda = idBorda;
    }

    public List<SaborPizzaPedido> getSabores() {
        return sabores;
    }

    public void setSabores(List<SaborPizzaPedido> sabores) {
        this.sabores = sabores;
    }
}
