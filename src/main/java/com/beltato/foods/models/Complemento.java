/*
 * A serializable add-on to an order item, with id, description, price and quantity. Jackson can
 * build one from a bare JSON string through the single-argument creator, and the selection flag
 * stays out of JSON.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class Complemento implements Serializable {
    private static final long serialVersionUID = 5L;
    private long idComplemento;
    private String descricao;
    /**
     * Boxed so that an absent price can be null; getValor replaces null with 0.0 on the first read
     * and stores it.
     */
    private Double valor;
    private int quantidade;
    private boolean selecionado;

    public Complemento() {
    }

    /**
     * Lets Jackson map a plain JSON string such as "bacon" to a complement with only that
     * description.
     */
    @JsonCreator
    public Complemento(String descricao) {
        this.descricao = descricao;
    }

    public Complemento(int id, String descricao, double valor, int qtde) {
        this.idComplemento = id;
        this.descricao = descricao;
        this.quantidade = qtde;
        this.valor = valor;
    }

    public long getIdComplemento() {
        return idComplemento;
    }

    public void setIdComplemento(long idComplemento) {
        this.idComplemento = idComplemento;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    public Double getValor() {
        if (this.valor == null) {
            this.valor = 0.0d;
        }
        return this.valor;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public int getQuantidade() {
        // A zero quantity is treated as 1 and written back, so a default-built complement counts
        // once in item totals.
        if (this.quantidade == 0) {
            this.quantidade = 1;
        }
        return quantidade;
    }

    @JsonIgnore
    public boolean isSelecionado() {
        return selecionado;
    }

    @JsonIgnore
    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    @Override
    public String toString() {
        return this.descricao;
    }

}
