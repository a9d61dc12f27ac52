/*
 * A serializable product group with id, description and counts of subgroups and products. It has
 * no setters, so the fields are filled by whatever deserializes it; getPossuiSubgrupos is true
 * when the subgroup count is above zero.
 */
package com.beltato.foods.models;

import java.io.Serializable;

public class Grupo implements Serializable {
    private static final long serialVersionUID = 3L;
    private long idGrupo;
    private String descricao;
    private long qtdeSubgrupos;
    private long qtdeProdutos;

    public long getIdGrupo() {
        return this.idGrupo;
    }

    public String getDescricao() {
        return this.descricao;
    }

    public long getQtdeProdutos() {
        return qtdeProdutos;
    }

    public long getQtdeSubgrupos() {
        return qtdeSubgrupos;
    }

    public boolean getPossuiSubgrupos() {
        return qtdeSubgrupos > 0;
    }
}
