/*
 * Holds one crust choice that a pizza product offers: id, description and price, plus a selection
 * flag. The getters for description, price and selection override OpcaoPizza, and toString returns
 * only the description.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Borda oferecida para um produto do tipo pizza.
 */
public class BordaPizza implements OpcaoPizza {

    private static final long serialVersionUID = 1L;

    private long idBorda;

    private String descricao;

    private double preco;

    private boolean selecionado;

    public long getIdBorda() {
        return idBorda;
    }

    public void setIdBorda(long idBorda) {
        this.idBorda = idBorda;
    }

    @Override
    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    @Override
    public @JsonIgnore
    boolean isSelecionado() {
        return selecionado;
    }

    @Override
    public @JsonIgnore
    void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
