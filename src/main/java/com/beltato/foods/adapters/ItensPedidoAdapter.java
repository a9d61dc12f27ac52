/*
 * Shows order items in an expandable list where each group row gives the description, quantity,
 * unit price and total, and an optional single child row lists the item's complementos and
 * sabores. The constructor runs the given list through
 * ItensPedidoDisplayHelper.consolidarPizzasLegadas once and keeps the list it returns. Child rows
 * read their data straight from the group's ItemPedido by groupPosition, so no separate child
 * objects exist. Group rows are recycled through a ViewHolder, while child rows look up their
 * views with findViewById on every bind.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.beltato.foods.R;
import com.beltato.foods.models.Complemento;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.ItensPedidoDisplayHelper;
import com.beltato.foods.models.Sabor;

import java.util.List;
import java.util.Locale;

public class ItensPedidoAdapter extends BaseExpandableListAdapter {

    private final List<ItemPedido> itensPedido;
    private final Context context;

    public ItensPedidoAdapter(Context ctx, List<ItemPedido> itensPedido) {
        context = ctx;
        this.itensPedido = ItensPedidoDisplayHelper.consolidarPizzasLegadas(itensPedido);
    }

    @Override
    public int getGroupCount() {
        return itensPedido.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ItemPedido item = itensPedido.get(groupPosition);
        // At most one child per group: the single detail row shows both sections, and an item with
        // neither sabores nor complementos has no child to expand.
        return (item.sabores.size() > 0 || item.complementos.size() > 0) ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return itensPedido.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChildView fetches the ItemPedido by groupPosition, so no child object is needed.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the list changes, so they are declared
        // unstable.
        return false;
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_pedido, viewGroup, false);

            holder = new ViewHolder();

            holder.txtProduto = view.findViewById(R.id.txtProduto);
            holder.txtQtde = view.findViewById(R.id.txtQtde);
            holder.txtPreco = view.findViewById(R.id.txtPreco);
            holder.txtTotal = view.findViewById(R.id.txtTotal);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Resources res = view.getResources();
        ItemPedido item = itensPedido.get(position);

        holder.txtProduto.setText(item.getDescricao());
        // The qtde and valor string resources receive the quantity and the amounts as format
        // arguments.
        holder.txtQtde.setText(res.getString(R.string.qtde, item.getQuantidade()));
        holder.txtPreco.setText(res.getString(R.string.valor, item.getValorUnitario()));
        holder.txtTotal.setText(res.getString(R.string.valor, item.getTotal()));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.detalhes_item_pedido, viewGroup, false);
        }

        ItemPedido item = itensPedido.get(groupPosition);

        TextView txtSaboresLabel = view.findViewById(R.id.txtSaboresLabel);
        TextView txtSabores = view.findViewById(R.id.txtSaboresValue);

        TextView txtComplementosLabel = view.findViewById(R.id.txtComplementosLabel);
        TextView txtComplementos = view.findViewById(R.id.txtComplementosValue);

        // Both branches set visibility explicitly because a recycled detail row may still carry
        // the visibility left by another item.
        if (!item.complementos.isEmpty()) {
            txtComplementosLabel.setVisibility(View.VISIBLE);
            txtComplementos.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            for (Complemento complemento : item.complementos) {
                // Each complemento becomes one line "quantity x description", e.g. quantity 2,
                // "Bacon" and value 3.0 give "2 x Bacon (3.00)" where the decimal separator is a
                // point; a value of exactly 0 drops the price part.
                builder.append(complemento.getQuantidade())
                        .append(" x ")
                        .append(complemento.getDescricao());
                if (complemento.getValor() != 0) {
                    builder.append(String.format(Locale.getDefault(), " (%.2f)", complemento.getValor()));
                }
                builder.append("\n");
            }
            // Removes the newline appended after the last entry so the text has no trailing blank
            // line.
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }
            txtComplementos.setText(builder.toString());
        } else {
            txtComplementosLabel.setVisibility(View.GONE);
            txtComplementos.setVisibility(View.GONE);
        }

        if (!item.sabores.isEmpty()) {
            txtSaboresLabel.setVisibility(View.VISIBLE);
            txtSabores.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            for (Sabor s : item.sabores) {
                // For example "Calabresa" with value 35 becomes "Calabresa (35.00)", while
                // "Calabresa (1/2)" is shown unchanged.
                builder.append(s.getDescricao());
                /* descriptions already ending in a parenthesized part get no price appended */
                if (!s.getDescricao().matches(".*\\([^)]*\\)\\s*$"))
                    builder.append(String.format(Locale.getDefault(), " (%.2f)", s.getValor()));
                builder.append("\n");
            }
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }

            txtSabores.setText(builder.toString());
        } else {
            txtSaboresLabel.setVisibility(View.GONE);
            txtSabores.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public long getItemId(int position) {
        // Not an override of the expandable adapter; it simply echoes the position, like
        // getGroupId.
        return position;
    }

    public static class ViewHolder {
        public TextView txtProduto;
        public TextView txtQtde;
        public TextView txtPreco;
        public TextView txtTotal;
    }

}
