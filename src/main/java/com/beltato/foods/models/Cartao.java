/*
 * A card-type order: the constructor tags it with type "C", and its table number is kept in step
 * with the items' localConsumo, read back from the last item while unset and written to every item
 * when set.
 */
package com.beltato.foods.models;

public class Cartao extends Pedido {

    public Cartao() {
        super();
        this.setTipo("C");
    }

    @Override
    public int getNumeroMesa() {
        // Recovers the table lazily from the last item only while numeroMesa is 0; a non-numeric
        // value such as "A1" is ignored and 0 is returned.
        if (this.numeroMesa == 0 && this.itens != null && this.itens.size() > 0) {
            ItemPedido ultimoItem = this.itens.get(this.itens.size() - 1);
            String mesa = ultimoItem.localConsumo;
            if (mesa != null && !mesa.equals("")) {
                try {
                    this.numeroMesa = Integer.parseInt(mesa);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return this.numeroMesa;
    }

    @Override
    public void setNumeroMesa(int numeroMesa) {
        super.setNumeroMesa(numeroMesa);
        if (this.itens != null) {
            for (ItemPedido item : this.itens) {
                item.localConsumo = String.valueOf(numeroMesa);
            }
        }
    }

    public boolean possuiMesa() {
        return this.getNumeroMesa() > 0;
    }

    @Override
    public void adicionaItem(ItemPedido itemPedido) {
        // Calls getNumeroMesa first, so an unset table may be recovered from earlier items before
        // this one is stamped; with no table the item gets "0".
        itemPedido.localConsumo = String.valueOf(this.getNumeroMesa());
        super.adicionaItem(itemPedido);
    }

    @Override
    public String toString() {
        if (this.numero > 0) {
            return "Cartão: " + this.numero + " Mesa: " + this.getNumeroMesa();
        }
        // Reached when numero is 0 or negative: 0 prints only the label, and a negative number
        // prints without the table.
        return "Cartão: " + (this.numero != 0 ? this.numero : "");
    }

}
