/*
 * A serializable bean describing a pizza size by id, description, maximum number of flavors and
 * number of slices. It has plain getters and setters and checks no values.
 */
package com.beltato.foods.models;

import java.io.Serializable;

/**
 * Tamanho disponível para um produto do tipo pizza.
 */
public class TamanhoPizza implements Serializable {

    private static final long serialVersionUID = 1L;

    private long idTamanho;

    private String descricao;

    /**
     * Any int is accepted here, including zero or a negative number, because no limit is enforced
     * in this class.
     */
    private int limiteSabores;

    private int qtdePedacos;

    public long getIdTamanho() {
        return idTamanho;
    }

    public void setIdTamanho(long idTamanho) {
        this.idTamanho = idTamanho;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public int getLimiteSabores() {
        return limiteSabores;
    }

    public void setLimiteSabores(int limiteSabores) {
        this.limiteSabores = limiteSabores;
    }

    public int getQtdePedacos() {
        return qtdePedacos;
    }

    public void setQtdePedacos(int qtdePedacos) {
        this.qtdePedacos = qtdePedacos;
    }
}
