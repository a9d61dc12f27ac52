/*
 * A mutable bean for one pizza flavor, implementing OpcaoPizza so it exposes a description, a
 * price and a selection flag through that interface. It holds both the flavor id and a
 * product-flavor id. The selection flag is excluded from JSON, and toString yields the
 * description.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Sabor individual de um produto do tipo pizza.
 */
public class SaborPizza implements OpcaoPizza {

    private static final long serialVersionUID = 1L;

    private long idProdutoSabor;

    private long idSabor;

    private String descricao;

    /**
     * Price is a double here, while Sabor keeps its valor as a float.
     */
    private double preco;

    private boolean selecionado;

    public long getIdSabor() {
        return idSabor;
    }

    public void setIdSabor(long idSabor) {
        this.idSabor = idSabor;
    }

    public long getIdProdutoSabor() {
        return idProdutoSabor;
    }

    public void setIdProdutoSabor(long idProdutoSabor) {
        this.idProdutoSabor = idProdutoSabor;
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
