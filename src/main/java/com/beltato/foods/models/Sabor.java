/*
 * A serializable flavor model with an id, a description, a float price and a selection flag. The
 * @JsonCreator constructor gives Jackson a way to build a Sabor from a single String taken as the
 * description. The selection flag stays out of JSON, and toString yields the description.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Sabor implements Serializable {

    private static final long serialVersionUID = 6L;

    @JsonProperty("id_sabor")
    private long idSabor;

    private String descricao;

    private float valor;

    private boolean selecionado;

    public Sabor() {
    }

    @JsonCreator
    public Sabor(String descricao) {
        this.descricao = descricao;
    }

    public Sabor(int idSabor, String descricao) {
        this.idSabor = idSabor;
        this.descricao = descricao;
    }

    /**
     * Narrows the double price to float, so extra precision is rounded, e.g. 12.345678901 is
     * stored as about 12.345679.
     */
    public Sabor(int idSabor, String descricao, double valor) {
        this(idSabor, descricao);
        this.valor = (float) valor;
    }

    public long getIdSabor() {
        return idSabor;
    }

    public String getDescricao() {
        return descricao;
    }

    public float getValor() {
        return valor;
    }

    public void setValor(float valor) {
        this.valor = valor;
    }

    @JsonIgnore
    public boolean isSelecionado() {
        return selecionado;
    }

    @JsonIgnore
    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    /**
     * Returns null for an instance built with the no-argument constructor, since that constructor
     * sets no description.
     */
    @Override
    public String toString() {
        return descricao;
    }
}
