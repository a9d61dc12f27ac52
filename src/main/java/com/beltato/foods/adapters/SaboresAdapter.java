/*
 * Lists flavors as checkboxes bound directly to each Sabor's selected flag. getView reuses
 * recycled rows through a ViewHolder stored in the row's tag, and a click on a checkbox writes its
 * checked state back into the Sabor kept in that checkbox's tag, so the list passed in holds the
 * selection.
 */
package com.beltato.foods.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beltato.foods.R;
import com.beltato.foods.models.Sabor;

import java.util.ArrayList;
import java.util.List;

public class SaboresAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<Sabor> sabores = new ArrayList<>();

    public SaboresAdapter(Context ctx){

        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    /**
     * Keeps the given list itself, so flags set by clicks change the caller's Sabor objects.
     */
    public void setSabores(List<Sabor> sabores) {

        this.sabores = sabores;

        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return sabores.size();
    }

    @Override
    public Object getItem(int position) {
        return sabores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID.
        return position;
    }

    public static class ViewHolder {
        public CheckBox cbSabores;
        public TextView txtSabores;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lista_sabores, null);
            holder = new SaboresAdapter.ViewHolder();

            holder.cbSabores = convertView.findViewById(R.id.cbSabores);
            holder.txtSabores = convertView.findViewById(R.id.txtSabores);

            convertView.setTag(holder);

            // Attached once per inflated row; it reads the Sabor from the checkbox tag, which
            // every bind resets, so a recycled row updates the flavor it currently shows.
            holder.cbSabores.setOnClickListener(v -> {

                CheckBox cb = (CheckBox) v;
                Sabor sabor = (Sabor) cb.getTag();
                sabor.setSelecionado(cb.isChecked());

            });
        } else {
            holder = (SaboresAdapter.ViewHolder) convertView.getTag();
        }

        Sabor sabor = this.sabores.get(position);

        holder.txtSabores.setText(String.valueOf(sabor.getDescricao()));
        // The tag is set before setChecked, and setChecked does not fire an OnClickListener, so
        // restoring the state on bind never writes back to the Sabor.
        holder.cbSabores.setTag(sabor);
        holder.cbSabores.setChecked(sabor.isSelecionado());

        return convertView;
    }


}
