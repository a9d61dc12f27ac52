package com.beltato.foods.models;

import java.io.Serializable;

/**
 * Contrato comum para opcoes selecionaveis de pizza.
 */
public interface OpcaoPizza extends Serializable {

    String getDescricao();

    double getPreco();

    boolean isSelecionado();

    /**
     * Implementations are Serializable through this interface, so their fields must be
     * serializable too.
     */
    void setSelecionado(boolean selecionado);
}
