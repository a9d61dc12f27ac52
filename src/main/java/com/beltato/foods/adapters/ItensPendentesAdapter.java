/*
 * Shows the pending items of an order as rows with a description, a quantity, plus and minus
 * buttons and a delete icon. setItens keeps the caller's items and derives display lines from them
 * with ItensPedidoDisplayHelper.consolidarPizzasLegadasComOriginais; each line pairs the item
 * shown with the original items it stands for. Quantity changes are applied to those originals,
 * the listener is told, and the lines are rebuilt from the same originals, so the originals remain
 * the data the screen is derived from. Deletion is left to the listener, which receives the
 * originals behind the row.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltato.foods.R;
import com.beltato.foods.Util.Currency;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.ItensPedidoDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class ItensPendentesAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private ItemRemovidoListener itemRemovidoListener;
    /**
     * Kept so alteraQuantidade can rebuild the lines after changing these objects.
     */
    private List<ItemPedido> itensOriginais = new ArrayList<>();
    private List<ItensPedidoDisplayHelper.Linha> linhas = new ArrayList<>();
    private boolean fichaMode = false;
    private Context context;

    public ItensPendentesAdapter(Context ctx, ItemRemovidoListener listener) {
        context = ctx;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemRemovidoListener = listener;
    }

    public void setFichaMode(boolean value) {
        fichaMode = value;
    }

    public void setItens(List<ItemPedido> itens) {
        itensOriginais = itens;
        // Called again after every quantity change, and refreshes the list each time.
        linhas = ItensPedidoDisplayHelper.consolidarPizzasLegadasComOriginais(itens);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return linhas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the consolidated item shown in the row, not the originals behind it.
        return linhas.get(position).getItemExibido();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.lista_itenspendentes_pedido, viewGroup, false);
            holder = new ViewHolder();

            holder.txtDescricaoItem = view.findViewById(R.id.txtDescricaoItem);
            holder.txtQtdeItem = view.findViewById(R.id.txtQtdeItem);
            holder.txtQtdeValor = view.findViewById(R.id.txtQtdeValor);
            holder.btnMais = view.findViewById(R.id.btnMais);
            holder.btnMenos = view.findViewById(R.id.btnMenos);
            holder.imgDelete = view.findViewById(R.id.imgDelete);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ItensPedidoDisplayHelper.Linha linha = linhas.get(position);
        final ItemPedido item = linha.getItemExibido();

        holder.txtDescricaoItem.setText(item.getDescricao());

        // Only a quantity of exactly 1 is singular; 0.5 or 2 both read "unidades".
        String unidade = (item.getQuantidade() == 1) ? "unidade" : "unidades";
        holder.txtQtdeItem.setText(String.format("%s %s", Currency.toString(item.getQuantidade()), unidade));
        holder.txtQtdeValor.setText(Currency.toString(item.getQuantidade()));
        holder.btnMais.setVisibility(View.VISIBLE);
        holder.btnMenos.setVisibility(View.VISIBLE);

        // Listeners are reattached on each bind so a recycled row acts on the line it now shows.
        holder.btnMais.setOnClickListener(v -> alteraQuantidade(linha, item.getQuantidade() + 1));
        holder.btnMenos.setOnClickListener(v -> {
            // Minus stops at 1; going lower is not offered here, and removal goes through the
            // delete icon.
            if (item.getQuantidade() > 1) {
                alteraQuantidade(linha, item.getQuantidade() - 1);
            }
        });

        holder.imgDelete.setOnClickListener(
                (View v) -> itemRemovidoListener.onItensRemovidos(linha.getItensOriginais()));

        return view;
    }

    private void alteraQuantidade(ItensPedidoDisplayHelper.Linha linha, double novaQtde) {
        // The change is expressed as a ratio so grouped items can be scaled together, e.g. going
        // from 2 to 3 gives a factor of 1.5.
        double fator = novaQtde / linha.getItemExibido().getQuantidade();
        // A line backed by several originals, or by one item that carries a pizza, is scaled
        // through escalaPizza; a plain single item just receives the new quantity.
        if (linha.getItensOriginais().size() > 1 || linha.getItensOriginais().get(0).pizza != null)
            ItensPedidoDisplayHelper.escalaPizza(linha.getItensOriginais(), fator);
        else
            linha.getItensOriginais().get(0).setQuantidade(novaQtde);

        if(itemRemovidoListener != null) {
            itemRemovidoListener.onQuantidadeAlterada();
        }
        // Rebuilds the lines from the changed originals so displayed quantities and grouping
        // reflect the change.
        setItens(itensOriginais);
    }

    public interface ItemRemovidoListener {
        void onItensRemovidos(List<ItemPedido> itens);
        void onQuantidadeAlterada();
    }

    public static class ViewHolder {
        public TextView txtDescricaoItem;
        public TextView txtQtdeItem;
        public TextView txtQtdeValor;
        public TextView btnMais;
        public TextView btnMenos;
        public View imgDelete;
    }

}
